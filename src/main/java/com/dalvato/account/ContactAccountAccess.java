package com.dalvato.account;

import android.content.Context;

import com.dalvato.tools.PreferenceManagerSql;

import java.util.ArrayList;

/**
 * Access to the contacts accounts of the device. ContactAccountFactory picks the implementation
 * that fits the platform level.
 */
public abstract class ContactAccountAccess
{
	/** Preference key of the serialized account selection */
	private static final String	PREFS_CONTACT_ACCOUNTS	= "contactaccounts";
	
	protected Context			mContext;
	
	public ContactAccountAccess(
		Context a_Context)
	{
		mContext = a_Context;
	}
	
	/**
	 * @return true if the contacts of this account type cannot be written
	 */
	public abstract boolean isReadOnly(
		String a_AccountType);
	
	/**
	 * @param a_ExcludedSyncAdapter drop the accounts whose type contains this text, null for none
	 * @param a_ReadOnlyFilter drop the read-only accounts
	 * @param a_Config the accounts added from the XML configuration, may be null
	 * @param a_OnlyAccountsWithContact drop the accounts without contact
	 * @return the contacts accounts
	 */
	public abstract ArrayList<ContactAccount> queryContactAccounts(
		String a_ExcludedSyncAdapter,
		boolean a_ReadOnlyFilter,
		ContactAccountParserConfig a_Config,
		boolean a_OnlyAccountsWithContact);
	
	/**
	 * Save a selection of accounts: one "type" line and one "name" line per account.
	 */
	public void serialize(
		ContactAccount[] a_Accounts)
	{
		StringBuilder oBuilder = new StringBuilder();
		for (ContactAccount oAccount : a_Accounts)
		{
			oBuilder.append(oAccount.type).append('\n').append(oAccount.name).append('\n');
		}
		PreferenceManagerSql.setString(mContext, PreferenceManagerSql.PREFS_NAME, PREFS_CONTACT_ACCOUNTS, oBuilder.toString());
	}
	
	/**
	 * @return the saved selection of accounts, empty if none
	 */
	public ContactAccount[] deserialize()
	{
		ArrayList<ContactAccount> oAccounts = new ArrayList<ContactAccount>();
		String strAccounts = PreferenceManagerSql.getString(mContext, PreferenceManagerSql.PREFS_NAME, PREFS_CONTACT_ACCOUNTS, "");
		String[] lines = strAccounts.split("\n", -1);
		for (int i = 0; i + 1 < lines.length; i += 2)
		{
			ContactAccount oAccount = ContactAccountFactory.createEmpty(mContext);
			oAccount.type = lines[i];
			oAccount.name = lines[i + 1];
			oAccounts.add(oAccount);
		}
		return oAccounts.toArray(new ContactAccount[oAccounts.size()]);
	}
}
