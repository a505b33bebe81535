/*
 * Generic device profile. Birthdays use the base class's date format, every field is reported as
 * supported, no account type is read only, and one camera is reported. Name order depends on the
 * default locale.
 */
package com.dalvato.service.devices;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Implement function to detect unsupported field and if API needed to select the correct method of the device.
 */
public class BDefaultDevice extends BAndroidDevice implements IAndroidDevice {

	private static final String TAG = "BDefaultDevice - ";


	public BDefaultDevice() {

	}

	public String birthdayToDeviceFormat(final long a_Time) {

		return birthdayToDateFormat(a_Time);
	}

	public long birthdayFromDeviceFormat(final String a_Birthday) {

		return birthdayFromDateTimeFormat(a_Birthday);
	}

	public boolean supportField(final int a_Field) {

		return true;

	}

	public void loadContactDefaultAccounts(final Context a_Context) {

	}

	public boolean isContactAccountTypeReadOnly(final String a_ContactAccountType) {

		return false;
	}

	public int getNumberOfCameras() {

		return 1;
	}

	/** {@link IAndroidDevice#supportCameraDisplayOrientation()} */
	public boolean supportCameraDisplayOrientation() {

    	// Same SDK level 8 threshold as the base class.
    	return (Integer.parseInt(Build.VERSION.SDK) >= 8) ? true : false;
	}

	@Override
	public boolean reverseFormattedName() {

		// Locale.equals compares both language and country. French-France ("fr_FR") and bare
		// French ("fr") give false, while French-Canada ("fr_CA") or English give true.
		return (!Locale.getDefault().equals(Locale.FRANCE) && ! Locale.getDefault().equals(Locale.FRENCH));
	}
}
