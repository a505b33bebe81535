/*
 * Nexus One device profile. It uses the base birthday format, reports every field as supported, no
 * account type as read only, and one camera. Name order is not reversed for French-France or bare
 * French default locales.
 */
package com.dalvato.service.devices;

import android.content.Context;

import java.util.Locale;

public class BNexusOneDevice extends BAndroidDevice implements IAndroidDevice {

	private static final String TAG = "BNexusOneDevice - ";

	public BNexusOneDevice() {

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

	@Override
	public boolean reverseFormattedName() {

		// Example: "fr_FR" gives false and "de_DE" gives true.
		return (!Locale.getDefault().equals(Locale.FRANCE) && ! Locale.getDefault().equals(Locale.FRENCH));
	}

}
