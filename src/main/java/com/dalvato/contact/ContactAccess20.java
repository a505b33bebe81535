/*
 * Works on the contacts provider in two ways. getContactHandleWithPhoneNumber resolves a number
 * through PhoneLookup to an aggregated contact and its lookup key, then a second query takes one
 * of its raw contacts. insertContact applies one batch that creates a raw contact with no account
 * and attaches a structured name and, when given, a mobile number to it, returning the new raw
 * contact id.
 */
package com.dalvato.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;

/**
 * Contact access through ContactsContract (API 5 and later).
 */
public class ContactAccess20 extends ContactAccess {

    private static final String TAG = "ContactAccess20 - ";

    public ContactAccess20(Context a_Context) {
        super(a_Context);
    }

    @Override
    public ContactHandle getContactHandleWithPhoneNumber(String a_Msisdn) {
        ContactHandle handle = new ContactHandle();
        // The lookup Uri needs a number: an empty one matches no contact.
        if (TextUtils.isEmpty(a_Msisdn)) {
            return handle;
        }
        ContentResolver resolver = mContext.getContentResolver();
        // Uri.encode escapes characters such as '+' or '#' so the number stays a single path
        // segment of the filter Uri.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(a_Msisdn));
        // Column 0 is _ID and column 1 is LOOKUP_KEY, matching the getLong(0) and getString(1)
        // reads below.
        Cursor cursor = resolver.query(uri, new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
        if (cursor != null) {
            // Only the first match is kept when several contacts share the number.
            if (cursor.moveToFirst()) {
                handle.ContactId = cursor.getLong(0);
                handle.LookupKey = cursor.getString(1);
            }
            cursor.close();
        }
        // The raw contact query runs only after a match; without one the handle keeps ContactId
        // and RawContactId at 0 and LookupKey null.
        if (handle.ContactId > 0) {
            cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] {Long.toString(handle.ContactId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // With several raw contacts, the first row returned is taken, as no sort order
                    // is requested.
                    handle.RawContactId = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getContactHandleWithPhoneNumber " + a_Msisdn + " : " + handle.ContactId);
        return handle;
    }

    @Override
    public long insertContact(String a_Name, String a_PhoneNumber) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // A raw contact without account belongs to the phone itself.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .build());
        // Back reference 0 fills RAW_CONTACT_ID with the id produced by operation 0, the raw
        // contact insert, when the batch is applied.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, a_Name)
                .build());
        // A null or empty number adds no phone row, so the batch holds two operations instead of
        // three.
        if (!TextUtils.isEmpty(a_PhoneNumber)) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, a_PhoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        try {
            ContentProviderResult[] results = mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            // results[0] belongs to the raw contact insert, so its Uri ends with the new raw
            // contact id; for example, a Uri ending in /42 gives 42.
            return ContentUris.parseId(results[0].uri);
        } catch (RemoteException e) {
            Log.e("PHONEBACKUP", TAG + "insertContact " + a_Name, e);
        } catch (OperationApplicationException e) {
            Log.e("PHONEBACKUP", TAG + "insertContact " + a_Name, e);
        }
        // Reached only when applyBatch throws one of the two caught exceptions.
        return -1;
    }
}
