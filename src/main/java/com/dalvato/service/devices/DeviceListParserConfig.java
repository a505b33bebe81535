/*
 * Reads an XML device list from the app's assets and turns each device element into a Device
 * record. The root devices tag can supply a default class for entries that declare none, and
 * account tags inside a device attach a contact account to it. The entry under construction lives
 * in a shared field from its start tag to its end tag, where it is appended to the list.
 * getDeviceAuthorized parses the default file into a fresh instance and returns the first entry
 * whose model and manufacturer match the running device, with empty or "*" values acting as
 * wildcards.
 */
package com.dalvato.service.devices;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Scan used to get xml configuration file of supported device.
 *
 */
public class DeviceListParserConfig {

	private static final String TAG = "DeviceListParserConfig - ";

	/**
	 * Path inside the package that AssetManager.openXmlResourceParser opens as compiled XML.
	 */
	private static final String DEFAULT_XML_DEVICES_LIST = "res/xml/" + "devices_list.xml";

	/**
	 * Device being filled between a device start tag and its end tag; null outside one.
	 */
	protected Device _currentDevice;
	/**
	 * Raw list of Device objects in document order. Each call to loadAndParse appends to it
	 * without clearing.
	 */
	protected List _devicesList = new ArrayList();
	/**
	 * Comes from the root tag's attribute and stays null if that attribute is absent. It is
	 * consulted only for device tags read after it is set.
	 */
	protected String _defaultDeviceClass;

	public void loadAndParse(final Context a_Context) {

		//Use devices_list.xml as default xml file
		loadAndParse(a_Context, DEFAULT_XML_DEVICES_LIST);
	}

	public void loadAndParse(final Context a_Context, final String a_XmlRessourceName) {

		// A null or empty name returns at once and leaves the list unchanged.
		if (TextUtils.isEmpty(a_XmlRessourceName)) {

			if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "loadAndParse a_XmlRessourceName EMPTY");
			return;
		}

		XmlResourceParser parser = null;

		try {

			// A missing file raises IOException, which is logged before returning.
			parser = a_Context.getAssets().openXmlResourceParser(a_XmlRessourceName);

			if (parser == null) {

			    return;
			}

		} catch (final IOException e) {

			if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "loadAndParse - " + a_XmlRessourceName + " not found");
			return;
		}

		try {

			// The loop stops on END_DOCUMENT, so the END_DOCUMENT case inside the switch is never
			// reached.
			for (int eventType = parser.getEventType() ; eventType != XmlResourceParser.END_DOCUMENT ; eventType = parser.next()) {

				switch (eventType) {

		        	case XmlResourceParser.START_DOCUMENT:

	            		break;

		        	case XmlResourceParser.END_DOCUMENT:

	            		break;

		        	case XmlResourceParser.START_TAG:

		        		if (parser.getName().equalsIgnoreCase("devices")) {				//Root tag

		        			for (int i = 0 ; i < parser.getAttributeCount() ; i++) {

		        				// If the attribute repeats, the last value wins.
		        				if (parser.getAttributeName(i).equalsIgnoreCase("deviceclass")) {

		        					_defaultDeviceClass = parser.getAttributeValue(i);
		        				}
		        			}

		        		} else if (parser.getName().equalsIgnoreCase("device")) {	//Tag related to device

		        			// A new Device is started for each device tag, replacing any
		        			// unfinished one.
		        			_currentDevice = new Device();

		        			for (int i = 0 ; i < parser.getAttributeCount() ; i++) {

		        				final String paramName = parser.getAttributeName(i);

		        				if (paramName.equalsIgnoreCase("model")) {

		        					_currentDevice.setDeviceModel(parser.getAttributeValue(i));

		        				} else if (paramName.equalsIgnoreCase("manufacturer")) {

		        					_currentDevice.setDeviceManufacturer(parser.getAttributeValue(i));

		        				} else if (paramName.equalsIgnoreCase("deviceclass")) {

		        					_currentDevice.setDeviceClass(parser.getAttributeValue(i));

		        				} else if (paramName.equalsIgnoreCase("embedded")) {

		        					final String embedded = parser.getAttributeValue(i);

		        					// Only "false", in any case, clears the flag. Any other value,
		        					// including an empty one, sets it. If the attribute is
		        					// missing, setEmbedded is not called and the Device keeps its
		        					// own default.
		        					if (embedded != null && "false".equalsIgnoreCase(embedded)) {

		        						_currentDevice.setEmbedded(false);

		        					} else {

		        						_currentDevice.setEmbedded(true);
		        					}
		        				}
		        			}

		        			//No class declared on the item: fall back to the default device class
		        			if (TextUtils.isEmpty(_currentDevice.getDeviceClass())) {

		        				// With neither an item class nor a default class, the entry is
		        				// still kept, with no class, and a log line is written.
		        				if (!TextUtils.isEmpty(_defaultDeviceClass)) {

		        					_currentDevice.setDeviceClass(_defaultDeviceClass);

		        				} else {

		        					if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "loadAndParse no device class for this item getDeviceModel " +_currentDevice.getDeviceModel() + " getDeviceManufacturer " + _currentDevice.getDeviceManufacturer());
		        				}
		        			}

		        		} else if (parser.getName().equalsIgnoreCase("account") && _currentDevice != null) {		//Tag related to account

		        			// The parser is positioned on this account tag when
		        			// parseContactAccount reads it. A second account tag inside the same
		        			// device replaces the first.
		        			_currentDevice.setContactAccount(ContactAccountParserConfig.parseContactAccount(a_Context, parser));

		        			// An account name of "*" asks the account to look up its real name.
		        			// Success or failure is only logged; the entry is kept either way.
		        			if (_currentDevice.getContactAccount() != null && _currentDevice.getContactAccount().name != null && _currentDevice.getContactAccount().name.equals("*")) {

		        				final Boolean result = _currentDevice.getContactAccount().retrieveAccountName();

		        				if (!result) {

		        					if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "cannot retrieveAccountName");

		        				} else {

		        					if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "retrieveAccountName " + _currentDevice.getContactAccount().name);
		        				}
		        			}
		        		}

		        		break;

		        	case XmlResourceParser.TEXT:

		        		break;

		        	case XmlResourceParser.END_TAG:

		        		if (parser.getName().equalsIgnoreCase("device")) {

		        			// Only a device end tag moves the entry into the list, so an entry
		        			// left open when parsing fails is dropped.
		        			_devicesList.add(_currentDevice);
		        			_currentDevice = null;
		        		}
		        		break;

		        	}
		        }

		    } catch (final IOException ex) {

		    	// An error ends the loop, but devices completed before it remain in the list.
		    	if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "loadAndParse", ex);

		    } catch (final XmlPullParserException ex) {

		    	if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "loadAndParse", ex);

		    } finally {

		    	// Reached only after a parser was opened, so the parser is closed on success and
		    	// after any caught error.
		    	parser.close();
		    }
	}

	public List getDevicesList() {

		// Returns the live list, not a copy.
		return _devicesList;
	}

	/**
	 *
	 * @param a_Context
	 * @return Device object related to xml item or null if no device is found
	 */
	public static Device getDeviceAuthorized(final Object a_Context) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized ");

		// Every call builds a new instance and parses the file again. a_Context must be a Context,
		// or the cast throws ClassCastException.
		final DeviceListParserConfig oDeviceListParserConfig = new DeviceListParserConfig();

		oDeviceListParserConfig.loadAndParse((Context)a_Context);

		final int iDeviceListSize = oDeviceListParserConfig.getDevicesList().size();

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized device list size " + iDeviceListSize);

		if (iDeviceListSize > 0) {

			final String strDeviceModel = BAndroidDevice.getDeviceModel();
			final String strDeviceManufacturer = BAndroidDevice.getDeviceManufacturer();
			String strTemp1 = null;
			String strTemp2 = null;

			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  current device model name : " +  strDeviceModel + " manufacturer " + strDeviceManufacturer);

			// The search is skipped only when both the model and the manufacturer are empty.
			if (TextUtils.isEmpty(strDeviceModel) == false || TextUtils.isEmpty(strDeviceManufacturer) == false) {

				for (int i = 0 ; i < iDeviceListSize ; i++) {

					final Device device = (Device)oDeviceListParserConfig.getDevicesList().get(i);

					boolean bModelFound = false;

					if (device != null) {

						strTemp1 = device.getDeviceModel();
						strTemp2 = device.getDeviceManufacturer();

						if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device model name : " +  strTemp1 + " manufacturer " + strTemp2);

						// An empty or "*" model matches any device. Otherwise the models must be
						// equal ignoring case.
						if (TextUtils.isEmpty(strTemp1) || strTemp1.equals("*")) {

							bModelFound = true;

						} else if (strDeviceModel.compareToIgnoreCase(strTemp1) == 0) {

							if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device found : ");

							bModelFound = true;
						}

						// With a specific manufacturer, both fields must match. Example: a running
						// device "nexus one"/"htc" matches an entry "Nexus One"/"HTC", but not an
						// entry "*"/"samsung", so the loop moves on.
						if (!TextUtils.isEmpty(strTemp2) && !strTemp2.equals("*")) {

							if (bModelFound && strDeviceManufacturer.compareToIgnoreCase(strTemp2) == 0) {

								if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device found : ");

								// The first match in file order is returned, so specific entries
								// must come before wildcard ones.
								return device;
							}

						} else {
							// An empty or "*" manufacturer matches any device, so the entry is
							// returned if the model matched.
							if (bModelFound) {

								if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device found : ");

								return device;
							}

							if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized  device not found");
						}
					}
				}

			} else {

				if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "getDeviceAuthorized  AndroidDeviceFactory.createDevice FAILED");
			}

		} else {

			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDeviceAuthorized no device defined ");
		}

		// Null means the list was empty, the device reported no model or manufacturer, or no entry
		// matched.
		return null;
	}

}
