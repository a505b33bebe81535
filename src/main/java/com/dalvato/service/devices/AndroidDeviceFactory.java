package com.dalvato.service.devices;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Creates the device class that devices_list.xml gives for this device, BDefaultDevice when none.
 */
public class AndroidDeviceFactory {

	private static final String TAG = "AndroidDeviceFactory - ";

	/**
	 * @param a_Context the application context
	 * @return the device, with its default contacts accounts loaded; never null
	 */
	public static IAndroidDevice createDevice(final Context a_Context) {

		IAndroidDevice device = null;

		final Device deviceAuthorized = DeviceListParserConfig.getDeviceAuthorized(a_Context);

		if (deviceAuthorized != null && !TextUtils.isEmpty(deviceAuthorized.getDeviceClass())) {

			String className = deviceAuthorized.getDeviceClass();

			// A class without package is one of this package
			if (className.indexOf('.') < 0) {

				className = AndroidDeviceFactory.class.getPackage().getName() + "." + className;
			}

			try {

				device = (IAndroidDevice) Class.forName(className).newInstance();

			} catch (final Exception e) {

				Log.e("PHONEBACKUP", TAG + "createDevice cannot create " + className, e);
			}
		}

		if (device == null) {

			device = new BDefaultDevice();
		}

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "createDevice " + device.getClass().getName());

		device.loadContactDefaultAccounts(a_Context);

		return device;
	}
}
