/*
 * In-memory contacts provider that the sync tests register under the contacts authority.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the phone's contacts provider (authority "com.android.contacts"), in memory. It
 * serves raw_contacts and data (insert, query, update, delete), contacts and phone_lookup/&lt;number&gt;.
 * Each raw contact is its own contact (contact_id = its _id, lookup key "l" + id); a structured
 * name gives the contact its display name; phone numbers match when their digits are equal. Like
 * the platform's, it notifies the authority Uri once per change, and once per batch.
 */
public class ContactsProvider extends ContentProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    private SQLiteDatabase mDb;

    private boolean mInBatch;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0, display_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, "
                + "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT)");
        return true;
    }

    /** @return the table the Uri names */
    private static String table(Uri a_Uri) {
        String table = a_Uri.getPathSegments().get(0);
        if (!table.equals("raw_contacts") && !table.equals("data")) {
            throw new IllegalArgumentException("Unsupported Uri " + a_Uri);
        }
        return table;
    }

    private static String withId(Uri a_Uri, String a_Selection) {
        if (a_Uri.getPathSegments().size() < 2) {
            return a_Selection;
        }
        return TextUtils.isEmpty(a_Selection) ? "_id=?" : "_id=? AND (" + a_Selection + ")";
    }

    /** Puts the item id of the Uri, if any, before the selection's arguments. */
    private static String[] idArgs(Uri a_Uri, String[] a_Args) {
        if (a_Uri.getPathSegments().size() < 2) {
            return a_Args;
        }
        String[] args = new String[1 + (a_Args != null ? a_Args.length : 0)];
        args[0] = Long.toString(ContentUris.parseId(a_Uri));
        if (a_Args != null) {
            System.arraycopy(a_Args, 0, args, 1, a_Args.length);
        }
        return args;
    }

    private void notifyChange() {
        if (!mInBatch) {
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String first = uri.getPathSegments().get(0);
        if (first.equals("phone_lookup")) {
            return phoneLookup(uri.getLastPathSegment(), projection);
        }
        if (first.equals("contacts")) {
            return mDb.query("(SELECT contact_id AS _id, display_name, 'l' || contact_id AS lookup FROM raw_contacts WHERE deleted=0)",
                    projection, withId(uri, selection), idArgs(uri, selectionArgs), null, null, sortOrder);
        }
        return mDb.query(table(uri), projection, withId(uri, selection), idArgs(uri, selectionArgs), null, null, sortOrder);
    }

    private Cursor phoneLookup(String a_Number, String[] a_Projection) {
        String digits = a_Number.replaceAll("[^0-9]", "");
        String[] columns = a_Projection != null ? a_Projection : new String[] {"_id", "lookup", "display_name", "number"};
        MatrixCursor result = new MatrixCursor(columns);
        Cursor phones = mDb.rawQuery("SELECT r.contact_id, 'l' || r.contact_id, r.display_name, d.data1 FROM data d "
                + "JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE d.mimetype=? AND r.deleted=0",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        List<String> names = Arrays.asList("_id", "lookup", "display_name", "number");
        while (phones.moveToNext()) {
            if (digits.equals(String.valueOf(phones.getString(3)).replaceAll("[^0-9]", ""))) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    int index = names.indexOf(columns[i]);
                    row[i] = index >= 0 ? phones.getString(index) : null;
                }
                result.addRow(row);
            }
        }
        phones.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        long id = mDb.insert(table, null, values);
        if (table.equals("raw_contacts")) {
            // Each raw contact becomes its own contact here, whereas the platform's provider
            // aggregates raw contacts into contacts.
            mDb.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=?", new Object[] {id});
        } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            mDb.execSQL("UPDATE raw_contacts SET display_name=? WHERE _id=?", new Object[] {values.getAsString("data1"), values.getAsLong("raw_contact_id")});
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A name row changed here leaves raw_contacts.display_name as it was, unlike the platform,
        // which recomputes display names.
        int count = mDb.update(table(uri), values, withId(uri, selection), idArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed outright, whereas the platform marks a raw contact deleted=1 unless the
        // caller is a sync adapter.
        int count = mDb.delete(table(uri), withId(uri, selection), idArgs(uri, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        mInBatch = true;
        try {
            return super.applyBatch(operations);
        } finally {
            mInBatch = false;
            notifyChange();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform's provider returns a MIME type for its Uris.
        return null;
    }
}
