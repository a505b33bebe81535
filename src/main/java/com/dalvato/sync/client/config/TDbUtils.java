package com.dalvato.sync.client.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Helpers over the sync client's tables.
 */
public final class TDbUtils {

    private TDbUtils() {
    }

    /**
     * Sets one text column of the rows a Uri and a selection name.
     * @return the number of rows changed
     */
    public static int setString(ContentResolver a_Resolver, Uri a_Uri, String a_Where, String a_Column, String a_Value) {
        ContentValues values = new ContentValues();
        values.put(a_Column, a_Value);
        return a_Resolver.update(a_Uri, values, a_Where, null);
    }
}
