package com.dalvato.service.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the download cache of DownloadProvider.
 */
public final class DownloadTables {

    private DownloadTables() {
    }

    /**
     * The downloaded files, kept by server id. A row is reused for a new file when the cache is
     * full, so a row id names one cached file at a time.
     */
    public static final class FileCache implements BaseColumns {
        public static final String TABLE_NAME = "filecache";
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/"
                + DownloadProvider.PROVIDER_ID + "/" + TABLE_NAME);
        /** Server id of the file (TEXT) */
        public static final String GUID = "_guid";
        /** URL the file was fetched from (TEXT) */
        public static final String URL = "_url";
        /** The file's bytes (BLOB) */
        public static final String DATA = "_data";
        /** Last access time, ms (INTEGER) */
        public static final String DATE = "_date";
    }
}
