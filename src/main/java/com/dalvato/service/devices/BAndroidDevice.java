/*
 * Abstract base for the per-device classes. Its static methods report the running device's
 * manufacturer and model in lower case, and its instance methods convert birthdays between
 * millisecond times and "yyyy-MM-dd" text through one SimpleDateFormat held by each instance. It
 * also checks whether an account with a given type and name is registered with AccountManager, and
 * exposes default account getters for subclasses that implement IAndroidDevice.
 */
package com.dalvato.service.devices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalvato.account.ContactDefaultAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BAndroidDevice {

	private static final String TAG = "BAndroidDevice - ";

	private static final String FORMAT_SHORT = "yyyy-MM-dd";

	private String _DefaultAccountType = null;
	private String _DefaultAccountName = null;
	private final SimpleDateFormat mFormat = new SimpleDateFormat(FORMAT_SHORT);



	// Keeps the Build.MANUFACTURER access apart, it is only used on SDK >= 5

	public static class BAndroidDevice20 {


		public static String getDeviceManufacturer() {
			return Build.MANUFACTURER.toLowerCase();
		}
	}

	private static String getDeviceManufacturer20() {

		return BAndroidDevice20.getDeviceManufacturer();
	}

	private static String getDeviceModel20() {

		return Build.MODEL.toLowerCase();
	}

	private static String getDeviceManufacturer15() {

		return Build.BRAND.toLowerCase();
	}

	private static String getDeviceModel15() {

		return Build.MODEL.toLowerCase();
	}

	public static String getDeviceManufacturer() {

    	// Build.VERSION.SDK is parsed from its string form. For example, "4" selects Build.BRAND
    	// and "8" selects Build.MANUFACTURER through the nested class. Lower-casing the result
    	// lets callers compare it with lower-case names.
    	return (Integer.parseInt(Build.VERSION.SDK) >= 5) ? getDeviceManufacturer20(): getDeviceManufacturer15();
	}


	public static String getDeviceModel() {

       	// The model comes from Build.MODEL on both branches, so only the manufacturer source
       	// depends on the SDK level.
       	return (Integer.parseInt(Build.VERSION.SDK) >= 5) ? getDeviceModel20(): getDeviceModel15();
	}


	/**
	 * Formats in the default time zone. With a UTC zone, 0 gives "1970-01-01".
	 */
	protected String birthdayToDateFormat(final long a_Time) {

		return mFormat.format(new Date(a_Time));
	}

	/**
	 * Returns 0 when the text does not parse. Parsing starts at the beginning of the text and need
	 * not consume all of it, so "1985-06-15T10:00" still yields midnight of 15 June 1985 in the
	 * default zone.
	 */
	protected long birthdayFromDateTimeFormat(final String a_Birthday) {

		long time = 0;

		try {

			final Date date = mFormat.parse(a_Birthday);
			time = date.getTime();

		} catch (ParseException e) {

			if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "error parsing birthday");
		}

		return time;
	}

	public boolean supportCameraDisplayOrientation() {

    	// True for SDK level 8 or above.
    	return (Integer.parseInt(Build.VERSION.SDK) >= 8) ? true : false;
	}


	/**
	 * Compares each registered account's type and name with the given account, ignoring case, and
	 * stops at the first match. Returns false, with a log entry, when either argument is null.
	 */
	private boolean isDefaultAccountExist(final Context a_Context, final ContactDefaultAccountParserConfig.DefaultAccount a_DefaultAccount) {

		boolean defaultAccountExist = false;

		if (a_Context != null && a_DefaultAccount != null) {

			final AccountManager accountManager = AccountManager.get(a_Context);

			if (accountManager != null) {

				final Account[] accounts = accountManager.getAccounts();

				if (accounts != null) {

					for (int i = 0 ; i < accounts.length ; i++) {

						final Account account = accounts[i];

						if (account.type.equalsIgnoreCase(a_DefaultAccount._Type)
								&& account.name.equalsIgnoreCase(a_DefaultAccount._Name) ) {

							defaultAccountExist = true;
							break;
						}
					}
				}
			}

		} else {

			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "isDefaultAccountExist error: context null or defaultAccount null");
		}

		return defaultAccountExist;
	}

	public String getDefaultAccountType() {

		return _DefaultAccountType;
	}

	public String getDefaultAccountName() {

		return _DefaultAccountName;
	}

}
