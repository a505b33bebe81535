/*
 * Helpers for reading Android cursors. checkCursor validates a cursor and moves it to its first
 * row. The getFirst…AndClose methods read one column of the first row and always close the cursor.
 * getInt and getLong read the current row and fall back to a default for SQL NULL.
 */
package com.dalvato.tools;

import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class CursorTools
{
    private static final String TAG = "CursorTools - ";

    /**
     * Close the cursor and return false if it is invalid or empty.
     * 
     * @param a_Cursor to check
     * @return True if the cursor is valid and positioned on its first row
     */
    public static boolean checkCursor(Cursor a_Cursor)
    {
        boolean bRet = true;

        // A null cursor returns false, and there is nothing to close.
        if (a_Cursor == null)
        {
            if (AppConfig.DEBUG == true)
            {
                Log.e("PHONEBACKUP", TAG+"invalid cursor: ");
            }

            bRet = false;
        }
        else
        {
            // An empty cursor is closed here, so on false the caller must not use it. On true the
            // cursor stays open on its first row, and the caller must close it.
            if (a_Cursor.getCount() > 0)
            {
                if (a_Cursor.moveToFirst() == false)
                {
                    if (AppConfig.DEBUG == true)
                    {
                        Log.e("PHONEBACKUP", TAG+"invalid cursor: ");
                    }

                    a_Cursor.close();
                    bRet = false;
                }
            }
            else
            {
                if (AppConfig.DEBUG == true)
                {
                    Log.e("PHONEBACKUP", TAG+"invalid uri: ");
                }

                bRet = false;
                a_Cursor.close();
            }
        }

        return bRet;
    }

    public static int getFirstIntAndClose(Cursor cursor, int index) 
    {
        // Returns -1 for a null cursor, no rows, or a NULL value, so a stored -1 cannot be told
        // apart from these cases.
        int id = -1;
        if (cursor == null) {
            if (AppConfig.DEBUG == true) {
                Log.e("PHONEBACKUP", TAG + "invalid cursor: ");
            }
        } else {
            try {
                if (cursor.moveToFirst() == true) {
                    if (!cursor.isNull(index)) {
                        id = cursor.getInt(index);
                    }
                }
            } finally {
                // finally closes the cursor even when moveToFirst or getInt throws.
                cursor.close();
            }
        }
        return id;
    }

    public static long getFirstLongAndClose(Cursor cursor, int index) {
        long value = -1;
        try {
            // This method does not check for null, so the cursor must not be null. The early
            // return still passes through finally, which closes the cursor.
            if (!cursor.moveToFirst()) {
                return value;
            }
            if (!cursor.isNull(index)) {
                value = cursor.getLong(index);
            }
        } finally {
            cursor.close();
        }
        return value;
    }

    public static byte[] getFirstBlobAndClose(Cursor cursor, int index) {
        byte[] value = null;
        try {
            // Returns null both for no rows and for a NULL blob.
            if (!cursor.moveToFirst()) {
                return value;
            }
            if (!cursor.isNull(index)) {
                value = cursor.getBlob(index);
            }
        } finally {
            cursor.close();
        }
        return value;
    }

    public static String getFirstStringAndClose(Cursor cursor, int index) {
        String value = null;
        try {
            if (!cursor.moveToFirst()) {
                return value;
            }
            if (!cursor.isNull(index)) {
                value = cursor.getString(index);
            }
        } finally {
            cursor.close();
        }
        return value;
    }

    public static long getLong(Cursor cursor, int index, long defaultValue) 
    {
        // Reads the current row without moving or closing the cursor, so the caller must have
        // positioned it.
        return cursor.isNull(index) ? defaultValue : cursor.getLong(index);
    }

    public static int getInt(Cursor cursor, int index, int defaultValue) 
    {
        return cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }
}
