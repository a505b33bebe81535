package com.dalvato.service.devices;

import android.content.Context;

/**
 * Implement function to detect unsupported field and if API needed to select the correct method of the device.
 */
public class BSonyEricssonDevice extends BAndroidDevice implements IAndroidDevice {

	public BSonyEricssonDevice() {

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

		// Always reports a single camera.
		return 1;
	}

	@Override
	public boolean reverseFormattedName() {

		// Always true, whatever the locale.
		return true;
	}

}
