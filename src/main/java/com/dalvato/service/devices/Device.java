/*
 * Plain mutable holder for one devices_list.xml entry, filled through setters;
 * AndroidDeviceFactory reads its device class to choose what to instantiate.
 */
package com.dalvato.service.devices;

import com.dalvato.account.ContactAccount;

/**
 * A device entry of devices_list.xml: the model and manufacturer it matches, the device class that
 * handles it and its default contacts account.
 */
public class Device {

	private String mDeviceModel;
	private String mDeviceManufacturer;
	/**
	 * May omit the package. AndroidDeviceFactory then prefixes its own, so "BDefaultDevice"
	 * becomes "com.dalvato.service.devices.BDefaultDevice"; an empty value makes the factory fall
	 * back to BDefaultDevice.
	 */
	private String mDeviceClass;
	private boolean mEmbedded = true;
	private ContactAccount mContactAccount;

	public Device() {

	}

	public String getDeviceModel() {

		return mDeviceModel;
	}

	public void setDeviceModel(final String a_DeviceModel) {

		mDeviceModel = a_DeviceModel;
	}

	public String getDeviceManufacturer() {

		return mDeviceManufacturer;
	}

	public void setDeviceManufacturer(final String a_DeviceManufacturer) {

		mDeviceManufacturer = a_DeviceManufacturer;
	}

	public String getDeviceClass() {

		return mDeviceClass;
	}

	public void setDeviceClass(final String a_DeviceClass) {

		mDeviceClass = a_DeviceClass;
	}

	public void setEmbedded(final boolean a_Embedded) {

		mEmbedded = a_Embedded;
	}

	public ContactAccount getContactAccount() {

		return mContactAccount;
	}

	public void setContactAccount(final ContactAccount a_ContactAccount) {

		mContactAccount = a_ContactAccount;
	}
}
