/*
 * Samsung device profile. It uses the base birthday format, reports every field as supported and
 * no account type as read only. The camera count depends on the model string, and name order
 * follows the same French locale rule as the default profile.
 */
package com.dalvato.service.devices;

import android.content.Context;

import java.util.Locale;

public class BSamsungDevice extends BAndroidDevice implements IAndroidDevice {

	private static final String TAG = "BSamsungDevice - ";

	public BSamsungDevice() {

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

	/**
	 * The model comes back lower-cased, so the lower-case literal matches. Because contains is
	 * used, a model such as "gt-s5830i" also counts as one camera.
	 */
	public int getNumberOfCameras() {

		// gt-s5830 models report a single camera, the others two
		return (BAndroidDevice.getDeviceModel().contains("gt-s5830")) ? 1 : 2;
	}

	@Override
	public boolean reverseFormattedName() {

		return (!Locale.getDefault().equals(Locale.FRANCE) && ! Locale.getDefault().equals(Locale.FRENCH));
	}

}
