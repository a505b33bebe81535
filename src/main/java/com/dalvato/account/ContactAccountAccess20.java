/*
 * Builds ordered lists of contact accounts from the Android AccountManager, wrapping each account
 * as a ContactAccount20. An account is marked read-only by isReadOnly, which first asks the device
 * helper and otherwise checks whether the contacts sync adapter for that type supports uploading.
 * getListOrderedAccounts sorts the accounts and can place entries from a
 * ContactAccountParserConfig in front of them. queryContactAccounts then filters that list in
 * place and sets the full data descriptor on each account it keeps.
 */
package com.dalvato.account;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.BAndroidDevice;
import com.dalvato.service.devices.IAndroidDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactAccountAccess20
	extends
		ContactAccountAccess
{
	private static final String	TAG	= "ContactAccountAccess20 - ";
	
	/**
	 * Created on the first isReadOnly call and reused by later calls on the same instance.
	 */
	private IAndroidDevice		mAndroidDevice	= null;
	
	public ContactAccountAccess20(
		Context a_Context)
	{
		super(a_Context);
	}
	
	@Override
	public boolean isReadOnly(
		String a_AccountType)
	{
		// Starts as read-only, so a type the device lists as read-only, or a type with no contacts
		// sync adapter, returns true.
		boolean bReadOnly = true;
		if (mAndroidDevice == null)
		{
			mAndroidDevice = AndroidDeviceFactory.createDevice(mContext);
		}
		boolean bIsKnownReadOnlyAccount = mAndroidDevice.isContactAccountTypeReadOnly(a_AccountType);
		Log.d("PHONEBACKUP", TAG + "isKnownReadOnlyAccount----" + bIsKnownReadOnlyAccount);
		// If it's a known readonly account, don't check in the ContentResolver
		if (bIsKnownReadOnlyAccount == false)
		{
			// Use the first contacts sync adapter of this account type
			SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
			for (SyncAdapterType oSyncAdapter : types)
			{
				// Only sync adapters for the contacts authority count, and the first one matching
				// the type decides the result. The authority is compared ignoring case, but the
				// account type must match exactly.
				if (ContactsContract.AUTHORITY.equalsIgnoreCase(oSyncAdapter.authority) &&
				    (oSyncAdapter.accountType.equals(a_AccountType)))
				{
					Log.d("PHONEBACKUP", TAG + "syncAdapterType.accountType------------" + oSyncAdapter.accountType + "Authority :" + oSyncAdapter.authority);
					Log
						.d("PHONEBACKUP", TAG + "syncAdapterType.supportsUploading()--------" + oSyncAdapter.supportsUploading());
					// An adapter that supports uploading makes the account writable.
					bReadOnly = !oSyncAdapter.supportsUploading();
					break;
				}
			}
		}
		return bReadOnly;
	}
	
	public ContactAccount20[] getOrderedAccounts()
	{
		ArrayList<ContactAccount20> objects = new ArrayList<ContactAccount20>(5);
		ArrayList<ContactAccount> oListOfAccount = getListOrderedAccounts(true);
		// With true passed above, the result also holds the "emptyaccountname" placeholder, placed
		// wherever the comparator sorts it.
		ContactAccount20[] objects20 = new ContactAccount20[oListOfAccount.size()];
		oListOfAccount.toArray(objects20);
		return objects20;
	}
	
	private ArrayList<ContactAccount> getListOrderedAccounts(
		boolean a_bAddEmptyAccount)
	{
		ArrayList<ContactAccount> objects = new ArrayList<ContactAccount>(5);
		// AccountManager.get needs a context, so a missing one fails before any work is done.
		if (mContext == null)
		{
			throw new IllegalArgumentException("Don\'t call getOrderedAccounts with a null context");
		}
		AccountManager manager = AccountManager.get(mContext);
		android.accounts.Account[] accs = manager.getAccounts();
		if (a_bAddEmptyAccount)
		{
			objects.add(new ContactAccount20(mContext,
				"emptyaccountname",
				"emptyaccounttype",
				false));
		}
		for (android.accounts.Account acc : accs)
		{
			// Each account triggers a full scan of the sync adapters inside isReadOnly.
			objects.add(new ContactAccount20(mContext, acc.name, acc.type, isReadOnly(acc.type)));
		}
		Collections.sort(objects, ContactAccount20.sAccountComparator);
		return objects;
	}
	
	private ArrayList<ContactAccount> getListOrderedAccounts(
		boolean a_bAddEmptyAccount,
		ContactAccountParserConfig a_ContactAccountParserConfig)
	{
		ArrayList<ContactAccount> objects = new ArrayList<ContactAccount>(5);
		if (mContext == null)
		{
			throw new IllegalArgumentException("Don\'t call getOrderedAccounts with a null context");
		}
		AccountManager manager = AccountManager.get(mContext);
		android.accounts.Account[] accs = manager.getAccounts();
		if (a_bAddEmptyAccount)
		{
			objects.add(new ContactAccount20(mContext,
				"emptyaccountname",
				"emptyaccounttype", false));
		}
		for (android.accounts.Account acc : accs)
		{
			objects.add(new ContactAccount20(mContext, acc.name, acc.type, isReadOnly(acc.type)));
		}
		// The sort happens before the XML entries are added, so the entries inserted at index 0
		// stay ahead of the sorted accounts.
		Collections.sort(objects, ContactAccount20.sAccountComparator);
		// Add the AccountsComponents from the XML
		addAccountFromXml(objects, a_ContactAccountParserConfig);
		return objects;
	}
	
	@Override
	public ArrayList<ContactAccount> queryContactAccounts(
		String a_strExcludedSyncAdapter,
		boolean bReadOnlyFilter,
		ContactAccountParserConfig a_contactAccountParserConfig,
		boolean a_OnlyAccountsWithContact)
	{
		ArrayList<ContactAccount> oArrayList =  getListOrderedAccounts(false, a_contactAccountParserConfig);
		// i advances only when the current element is kept. A removal shifts the next element into
		// index i, so each removal branch continues without incrementing.
		int i = 0;
		while(i < oArrayList.size())
		{
			// Remove the ReadOnly accounts if necessary
			if ((bReadOnlyFilter) && oArrayList.get(i).readOnly)
			{
				oArrayList.remove(i);
				continue;
			}
			
			// Remove the specific accounts with the synchromadapter if necessary
			if (TextUtils.isEmpty(a_strExcludedSyncAdapter) == false)
			{
				if (TextUtils.isEmpty(oArrayList.get(i).type)
				    || oArrayList.get(i).type.contains(a_strExcludedSyncAdapter) || oArrayList.get(i).type.contains(AppConfig.SYNC_ACCOUNT_TYPE))
				{
					oArrayList.remove(i);
					continue;
				}
				// Remove the accounts without contact if necessary
				else if (a_OnlyAccountsWithContact && (oArrayList.get(i).hasContact() == false))
				{
					oArrayList.remove(i);
					continue;
				}
			}
			// Remove the accounts without type
			else if (TextUtils.isEmpty(oArrayList.get(i).type))
			{
				oArrayList.remove(i);
				continue;
			}
			// Remove the accounts without contact if necessary
			else if (a_OnlyAccountsWithContact && (oArrayList.get(i).hasContact() == false))
			{
				oArrayList.remove(i);
				continue;
			}
			
			// Accounts without details may throw here
			try
			{
				// Set the accounts DataDescriptor
				oArrayList.get(i).setFullDataDescriptor();
				// Incremented only after setFullDataDescriptor succeeds, so an account that throws
				// is removed at the same index below.
				i++;
			}
			catch (IllegalArgumentException e)
			{
				Log
					.d("PHONEBACKUP",
						TAG + "Exception while setFullDataDescriptor : " + e);
				oArrayList.remove(i);
			}
		}
		
		return oArrayList;
	}
	
	private void addAccountFromXml(
		ArrayList<ContactAccount> a_Accounts,
		ContactAccountParserConfig a_ContactAccountParserConfig)
	{
		// With no config, the list is left exactly as sorted.
		if (a_Accounts == null ||
			a_ContactAccountParserConfig == null)
		{
			return;
		}
		List<ContactAccount> oListXmlAccounts = a_ContactAccountParserConfig
			.getContactAccountComponents();
		if (oListXmlAccounts != null)
		{
			for (int i = 0; i < oListXmlAccounts.size(); i++)
			{
				if (oListXmlAccounts.get(i) != null)
				{
					// Check if the name is not set
					if (TextUtils.isEmpty(oListXmlAccounts.get(i).name))
					{
						// Add the name with the account found in AccountManager with same XML Account Type
						ContactAccount oXMLAccount = oListXmlAccounts.get(i);
						// An XML entry without a name takes the name of the first account of the
						// same type, ignoring case. That account is removed so it does not appear
						// twice. If no account matches, the XML entry is not added.
						ContactAccount oAccount = getAndRemoveAccountForType(a_Accounts,
							oXMLAccount.type);
						if (oAccount != null)
						{
							oXMLAccount.name = oAccount.name;
							// Each insertion goes to index 0, so XML entries end up in reverse of
							// their order in the config.
							a_Accounts.add(0, oXMLAccount);
						}
					}
					else if (TextUtils.isEmpty(oListXmlAccounts.get(i)._manufacturer) == false)
					{
						// A named entry tied to a manufacturer is added only when it matches the
						// current device's manufacturer, ignoring case.
						if (oListXmlAccounts.get(i)._manufacturer.equalsIgnoreCase(BAndroidDevice
							.getDeviceManufacturer()))
						{
							a_Accounts.add(0, oListXmlAccounts.get(i));
						}
					}
					else
					{
						a_Accounts.add(0, oListXmlAccounts.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Remove and return the account for the account type defined
	 */
	private final static ContactAccount getAndRemoveAccountForType(
		ArrayList<ContactAccount> a_Accounts,
		String a_type)
	{
		ContactAccount oAccount = null;
		if (a_Accounts != null)
		{
			for (int i = 0; i < a_Accounts.size(); i++)
			{
				if (a_Accounts.get(i).type.equalsIgnoreCase(a_type))
				{
					// Returns the removed element, so the caller gets the same object that left
					// the list.
					oAccount = a_Accounts.remove(i);
					break;
				}
			}
		}
		return oAccount;
	}
}
