package com.dalvato.service.sync.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the contacts accounts saved in the syncaccount table.
 */
public class SyncAccountTool {

    private static final String TAG = SyncAccountTool.class.getSimpleName() + " - ";

    private static final String WHERE_ACCOUNT = SyncAccount.TYPE + "=? AND " + SyncAccount.NAME + "=?";

    /**
     * @return the saved accounts, empty if none
     */
    public static List<ContactAccount> getSavedAccount(Context a_Context) {
        List<ContactAccount> accounts = new ArrayList<ContactAccount>();
        Cursor c = a_Context.getContentResolver().query(SyncAccount.CONTENT_URI, null, null, null, SyncAccount._ID);
        if (c != null) {
            while (c.moveToNext()) {
                ContactAccount account = ContactAccountFactory.createEmpty(a_Context);
                account.type = c.getString(c.getColumnIndexOrThrow(SyncAccount.TYPE));
                account.name = c.getString(c.getColumnIndexOrThrow(SyncAccount.NAME));
                account._manufacturer = c.getString(c.getColumnIndexOrThrow(SyncAccount.MANUFACTURER));
                account.displayLabel = c.getString(c.getColumnIndexOrThrow(SyncAccount.DISPLAY_NAME));
                // The label is shown to the user: the type stands in for a missing one
                if (account.displayLabel == null) {
                    account.displayLabel = account.type;
                }
                account.readOnly = c.getInt(c.getColumnIndexOrThrow(SyncAccount.READ_ONLY)) != 0;
                account.excluded = c.getInt(c.getColumnIndexOrThrow(SyncAccount.EXCLUDED)) != 0;
                account.hidden = c.getInt(c.getColumnIndexOrThrow(SyncAccount.HIDDEN)) != 0;
                account.setNameVisible(c.getInt(c.getColumnIndexOrThrow(SyncAccount.NAME_VISIBLE)) != 0);
                accounts.add(account);
            }
            c.close();
        }
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getSavedAccount " + accounts.size());
        return accounts;
    }

    /**
     * Saves the account, replacing the row of the same type and name.
     */
    public static void saveAccount(Context a_Context, ContactAccount a_Account) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "saveAccount " + a_Account.type + " " + a_Account.name);
        ContentValues values = new ContentValues(8);
        values.put(SyncAccount.TYPE, a_Account.type);
        values.put(SyncAccount.NAME, a_Account.name);
        values.put(SyncAccount.MANUFACTURER, a_Account._manufacturer);
        values.put(SyncAccount.DISPLAY_NAME, a_Account.displayLabel);
        values.put(SyncAccount.READ_ONLY, a_Account.readOnly ? 1 : 0);
        values.put(SyncAccount.EXCLUDED, a_Account.excluded ? 1 : 0);
        values.put(SyncAccount.HIDDEN, a_Account.hidden ? 1 : 0);
        values.put(SyncAccount.NAME_VISIBLE, a_Account.isNameVisible() ? 1 : 0);
        if (a_Context.getContentResolver().update(SyncAccount.CONTENT_URI, values, WHERE_ACCOUNT,
                new String[] {a_Account.type, a_Account.name}) == 0) {
            a_Context.getContentResolver().insert(SyncAccount.CONTENT_URI, values);
        }
    }

    /**
     * Deletes the row of the account's type and name.
     */
    public static void deleteAccount(Context a_Context, ContactAccount a_Account) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "deleteAccount " + a_Account.type + " " + a_Account.name);
        a_Context.getContentResolver().delete(SyncAccount.CONTENT_URI, WHERE_ACCOUNT,
                new String[] {a_Account.type, a_Account.name});
    }

    /**
     * Builds the part of a RawContacts selection that keeps the contacts of the accounts not
     * excluded, to be appended to another selection: " AND (...)".
     * @param a_Accounts the saved accounts
     * @param a_WithPhoneContacts also keep the contacts of no account (the phone's own)
     * @return the selection part
     */
    public static String getNotExcludedAccountQueryString(Context a_Context, List<ContactAccount> a_Accounts, boolean a_WithPhoneContacts) {
        StringBuilder selection = new StringBuilder();
        for (ContactAccount account : a_Accounts) {
            if (!account.excluded) {
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                // The selection is handed on as text, so the values are quoted here
                selection.append('(').append(RawContacts.ACCOUNT_TYPE).append('=').append(DatabaseUtils.sqlEscapeString(account.type))
                        .append(" AND ").append(RawContacts.ACCOUNT_NAME).append('=').append(DatabaseUtils.sqlEscapeString(account.name))
                        .append(')');
            }
        }
        if (a_WithPhoneContacts) {
            if (selection.length() > 0) {
                selection.append(" OR ");
            }
            selection.append(RawContacts.ACCOUNT_TYPE).append(" IS NULL");
        }
        if (selection.length() == 0) {
            selection.append('0');
        }
        return " AND (" + selection + ")";
    }
}
