/*
 * Base for database components that share one SQLiteOpenHelper. open() stores the context and
 * helper, and onOpen() compares the schema version stored in preferences with getProviderVersion()
 * to call onCreate or onUpgrade. The provider methods map a Uri of the form
 * authority/providerId/table[/id] to one of getTables() and run the SQL on it. An id segment
 * becomes an "_id=?" clause whose argument comes first. Writes notify observers of the table Uri
 * that query cursors watch, so open() must run before any of these methods.
 */
package com.dalvato.service.impl;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferencesManager;

import java.util.Arrays;
import java.util.List;

/**
 * Base of the database components: creates and upgrades the component's tables when the core
 * database opens, and serves content://authority/&lt;providerId&gt;/&lt;table&gt;[/&lt;id&gt;] on them.
 */
public abstract class BAbstractDatabaseComponent implements IDatabaseComponent {

    public static final String AUTHORITY = "com.dalvato.phonebackup.provider";

    protected Context mContext;
    protected SQLiteOpenHelper mOpenHelper;

    public BAbstractDatabaseComponent() {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** @return the tables this component serves */
    protected abstract String[] getTables();

    /**
     * Must be called before onOpen and the provider methods, which all read mContext or
     * mOpenHelper.
     */
    public void open(Context a_Context, SQLiteOpenHelper a_Helper) {
        mContext = a_Context;
        mOpenHelper = a_Helper;
    }

    /**
     * The component's schema version is kept in the "coredb" preferences under its declared class.
     */
    public void onOpen(SQLiteDatabase a_Db, ServiceParserConfig.TDatabaseComponentClass a_DbInfo, boolean a_ResetVersion) {
        String key = a_DbInfo._class;
        // A reset or a missing stored version both give -1, which means the tables are created
        // from scratch.
        int stored = a_ResetVersion ? -1 : PreferencesManager.getInt(mContext, "coredb", key, -1);
        int current = getProviderVersion();
        // Example: stored 3 and current 5 calls onUpgrade(db, 3, 5); stored 5 calls nothing;
        // stored 6 calls nothing but is lowered to 5 below.
        if (stored == -1) {
            onCreate(a_Db);
        } else if (stored < current) {
            onUpgrade(a_Db, stored, current);
        }
        // Written even when no method ran, so the next open compares against the version now in
        // use.
        PreferencesManager.setInt(mContext, "coredb", key, current);
    }

    /** @return the table Uri of this component */
    protected Uri getTableUri(String a_Table) {
        return Uri.parse("content://" + AUTHORITY + "/" + getProviderId() + "/" + a_Table);
    }

    /** @return the table the Uri names, checked against getTables() */
    private String getTable(Uri a_Uri) {
        List<String> segments = a_Uri.getPathSegments();
        if (segments.size() < 2 || !Arrays.asList(getTables()).contains(segments.get(1))) {
            throw new IllegalArgumentException("Unknown URI " + a_Uri);
        }
        return segments.get(1);
    }

    /** Adds the item id of an item Uri to the selection. */
    private static String whereWithId(Uri a_Uri, String a_Where) {
        // A third segment marks an item Uri. The caller's selection is wrapped in parentheses so
        // an OR inside it cannot escape the id condition.
        if (a_Uri.getPathSegments().size() < 3) {
            return a_Where;
        }
        return TextUtils.isEmpty(a_Where) ? "_id=?" : "_id=? AND (" + a_Where + ")";
    }

    /** Puts the item id of an item Uri before the selection's arguments. */
    private static String[] argsWithId(Uri a_Uri, String[] a_Args) {
        List<String> segments = a_Uri.getPathSegments();
        if (segments.size() < 3) {
            return a_Args;
        }
        // Example: item id 7 with args {"a"} gives {"7", "a"}, matching the order "_id=? AND
        // (...)" that whereWithId builds.
        String[] args = new String[1 + (a_Args != null ? a_Args.length : 0)];
        // Parsing then printing makes a non-numeric id throw NumberFormatException, and "007" is
        // bound as "7".
        args[0] = Long.toString(Long.parseLong(segments.get(2)));
        if (a_Args != null) {
            System.arraycopy(a_Args, 0, args, 1, a_Args.length);
        }
        return args;
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        String table = getTable(uri);
        int count = mOpenHelper.getWritableDatabase().delete(table, whereWithId(uri, where), argsWithId(uri, whereArgs));
        // The table Uri is notified even for an item Uri and even when nothing was deleted, so
        // every cursor from query on that table is told.
        mContext.getContentResolver().notifyChange(getTableUri(table), null);
        return count;
    }

    public String getType(Uri uri) {
        String table = getTable(uri);
        // Two segments give the dir type and three or more give the item type, the same test
        // whereWithId uses.
        String kind = uri.getPathSegments().size() < 3 ? "vnd.android.cursor.dir" : "vnd.android.cursor.item";
        return kind + "/vnd." + getProviderId() + "." + table;
    }

    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        // A null set of values is replaced by an empty one, and a negative id from insert is
        // turned into an SQLException.
        long id = mOpenHelper.getWritableDatabase().insert(table, null, values != null ? values : new ContentValues());
        if (id < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        mContext.getContentResolver().notifyChange(getTableUri(table), null);
        // The returned item Uri has the table Uri plus the new row id, so it is accepted back by
        // query, update and delete.
        return ContentUris.withAppendedId(getTableUri(table), id);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTable(uri);
        Cursor cursor = mOpenHelper.getWritableDatabase().query(table, projection, whereWithId(uri, selection), argsWithId(uri, selectionArgs), null, null, sortOrder);
        // Bound to the table Uri that delete, insert and update notify, whether the query was for
        // the table or one item.
        cursor.setNotificationUri(mContext.getContentResolver(), getTableUri(table));
        return cursor;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        int count = mOpenHelper.getWritableDatabase().update(table, values, whereWithId(uri, selection), argsWithId(uri, selectionArgs));
        mContext.getContentResolver().notifyChange(getTableUri(table), null);
        return count;
    }
}
