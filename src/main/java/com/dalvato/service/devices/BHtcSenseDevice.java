/*
 * HTC Sense device profile. It uses the base birthday format, reports every field as supported and
 * one camera, and treats three HTC contact account types as read only. reverseFormattedName
 * returns true whatever the locale.
 */
package com.dalvato.service.devices;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Implement function to detect unsupported field and if API needed to select the correct method of the device.
 */
public class BHtcSenseDevice extends BAndroidDevice implements IAndroidDevice {

	private static final String TAG = "BHtcDevice - ";

	/**
	 * Contact account types treated as read only.
	 */
	private static String[] READ_ONLY_ACCOUNTS = new String[] {
		"com.htc.android.Stock", "com.htc.newsreader", "com.htc.sync.provider.weather" };


	public BHtcSenseDevice() {

	}


	public String birthdayToDeviceFormat(final long a_Time) {

		return birthdayToDateFormat(a_Time);
	}

	public long birthdayFromDeviceFormat(final String a_Birthday) {

		return birthdayFromDateTimeFormat(a_Birthday);
	}

	public boolean supportField(final int a_Field) {

		boolean ret = true;

		return ret;
	}

	public void loadContactDefaultAccounts(final Context a_Context) {

	}

	/**
	 * Exact, case-sensitive match against the list. A null or unlisted type returns false, and a
	 * debug line is logged for each entry checked.
	 */
	public boolean isContactAccountTypeReadOnly(final String a_ContactAccountType) {

		boolean ret = false;

		for (final String account : READ_ONLY_ACCOUNTS) {

			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "READ_ONLY_ACCOUNTS--------");

			if (account.equals(a_ContactAccountType)) {

				ret = true;
				break;
			}
		}

		return ret;
	}

	public int getNumberOfCameras() {

		return 1;
	}

	@Override
	public boolean reverseFormattedName() {

		// Returns true even under a French locale, unlike the default profile.
		return true;
	}



}
