/*
 * Declares the file cache table of the core database under id "download". DownloadManager reaches
 * it through DownloadTables.FileCache.CONTENT_URI, whose path is built from PROVIDER_ID and
 * TABLE_NAME.
 */
package com.dalvato.service.download;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * The download cache table of the core database (contract DownloadTables).
 */
public class DownloadProvider extends BAbstractDatabaseComponent {

    private static final String TAG = "DownloadProvider - ";

    /**
     * Changing this changes the path of DownloadTables.FileCache.CONTENT_URI.
     */
    public static final String PROVIDER_ID = "download";
    public static final int PROVIDER_VERSION = 1;

    public DownloadProvider() {
        super();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate filecache table");
        // IF NOT EXISTS keeps a repeated call harmless. The column names must stay equal to the
        // DownloadTables.FileCache constants.
        db.execSQL("CREATE TABLE IF NOT EXISTS filecache (_id INTEGER PRIMARY KEY AUTOINCREMENT, _guid TEXT,"
                + " _url TEXT, _data BLOB, _date INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getProviderId() {
        return PROVIDER_ID;
    }

    public int getProviderVersion() {
        return PROVIDER_VERSION;
    }

    @Override
    protected String[] getTables() {
        // Taken from the contract, so it names the same "filecache" table that onCreate creates.
        return new String[] {DownloadTables.FileCache.TABLE_NAME};
    }
}
