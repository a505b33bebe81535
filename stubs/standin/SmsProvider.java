package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * Stands in for the phone's SMS store (authority "sms"): an in-memory table of messages with the
 * platform's columns _id, thread_id, address, date, read, type and body. content://sms holds every
 * message, content://sms/inbox those of type 1 and content://sms/sent those of type 2; a message
 * inserted into a box gets the box's type, and its address's thread.
 */
public class SmsProvider extends ContentProvider {

    public static final String AUTHORITY = "sms";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, "
                + "date INTEGER, read INTEGER DEFAULT 0, type INTEGER, body TEXT)");
        return true;
    }

    /** @return the type of the box the Uri names, 0 for all messages */
    private static int boxType(Uri a_Uri) {
        List<String> segments = a_Uri.getPathSegments();
        if (segments.isEmpty()) {
            return 0;
        }
        if ("inbox".equals(segments.get(0))) {
            return 1;
        }
        if ("sent".equals(segments.get(0))) {
            return 2;
        }
        return 0;
    }

    private static String inBox(Uri a_Uri, String a_Selection) {
        int type = boxType(a_Uri);
        if (type == 0) {
            return a_Selection;
        }
        return TextUtils.isEmpty(a_Selection) ? "type=?" : "type=? AND (" + a_Selection + ")";
    }

    /** Puts the box type of the Uri, if any, before the selection's arguments. */
    private static String[] boxArgs(Uri a_Uri, String[] a_Args) {
        int type = boxType(a_Uri);
        if (type == 0) {
            return a_Args;
        }
        String[] args = new String[1 + (a_Args != null ? a_Args.length : 0)];
        args[0] = Integer.toString(type);
        if (a_Args != null) {
            System.arraycopy(a_Args, 0, args, 1, a_Args.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("sms", projection, inBox(uri, selection), boxArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (boxType(uri) != 0) {
            row.put("type", boxType(uri));
        }
        Cursor thread = mDb.rawQuery("SELECT thread_id FROM sms WHERE address=?", new String[] {String.valueOf(values.getAsString("address"))});
        if (!thread.moveToFirst()) {
            thread.close();
            thread = mDb.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null);
            thread.moveToFirst();
        }
        row.put("thread_id", thread.getLong(0));
        thread.close();
        Uri inserted = ContentUris.withAppendedId(uri, mDb.insert("sms", null, row));
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete("sms", inBox(uri, selection), boxArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update("sms", values, inBox(uri, selection), boxArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
