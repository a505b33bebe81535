package com.dalvato.service.sim;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.tools.BImportAbstract;

/**
 * Imports the contacts of the SIM card (its ADN records) into the phone's contacts.
 */
public class SimContactImport extends BImportAbstract {

    private static final String TAG = "SimContactImport - ";

    /** The SIM card's contacts, with the columns "name" and "number" */
    public static final Uri SIM_URI = Uri.parse("content://icc/adn");

    public SimContactImport(Context a_Context, IImportListener a_ImportListener) {
        super(a_Context, a_ImportListener);
    }

    /**
     * Reads the SIM card's contacts.
     * @return false when there is no SIM card to read
     */
    @Override
    public boolean startQuery() {
        mCursor = mContext.getContentResolver().query(SIM_URI, null, null, null, null);
        return mCursor != null;
    }

    @Override
    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    /**
     * Writes each SIM contact until the end or a cancel, then reports the number written.
     */
    @Override
    public void invokeImport() {
        mImportInvoked = true;
        sendCount();
        ContactAccess contactAccess = getContactAccess();
        int nameColumn = mCursor.getColumnIndex("name");
        int numberColumn = mCursor.getColumnIndex("number");
        while (!mCanceled && mCursor.moveToNext()) {
            String name = mCursor.getString(nameColumn);
            String number = mCursor.getString(numberColumn);
            sendItemName(name);
            if (contactAccess.insertContact(name, number) != -1) {
                sendProgress(1);
            }
        }
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "invokeImport " + miItemCountTreated + " imported, canceled " + mCanceled);
        mCursor.close();
        mCursor = null;
        sendEnd();
    }
}
