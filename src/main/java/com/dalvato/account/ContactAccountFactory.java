package com.dalvato.account;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;

/**
 * Static entry points that choose the SDK 5+ classes (…20) or the older ones (…15) from the
 * platform level. Every call creates a new access object, so nothing is cached between calls.
 */
public abstract class ContactAccountFactory {
	public final static String		CONTACT_ACCOUNT_NAME	= AppConfig.SYNC_ACCOUNT_NAME;
	public final static String		CONTACT_ACCOUNT_TYPE	= AppConfig.SYNC_ACCOUNT_TYPE;

	/**
	 * Create a default ContactAccount object
	 */
	public static ContactAccount createDefaultAccount() {
		if(AppConfig.DEBUG) Log.d("PHONEBACKUP","ContactAccountFactory--------createDefaultAccount------");
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
		}
		return createEmpty();
	}
	
	/**
	 * Create a default ContactAccount object
	 */
	public static ContactAccount createDefaultAccount(Context a_Context) {
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
		}
		return createEmpty(a_Context);
	}
	
	/**
	 * Create an empty ContactAccount
	 */
	public static ContactAccount createEmpty() {
		// A null context is passed straight through to setContext.
		return createEmpty(null);
	}
	
	/**
	 * Create an empty ContactAccount
	 */
	public static ContactAccount createEmpty(Context a_Context) {
		ContactAccount oAccount = null;
		// Create the specific ContactAccount object
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			oAccount = new ContactAccount20();
		} else {
			oAccount = new ContactAccount15();
		}
		
		oAccount.setContext(a_Context);
		oAccount.empty();
		return oAccount;
	}
	
	/**
	 * Query the ContactAccounts from AccountManager
	 * 
	 * @return an ArrayList<ContactAccount> containing the ContactAccount
	 */
	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, ContactAccountParserConfig a_contactAccountParserConfig) {
		// Create the specific ContactAccountAccess object
		ContactAccountAccess oContactAccountAccess = null;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			oContactAccountAccess = new ContactAccountAccess20(a_Context);
		} else {
			oContactAccountAccess = new ContactAccountAccess15(a_Context);
		}
		// No exclusion string, no read-only filter and no contact filter. With
		// ContactAccountAccess20, this means only accounts without a type are removed.
		return oContactAccountAccess.queryContactAccounts(null, false, a_contactAccountParserConfig,false);
	}
	
	/**
	 * Query the ContactAccounts from AccountManager in all possible cases (with filter)
	 * 
	 * @param a_strExcludedSyncAdapter
	 * @return an ArrayList<ContactAccount> containing the ContactAccount
	 */
	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig) {
		// Accounts that have no contacts are kept.
		return queryContactAccounts(a_Context, a_strExcludedSyncAdapter, bReadOnlyFilter, a_contactAccountParserConfig, false); 
	}
	
	/**
	 * Query the ContactAccounts from AccountManager in all possible cases (with filter)
	 * 
	 * @param a_strExcludedSyncAdapter
	 * @param a_OnlyAccountsWithContactsFilter
	 * @return an ArrayList<ContactAccount> containing the ContactAccount 
	 */
	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, String a_strExcludedSyncAdapter, boolean bReadOnlyFilter, ContactAccountParserConfig a_contactAccountParserConfig, boolean a_OnlyAccountsWithContactsFilter) {
		// Create the specific ContactAccountAccess object
		ContactAccountAccess oContactAccountAccess = null;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			oContactAccountAccess = new ContactAccountAccess20(a_Context);
		} else {
			oContactAccountAccess = new ContactAccountAccess15(a_Context);
		}
		return oContactAccountAccess.queryContactAccounts(a_strExcludedSyncAdapter, bReadOnlyFilter, a_contactAccountParserConfig, a_OnlyAccountsWithContactsFilter);
	}
	
	/**
	 * Serialize the ContactAccount ArrayList
	 * 
	 * @param a_Accounts
	 *            The list of ContactAccount to serialize
	 */
	public static void serialize(Context a_Context, ArrayList<ContactAccount> a_Accounts) {
		if (a_Accounts != null) {
			// A null list is ignored. Otherwise the accounts are passed on as an array in their
			// current list order.
			serialize(a_Context, a_Accounts.toArray(new ContactAccount[a_Accounts.size()]));
		}
	}
	
	/**
	 * Serialize the ContactAccount array
	 * 
	 * @param a_arrayContactAccount
	 *            The list of ContactAccount to serialize
	 */
	public static void serialize(Context a_Context, ContactAccount[] a_arrayContactAccount) {
		// Create the specific ContactAccountAccess object
		ContactAccountAccess oContactAccountAccess = null;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			oContactAccountAccess = new ContactAccountAccess20(a_Context);
		} else {
			oContactAccountAccess = new ContactAccountAccess15(a_Context);
		}
		oContactAccountAccess.serialize(a_arrayContactAccount);
	}
	
	/**
	 * Deserialize the ContactAccount list
	 * 
	 * @return The list of ContactAccounts
	 */
	public static ContactAccount[] deserialize(Context a_Context) {
		// Create the specific ContactAccountAccess object
		ContactAccountAccess oContactAccountAccess = null;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			oContactAccountAccess = new ContactAccountAccess20(a_Context);
		} else {
			oContactAccountAccess = new ContactAccountAccess15(a_Context);
		}
		return oContactAccountAccess.deserialize();
	}
	
	/**
	 * Create a ContactAccount object
	 * 
	 * @param a_Name
	 *            The account name
	 * @param a_Type
	 *            The account type
	 * @return the ContactAccount object
	 */
	public static ContactAccount create(Context a_Context, String a_Name, String a_Type) {
		ContactAccount oContactAccount = null;
		// Create the specific ContactAccountAccess object
		ContactAccountAccess oContactAccountAccess = null;
		if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
			oContactAccountAccess = new ContactAccountAccess20(a_Context);
			// The read-only flag is worked out from the account type once, when the object is
			// created.
			oContactAccount = new ContactAccount20(a_Context, a_Name, a_Type, oContactAccountAccess.isReadOnly(a_Type));
		} else {
			oContactAccountAccess = new ContactAccountAccess15(a_Context);
			oContactAccount = new ContactAccount15(a_Context, a_Name, a_Type, oContactAccountAccess.isReadOnly(a_Type));
		}
		return oContactAccount;
	}
}
