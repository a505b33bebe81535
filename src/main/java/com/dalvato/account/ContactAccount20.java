/*
 * Backs each account operation with a live query of the device: hasContact reads RawContacts,
 * exist and retrieveAccountName list the AccountManager accounts of the type,
 * setFullDataDescriptor loads the authenticator's resources, and the two sync switches go through
 * ContentResolver on the contacts authority. hasContact, setFullDataDescriptor, exist and
 * retrieveAccountName dereference mContext directly, so it must be set before they are called. The
 * static comparator uses only type and name.
 */
package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Comparator;

/**
 * Contacts account built on AccountManager and ContactsContract (SDK 5 and above).
 */
public class ContactAccount20
	extends
		ContactAccount
{
	private static final String	TAG	= "ContactAccount20 - ";
	
	/**
	 * Orders the accounts by type, then by name, ignoring case.
	 */
	public static final Comparator<ContactAccount>	sAccountComparator	= new Comparator<ContactAccount>()
	{
		public int compare(
			ContactAccount a_First,
			ContactAccount a_Second)
		{
			int nRet = compareText(a_First.type, a_Second.type);
			if (nRet == 0)
			{
				nRet = compareText(a_First.name, a_Second.name);
			}
			return nRet;
		}
		
		private int compareText(
			String a_First,
			String a_Second)
		{
			// Null counts as empty text, so a null type sorts before any non-empty one; for
			// example, null against "a" compares "" with "a" and gives a negative result.
			return (a_First == null ? "" : a_First).compareToIgnoreCase(a_Second == null ? "" : a_Second);
		}
	};
	
	public ContactAccount20()
	{
	}
	
	public ContactAccount20(
		Context a_Context,
		String a_Name,
		String a_Type,
		boolean a_ReadOnly)
	{
		super(a_Context, a_Name, a_Type, a_ReadOnly);
	}
	
	@Override
	public boolean hasContact()
	{
		boolean bRet = false;
		// The DELETED=0 clause skips raw contacts marked for deletion, and only the id column is
		// fetched because a matching row is all that matters.
		Cursor oCursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
			new String[] { RawContacts._ID },
			RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0",
			new String[] { name, type },
			null);
		if (oCursor != null)
		{
			// moveToFirst is true only when at least one row matched.
			bRet = oCursor.moveToFirst();
			oCursor.close();
		}
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "hasContact " + type + " " + name + " : " + bRet);
		return bRet;
	}
	
	@Override
	public void setFullDataDescriptor()
	{
		AuthenticatorDescription[] oDescriptions = AccountManager.get(mContext).getAuthenticatorTypes();
		for (AuthenticatorDescription oDescription : oDescriptions)
		{
			if (oDescription.type.equals(type))
			{
				PackageManager oPackageManager = mContext.getPackageManager();
				// Values set by the XML configuration are kept
				if (displayLabel == null && oDescription.labelId != 0)
				{
					// getText returns null when the resource can't be loaded, which leaves
					// displayLabel null.
					CharSequence label = oPackageManager.getText(oDescription.packageName, oDescription.labelId, null);
					if (label != null)
					{
						displayLabel = label.toString();
					}
				}
				if (icon == null && oDescription.iconId != 0)
				{
					icon = oPackageManager.getDrawable(oDescription.packageName, oDescription.iconId, null);
				}
				// Only the first authenticator whose type matches is used.
				break;
			}
		}
	}
	
	@Override
	public boolean exist()
	{
		for (Account oAccount : AccountManager.get(mContext).getAccountsByType(type))
		{
			// The name match is exact and case-sensitive, unlike the comparator.
			if (oAccount.name.equals(name))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean retrieveAccountName()
	{
		Account[] oAccounts = AccountManager.get(mContext).getAccountsByType(type);
		if (oAccounts.length > 0)
		{
			// When several accounts share the type, the first one AccountManager returns is taken.
			name = oAccounts[0].name;
			return true;
		}
		return false;
	}
	
	@Override
	public void enableAutoSync(
		boolean a_AutoSync)
	{
		ContentResolver.setSyncAutomatically(new Account(name, type), ContactsContract.AUTHORITY, a_AutoSync);
	}
	
	@Override
	public void enableSyncable(
		boolean a_Syncable)
	{
		// 1 marks the account syncable and 0 not syncable; no other value is written here.
		ContentResolver.setIsSyncable(new Account(name, type), ContactsContract.AUTHORITY, a_Syncable ? 1 : 0);
	}
}
