/*
 * Contract for a database component: an id and version, open and onOpen for setup, and the five
 * content-provider operations on its Uris.
 */
package com.dalvato.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A set of tables of the core database. CoreDatabaseProvider routes the Uris
 * content://authority/&lt;providerId&gt;/... to it.
 */
public interface IDatabaseComponent {

    /**
     * Used as the Uri path segment, as DownloadTables and TEvent build their content Uris from
     * PROVIDER_ID.
     */
    String getProviderId();

    int getProviderVersion();

    void open(Context a_Context, SQLiteOpenHelper a_Helper);

    void onOpen(SQLiteDatabase a_Db, ServiceParserConfig.TDatabaseComponentClass a_DbInfo, boolean a_ResetVersion);

    int delete(Uri uri, String where, String[] whereArgs);

    String getType(Uri uri);

    Uri insert(Uri uri, ContentValues values);

    Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
