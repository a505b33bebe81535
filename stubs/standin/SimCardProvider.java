package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Stands in for the phone's SIM card contacts provider (authority "icc", path "adn"): it keeps the
 * SIM's contact records in memory. Like the platform's, it serves the columns name, number,
 * emails and _id, and takes new records with the values "tag" (the name) and "number".
 */
public class SimCardProvider extends ContentProvider {

    public static final String AUTHORITY = "icc";

    private final ArrayList<String[]> mRecords = new ArrayList<String[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"name", "number", "emails", "_id"});
        for (int i = 0; i < mRecords.size(); i++) {
            cursor.addRow(new Object[] {mRecords.get(i)[0], mRecords.get(i)[1], null, i});
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        mRecords.add(new String[] {values.getAsString("tag"), values.getAsString("number")});
        return ContentUris.withAppendedId(uri, mRecords.size() - 1);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
