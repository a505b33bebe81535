/*
 * Reports one writable account whatever the filters: every parameter of queryContactAccounts is
 * ignored, and the single ContactAccount15 it returns has an empty name and type and the phone
 * account string as its label.
 */
package com.dalvato.account;

import android.content.Context;

import com.orange.phonebackup.R;

import java.util.ArrayList;

/**
 * Account access of the platforms before SDK 5: the phone's own contacts are the only account.
 */
public class ContactAccountAccess15
	extends
		ContactAccountAccess
{
	public ContactAccountAccess15(
		Context a_Context)
	{
		super(a_Context);
	}
	
	@Override
	public boolean isReadOnly(
		String a_AccountType)
	{
		return false;
	}
	
	@Override
	public ArrayList<ContactAccount> queryContactAccounts(
		String a_ExcludedSyncAdapter,
		boolean a_ReadOnlyFilter,
		ContactAccountParserConfig a_Config,
		boolean a_OnlyAccountsWithContact)
	{
		// Capacity 1 matches the single entry added.
		ArrayList<ContactAccount> oAccounts = new ArrayList<ContactAccount>(1);
		ContactAccount oPhoneAccount = new ContactAccount15(mContext, "", "", false);
		oPhoneAccount.displayLabel = mContext.getString(R.string.phone_account_name);
		oAccounts.add(oPhoneAccount);
		return oAccounts;
	}
}
