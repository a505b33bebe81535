/*
 * Imports SMS messages from the device's inbox and sent stores into the app's event database as
 * TEvent rows, and keeps, for each store, the date of the last message read, so that later passes
 * only query from that point. open(SharedPreferences) loads those two dates, purges deleted events
 * when enabled, imports the inbox and then sent messages, and registers content observers that
 * close later unregisters. A change notification starts a low-priority background thread that
 * waits in 5-second steps, repeats the purge and both imports, and writes the dates back through
 * saveSettings. Counts, progress and UI refresh go through the optional INewEvent manager, and
 * every call to it is guarded against null. The open(long, boolean) variant imports from a given
 * start date without moving the stored dates.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.SmsTools;

import java.util.ArrayList;

public class BEventSms {
    
    private static final String TAG = "BEventSms - ";
    
    /**
     * Length in milliseconds of each wait step in ChangeObserver.run. Half of it (2500 ms) is the
     * window after the first notification within which further notifications do not lengthen the
     * wait.
     */
    private static final long REFRESH_DELAY_AFTER_NOTIFICATION = 5000;
    
    /**
     * Preference keys for the two stored dates, read by open(SharedPreferences) and written by
     * saveSettings(Editor).
     */
    public static final String SETTINGS_INBOX_LAST_REFRESH = "LastInboxRefreshDate";
    public static final String SETTINGS_SENT_LAST_REFRESH = "LastSentRefreshDate";
    
    protected Context mContext;
    /**
     * Left null by the single-argument constructor; saveSettings() then logs an error and persists
     * nothing.
     */
    protected BEventsManager.INewEvent mIManager;

    /**
     * Stored dates, set to the date of the last row read in each store; the incremental refreshes
     * and setLastSentRefreshDate only ever move them forward.
     */
    protected long mLastInboxRefreshDate;
    protected long mLastSentRefreshDate;
    
    private ChangeObserver mSmsObserver;
    private CheckDeletedItemObserver mCheckDeletedItemObserver;
    private boolean mNormalizedMsisdnOnly;
    private boolean mSyncAfterImport;
    /**
     * Set only after open(SharedPreferences) registers the observers, so close unregisters only
     * what was actually registered.
     */
    private boolean mSmsObserverRegistered = false;
    private boolean mCheckItemDeleted;
    /**
     * Null when no filter string is given; filterItem treats null and empty the same way, so
     * nothing is skipped.
     */
    private ArrayList<String> mArrayListOriginatorFilter = null;
    
    private ContactAccess mContactAccess;
    

    /**
     * No manager, observers or filter: mCheckItemDeleted stays false, so checkDeletedItems does
     * nothing and open registers no observer.
     */
    public BEventSms(Context a_Context) {
        mContext = a_Context;
        mContactAccess = ContactAccessFactory.create(a_Context);
    }

    public BEventSms(Context a_Context, BEventsManager.INewEvent a_Manager, 
                     boolean   a_bObserver, boolean a_NormalizedMsisdnOnly, 
                     boolean a_SyncAfterImport, boolean a_CheckItemDeleted, 
                     String a_ArrayListOriginatorFilter) {
        mContext       = a_Context;
        mIManager      = a_Manager;
        mNormalizedMsisdnOnly = a_NormalizedMsisdnOnly;
        mSyncAfterImport  = a_SyncAfterImport;
        mCheckItemDeleted = a_CheckItemDeleted;
        
        // The string is split on ';', so "a;b" gives the entries "a" and "b". Entries are not
        // trimmed and must match a message number exactly, so " b" never matches "b"; an empty
        // entry such as the middle one in "a;;b" never matches either, because filterItem ignores
        // empty numbers.
        if (!TextUtils.isEmpty(a_ArrayListOriginatorFilter)) {
            String[] smsOriginator = a_ArrayListOriginatorFilter.split(";");
            if (smsOriginator != null && smsOriginator.length > 0) {
                mArrayListOriginatorFilter = new ArrayList<String>(smsOriginator.length);
                for (int i=0; i<smsOriginator.length; i++) {
                    mArrayListOriginatorFilter.add(smsOriginator[i]);
                }
            }
        }
        
        // Observers are created only here. The delete checker is built only when observation is
        // also requested, so close can reach it through the mSmsObserver null check.
        if (a_bObserver) {
            mSmsObserver = new ChangeObserver();
            
            if (mCheckItemDeleted) {
                mCheckDeletedItemObserver = new CheckDeletedItemObserver();
            }
        }
        mContactAccess = ContactAccessFactory.create(a_Context);
    }
    
    public void open(SharedPreferences a_Settings) {
        mLastInboxRefreshDate = a_Settings.getLong(SETTINGS_INBOX_LAST_REFRESH, 0);
        mLastSentRefreshDate  = a_Settings.getLong(SETTINGS_SENT_LAST_REFRESH, 0);
        
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "open, " +mLastInboxRefreshDate + "/" + mLastSentRefreshDate);
        // Stale events are purged before importing, and the inbox is read before sent messages,
        // with onImportStep reported between the two passes.
        checkDeletedItems();
        int cpt = refreshInboxSms(mContext);
        if (mIManager != null) {
            mIManager.onImportStep();
        }
        cpt += refreshSentSms(mContext);
        // Registration happens only after both imports, so the rows written by the initial import
        // are already covered by the updated dates when the first notification arrives.
        if (mSmsObserver != null) {
            if (mCheckDeletedItemObserver != null) {
                mContext.getContentResolver().registerContentObserver(SmsTools.SMS_CONVERSATION_URI, true, mCheckDeletedItemObserver);
            }
            mContext.getContentResolver().registerContentObserver(SmsTools.SMS_URI, true, mSmsObserver);
            mSmsObserverRegistered = true;
        }
        
        // cpt counts only inserted rows, so a pass in which every message was filtered out or
        // nothing was new does not trigger updateUI.
        if (mSyncAfterImport && cpt > 0 && mIManager != null) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "import finished, launching sync if enabled");
            mIManager.updateUI();
        }        
    }

    /**
     * Passes the start date and direction straight to SmsTools and leaves both stored dates
     * unchanged. A start date of -1 would instead take the incremental path of the refresh
     * methods. This variant registers no observers.
     */
    public void open(long a_StartDate, boolean a_Older) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "open, a_StartDate " + a_StartDate + " a_Older " + a_Older);
        
        checkDeletedItems();
        
        int cpt = refreshInboxSms(mContext, a_StartDate, a_Older);
        if (mIManager != null) {
            mIManager.onImportStep();
        }
        cpt += refreshSentSms(mContext, a_StartDate, a_Older);
        if (mSyncAfterImport && cpt > 0 && mIManager != null) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "import finished, launching sync if enabled");
            mIManager.updateUI();
        }    
    }
    
    /**
     * A second call does nothing, because mSmsObserver is null after the first.
     */
    public void close() {
        if (mSmsObserver != null) {
            if (mSmsObserverRegistered) {
                mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
                if (mCheckDeletedItemObserver != null) {
                    mContext.getContentResolver().unregisterContentObserver(mCheckDeletedItemObserver);
                }
                mSmsObserverRegistered = false;
            }
            
            // A refresh still waiting is cancelled: the next open starts from the stored dates.
            mSmsObserver.mCancelEvent = true;
            mSmsObserver = null;
            mCheckDeletedItemObserver = null;
        }
    }
    
    /**
     * Writes through the preferences file named by the manager in multi-process mode; commit is
     * synchronous, which matters because ChangeObserver calls this on its own thread.
     */
    public void saveSettings() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "saveSettings");
        
        if (mIManager != null) {
            SharedPreferences settings = mContext.getSharedPreferences(mIManager.getPreferredName(), Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = settings.edit();
            saveSettings(edit);
            edit.commit();
        } else  {
            Log.e("PHONEBACKUP_SRV", TAG + "saveSettings getManageNewEvent NULL");
        }
    }
    
    public void saveSettings(SharedPreferences.Editor editor) {
        editor.putLong(SETTINGS_INBOX_LAST_REFRESH, mLastInboxRefreshDate);
        editor.putLong(SETTINGS_SENT_LAST_REFRESH,  mLastSentRefreshDate);
    }

    /**
     * -1 selects the incremental query from mLastSentRefreshDate and lets the stored date move.
     */
    private int refreshSentSms(Context a_Context) {
        return refreshSentSms(a_Context, -1, false);
    }
    
    private int refreshSentSms(Context a_Context, long a_StartDate, boolean a_Older) {
        int nRet = 0;
        // If the cursor returns no row, lastDate stays at the stored sent date, which then does not
        // move: a message still in the outbox keeps its date once it is sent.
        long lastDate = mLastSentRefreshDate;
        boolean notify = false;
        Cursor cursor;
        
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshSentSms");
        
        // Incremental mode queries from the stored date; otherwise the caller's date and direction
        // are used.
        if (a_StartDate == -1) {
            cursor = SmsTools.searchSentByDate(a_Context, mLastSentRefreshDate);
        } else {
            cursor = SmsTools.searchSentByDate(a_Context, a_StartDate, a_Older);
        }

        if (cursor != null) {
            if (mIManager != null) {
                // The count covers every row, including filtered ones, so it can be larger than
                // the number of onProgress(1) calls that follow.
                mIManager.onImportSent(cursor.getCount());
            }

            while (cursor.moveToNext()) {
                String msisdn = cursor.getString(2);
                // The date is read before the filter check, so a filtered message still advances
                // the stored date and is not returned again by the next incremental query.
                lastDate = cursor.getLong(3);
                
                if (filterItem(msisdn) == true) {
                    continue;
                }
                
                ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(msisdn);
                TEvent oEvent = new TEvent();
                oEvent.Type     = 101;
                oEvent.Read     = 0;
                oEvent.Status   = 2;
                oEvent.Priority = 3;
                oEvent.ContactId = contactHandle.ContactId;
                oEvent.RawContactId = contactHandle.RawContactId;
                oEvent.ContactLookupKey = contactHandle.LookupKey;
                oEvent.Msisdn = msisdn;	
                oEvent.Begin    = lastDate;
                oEvent.Data     = cursor.getString(6);
                oEvent.Modified = lastDate;
                oEvent.Created  = lastDate;
                oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, msisdn);
                oEvent.ExId     = cursor.getLong(0);

                // Only the last cursor row is inserted with notify set. With three rows, the first
                // two are inserted with false and the third with true; if the last row is filtered
                // out, no insert in this pass carries the flag.
                if (cursor.isLast()) {
                    notify = true;
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshSentSms set the notification");
                }
                
                oEvent.insertInDatabase(mContext, notify);
                nRet++;
                
                if (mIManager != null) {
                    mIManager.onProgress(1);
                    // Only numbers resolved to a contact (ContactId > 0) are counted as
                    // conversations.
                    if (contactHandle.ContactId > 0) {
                        mIManager.increaseNumberofConversation(contactHandle);
                    }
                }
            }
            cursor.close();
            
            // Only incremental passes persist progress, and only forward, so an older date
            // returned by the query cannot move the stored date back.
            if (a_StartDate == -1) {
	            // Update this date
	            if (lastDate > mLastSentRefreshDate) {
	                mLastSentRefreshDate = lastDate;
	            }
            }
        } else {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshSentSms cursor is null");
        }
        return nRet;
    }
    
    private int refreshInboxSms(Context a_Context) {
        return refreshInboxSms(a_Context, -1, false);
    }
    
    private int refreshInboxSms(Context a_Context, long a_StartDate, boolean a_Older) {
        int nRet = 0;
        // With no rows, lastDate stays at the stored inbox date, which then does not move.
        long lastDate = mLastInboxRefreshDate;
        boolean notify = false;
        Cursor cursor;
        
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshInboxSms");
        
        // Same selection as for sent messages: -1 means "from the stored inbox date".
        if (a_StartDate == -1) {
            cursor = SmsTools.searchInboxByDate(a_Context, mLastInboxRefreshDate);
        } else {
        	cursor = SmsTools.searchInboxByDate(a_Context, a_StartDate, a_Older);
        }

        if (cursor != null) {
            if (mIManager != null) {
                // As with sent messages, this count includes rows that the filter later skips.
                mIManager.onImportInbox(cursor.getCount());
            }
            
            while (cursor.moveToNext()) {
                String msisdn = cursor.getString(2);
                // Read before filtering for the same reason as for sent messages: filtered rows
                // still advance the stored date.
                lastDate = cursor.getLong(3);
                   
                if (filterItem(msisdn) == true) {
                    continue;
                }
                
                ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(msisdn);
                TEvent oEvent = new TEvent();
                oEvent.Type     = 101;
                int iRead       = cursor.getInt(4);
                oEvent.Read     = (iRead > 0)? 0 : 1;
                oEvent.Status   = 1;
                oEvent.Priority = 3;
                oEvent.ContactId = contactHandle.ContactId;
                oEvent.RawContactId = contactHandle.RawContactId;
                oEvent.ContactLookupKey = contactHandle.LookupKey;
                oEvent.Msisdn = msisdn;	
                oEvent.Begin    = lastDate;
                oEvent.Data     = cursor.getString(6);
                oEvent.Modified = lastDate;
                oEvent.Created  = lastDate;
                oEvent.sMergeId = TEvent.createMergeId(contactHandle.ContactId, msisdn);
                oEvent.ExId     = cursor.getLong(0);

                // One notifying insert per pass, on the final row, exactly as for sent messages.
                if (cursor.isLast()) {
                    notify = true;
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshInboxSms set the notification");
                }
                
                oEvent.insertInDatabase(mContext, notify);
                nRet++;
                
                if (mIManager != null) {
                    mIManager.onProgress(1);
                    if (contactHandle.ContactId > 0) {
                        mIManager.increaseNumberofConversation(contactHandle);
                    }
                }
            }
            cursor.close();
            
            // The stored inbox date moves only on incremental passes and never backwards.
            if (a_StartDate == -1) {
	            // Update this date
	            if (lastDate > mLastInboxRefreshDate) {
	                mLastInboxRefreshDate = lastDate;
	            }
            }
        } else {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshInboxSms cursor is null");
        }
        return nRet;
    }
    
    /**
     * Ignores any date that is not newer and persists a newer one at once; this only reaches
     * storage when a manager is set.
     */
    public void setLastSentRefreshDate(long a_RefreshDate) {
    	if (a_RefreshDate > mLastSentRefreshDate) {
    		mLastSentRefreshDate = a_RefreshDate;
    		saveSettings();
    	}
    }
    
    /**
     * Runs only when deletion checking was requested in the constructor; it removes events of the
     * same type value (101) that both imports insert.
     */
    protected void checkDeletedItems() {
        if (mCheckItemDeleted) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "checkDeletedItems");
            TEvent.removeEventDeleted(mContext, 101);
        }
    }
    
    /**
     * Returns true when the message should be skipped: its number is non-empty and appears exactly
     * in the originator filter list.
     */
    protected boolean filterItem(String a_Msisdn) {
        boolean Ret = false;
        if (!TextUtils.isEmpty(a_Msisdn)) {
            if (mArrayListOriginatorFilter != null && mArrayListOriginatorFilter.isEmpty() == false) {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "filterItem a_Msisdn" + a_Msisdn);
                if (mArrayListOriginatorFilter.contains(a_Msisdn)) {
                    Ret = true;
                    if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "filterItem TRUE");
                }
            }
        }
        return Ret;
    }
    
    /**
     * Reacts to conversation changes by starting one background thread that runs the purge at
     * once, without the timed wait that ChangeObserver uses. While that thread is running, further
     * notifications only update counters.
     */
    private class CheckDeletedItemObserver extends ContentObserver implements Runnable {
        private boolean  mCancelEvent;
        private boolean  mWaiting;
        private long     mLastEvent;
        private int      mCptEvent;
        
        public CheckDeletedItemObserver() {
            // A Handler created this way binds to the Looper of the constructing thread, so the
            // constructor must run on a thread that has one, and onChange is delivered there.
            super(new Handler());
        }
        
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + " CheckDeletedItemObserver onChange");
            launchWithDelay();
        }

        private void launchWithDelay() {
            mCancelEvent = false;
            // mWaiting stays true until run has finished, so overlapping notifications start no
            // second thread.
            if (mWaiting == true) {
                long now = System.currentTimeMillis();
                if (now - mLastEvent > REFRESH_DELAY_AFTER_NOTIFICATION / 2) {
                    mCptEvent++;
                    if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
                } else {
                    if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay, we wait for a sync");
                }
            } else {
                mLastEvent = System.currentTimeMillis();
                mCptEvent  = 1;
                mWaiting   = true;
                
                Thread oThread = new Thread(this, "CheckDeletedItemObserver SMS");
                oThread.setPriority(Thread.MIN_PRIORITY);
                oThread.start();
            }
        }
        
        @Override
        public void run() {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "CheckDeletedItemObserver.run, cptEvent");
            checkDeletedItems();
            
            mCancelEvent = false;
            mCptEvent    = 0;
            mLastEvent   = 0;
            mWaiting     = false;
        }
    }
    
    private class ChangeObserver extends ContentObserver implements Runnable {
        /**
         * Volatile because close sets it from another thread while the refresh thread is sleeping
         * and reading it.
         */
        private volatile boolean mCancelEvent;
        private boolean  mWaiting;
        private long     mLastEvent;
        private int      mCptEvent;
        
        public ChangeObserver() {
            super(new Handler());
        }
        
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "onChange");
            launchWithDelay();
        }

        /**
         * Example: the first notification at t=0 starts the thread with a count of 1. One at
         * t=1000 is inside the 2500 ms window and changes nothing. One at t=3000 raises the count
         * to 2, so the refresh runs after about 10 s. Because mLastEvent keeps its first value,
         * every later notification past 2500 ms adds another step.
         */
        private void launchWithDelay() {
            mCancelEvent = false;
            if (mWaiting == true) {
                long now = System.currentTimeMillis();
                if (now - mLastEvent > REFRESH_DELAY_AFTER_NOTIFICATION / 2) {
                    mCptEvent++;
                    if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay, add a delay");
                } else {
                    if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay, we wait for a sync");
                }
            } else {
                mLastEvent = System.currentTimeMillis();
                mCptEvent  = 1;
                mWaiting   = true;
                
                Thread oThread = new Thread(this, "refresh SMS");
                oThread.setPriority(Thread.MIN_PRIORITY);
                oThread.start();
            }
        }
        
        @Override
        public void run() {
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
            // Each step sleeps 5 s and then decrements the count. An interrupted sleep is only
            // logged, and that step still counts.
            while (mCancelEvent == false && mCptEvent > 0) {
                try {
                    Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
                } catch (Exception ex) {
                    Log.e("PHONEBACKUP_SRV", TAG + "launchWithDelay.run, exception = " + ex);
                }
                --mCptEvent;
                if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
            }
            // A cancelled wait returns without purging, importing or saving.
            if (mCancelEvent) {
                return;
            }
            
            // The same sequence as open(SharedPreferences), but this thread runs it without
            // calling onImportStep.
            checkDeletedItems();
            int cpt = refreshInboxSms(mContext);
            cpt += refreshSentSms(mContext);
            // Persists both updated dates after the refreshes, through the manager's preference
            // file.
            saveSettings();
            
            // Resetting the state lets the next notification start a new thread.
            mCancelEvent = false;
            mCptEvent    = 0;
            mLastEvent   = 0;
            mWaiting     = false;
            
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "refresh events, count = " + cpt);

            // The UI is refreshed only when this pass inserted at least one row.
            if (cpt > 0 && mIManager != null) {
                mIManager.updateUI();
            }
        }
    }
}
