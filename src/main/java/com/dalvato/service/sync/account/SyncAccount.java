package com.dalvato.service.sync.account;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the syncaccount table of SyncAccountProvider: the contacts accounts seen on the
 * device and whether their contacts are backed up.
 */
public final class SyncAccount implements BaseColumns {

    public static final String TABLE_NAME = "syncaccount";

    public static final Uri CONTENT_URI = Uri.parse("content://com.dalvato.phonebackup.provider/"
            + SyncAccountProvider.PROVIDER_ID + "/" + TABLE_NAME);

    /** Account type (TEXT) */
    public static final String TYPE = "_type";
    /** Account name (TEXT) */
    public static final String NAME = "_name";
    /** Manufacturer the account is restricted to (TEXT) */
    public static final String MANUFACTURER = "_manufacturer";
    /** Label shown to the user (TEXT) */
    public static final String DISPLAY_NAME = "_displayname";
    /** 1 if the account cannot be written (INTEGER) */
    public static final String READ_ONLY = "_readonly";
    /** 1 if the contacts of the account are not backed up (INTEGER) */
    public static final String EXCLUDED = "_excluded";
    /** 1 if the account is not listed to the user (INTEGER) */
    public static final String HIDDEN = "_hidden";
    /** 1 if the account name is shown beside its label (INTEGER) */
    public static final String NAME_VISIBLE = "_namevisible";

    private SyncAccount() {
    }
}
