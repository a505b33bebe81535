package com.dalvato.service.event;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;

/**
 * Runs the event journals: the SMS journal turns the inbox and sent messages into TEvent rows and
 * keeps its refresh dates in this manager's preferences.
 */
public class BEventsManager {

    private static final String TAG = "BEventsManager - ";

    /** Preferences holding the journals' refresh dates */
    public static final String PREFS_NAME = "EventsManagerSettings";

    /**
     * What a journal reports to its manager while it imports.
     */
    public interface INewEvent {
        /** The journal moves from the inbox to the sent messages */
        void onImportStep();

        /** New events were imported */
        void updateUI();

        /** @return the name of the preferences holding the journal's settings */
        String getPreferredName();

        /** @param a_Count number of sent messages about to be imported */
        void onImportSent(int a_Count);

        /** @param a_Count number of inbox messages about to be imported */
        void onImportInbox(int a_Count);

        /** @param a_Progress number of events just imported */
        void onProgress(int a_Progress);

        /** @param a_ContactHandle the contact an imported message belongs to */
        void increaseNumberofConversation(ContactHandle a_ContactHandle);
    }

    protected Context mContext;

    private BEventSms mEventSms;

    /**
     * With a_Observer the SMS journal watches the SMS store, and its observers deliver on the
     * Looper of the thread calling this constructor.
     * @param a_Context the context
     * @param a_Observer true to import again after each change of the SMS store
     */
    public BEventsManager(Context a_Context, boolean a_Observer) {
        mContext = a_Context;
        mEventSms = new BEventSms(a_Context, new NewEvent(), a_Observer, false, false, true, null);
    }

    /**
     * Imports the messages that arrived since the last import, then starts watching.
     */
    public void open() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "open");
        mEventSms.open(mContext.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS));
        mEventSms.saveSettings();
    }

    /**
     * Stops watching.
     */
    public void close() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "close");
        mEventSms.close();
    }

    /**
     * Follows the journal's import; the journal keeps its settings in PREFS_NAME.
     */
    private class NewEvent implements INewEvent {

        public void onImportStep() {
        }

        public void updateUI() {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "updateUI");
        }

        public String getPreferredName() {
            return PREFS_NAME;
        }

        public void onImportSent(int a_Count) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onImportSent " + a_Count);
        }

        public void onImportInbox(int a_Count) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onImportInbox " + a_Count);
        }

        public void onProgress(int a_Progress) {
        }

        public void increaseNumberofConversation(ContactHandle a_ContactHandle) {
        }
    }
}
