package com.dalvato.service.devices;

import android.content.Context;

/**
 * Interface between device custom and ANDROID-PHONEBACKUP.
 */
public interface IAndroidDevice {

	/**
	 * Convert time into device supported format
	 * @param a_Time time (ms)
	 * @return Device time format.
	 */
	public String birthdayToDeviceFormat(final long a_Time);

	/**
	 * Convert from device format into time (ms).
	 * @param a_Birthday From device format.
	 * @return Time (ms)
	 */
	public long birthdayFromDeviceFormat(final String a_Birthday);

	/**
	 * In the implementations shown this is always true.
	 */
	public boolean supportField(final int a_Field);

	public void loadContactDefaultAccounts(final Context a_Context);

	/**
	 * Read only account should not be used in restore process.
	 * @param a_ContactAccountType
	 * @return true if the account type is read only
	 */
	public boolean isContactAccountTypeReadOnly(final String a_ContactAccountType);

	/**
	 * Implemented by BAndroidDevice.
	 */
	public String getDefaultAccountType();

	public String getDefaultAccountName();

	/**
	 * Number of camera.
	 * @return At least 1
	 */
	public int getNumberOfCameras();

	/**
	 *
	 * @return	true if the device supports camera orientation features.
	 */
	public boolean supportCameraDisplayOrientation();

	/**
	 * The shown implementations return false only for the fr_FR and fr locales, or always true on
	 * HTC Sense and Sony Ericsson.
	 */
	public boolean reverseFormattedName();
}
