/*
 * Shows the saved contact accounts split into synced and not-synced lists. The launching intent's
 * action decides the mode: with the VIEW_SYNC_DB action, the screen shows only an OK button and
 * broadcasts a request to hide account-check notifications; with any other action, it clears
 * firstLaunch and blocks Back. Each onResume registers a ContentObserver on
 * SyncAccount.CONTENT_URI and starts a LoadContactAccountTask, and every change cancels and
 * restarts that task. onPause unregisters the observer and cancels the task. The task builds both
 * lists in the background, and onPostExecute writes them into the views unless the task was
 * cancelled.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.account.SyncAccount;
import com.dalvato.service.sync.account.SyncAccountTool;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.util.List;

/**
 * This class is used to display the Accounts status
 */
public class SyncAccountStatusWizard extends Activity {
    private final static String TAG = SyncAccountStatusWizard.class.getSimpleName() + " - ";

    //flag to check if its inside the flow (phonebackup options menu or by factory)
    private boolean mInsideFactory = true;

    private static final int REQUEST_CODE_AUTOSYNC_OFF = 1;

    private TextView mSyncedAccountsTV;
    private TextView mSyncedAccountsTitleTV;
    private TextView mNotSyncedAccountsTitleTV;
    private TextView mNotSyncedAccountsTV;

    private LoadContactAccountTask mTask;
    private Context mContext;
    private ContentObserver mContentObserver;
    private boolean mProcessCompleted=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onCreate");
        }
        if (AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + "onCreate - " + getIntent().getAction()); }
        String action = getIntent().getAction();
        // True for a missing or empty action and for any other action; only VIEW_SYNC_DB, compared
        // ignoring case, gives false.
        mInsideFactory = TextUtils.isEmpty(action) || !action
                .equalsIgnoreCase("com.dalvato.service.sync.account.CheckAccountManager.VIEW_SYNC_DB");//if not from wizard, flow starts from options menu

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.db_status_activity);

        //setup UI
        mContext = this;

        mSyncedAccountsTV = (TextView) findViewById(R.id.status_synced_dbs);
        mSyncedAccountsTitleTV = (TextView) findViewById(R.id.status_synced_dbs_title);
        mNotSyncedAccountsTitleTV = (TextView) findViewById(R.id.status_not_synced_dbs_title);
        mNotSyncedAccountsTV = (TextView) findViewById(R.id.status_not_synced_dbs);

        Button syncLaterButton = (Button) findViewById(R.id.db_status_sync_later);
        Button syncNowButton = (Button) findViewById(R.id.db_status_sync_now);
        Button syncOkButton = (Button) findViewById(R.id.db_status_sync_ok);

        //and mark that the app has been started for the first time
        if (mInsideFactory) {
            // Inside the first-run flow, reaching this screen clears the firstLaunch flag.
            PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "firstLaunch", false);
        } else {
            // Outside the flow, the account-check notifications are hidden and the later/now
            // buttons are replaced by the single OK button.
            sendBroadcast(new Intent("com.dalvato.service.sync.account.CheckAccountManager.hideaccountchecknotifs"));//to hide the accounts check notifs
            syncLaterButton.setVisibility(View.GONE);
            syncNowButton.setVisibility(View.GONE);
            syncOkButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + "onResume"); }

        // The Handler is created on the main thread, so onChange runs on the same thread that
        // replaces and cancels mTask in onResume and onPause.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                if (AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + "onChange"); }
                // An AsyncTask runs only once, so a change cancels the running task and starts a
                // new one; the cancelled task's results are skipped by the isCancelled check.
                mTask.cancel(true);
                mTask = new LoadContactAccountTask(mContext, getApplication());
                mTask.execute();
            }
        };
        mTask = new LoadContactAccountTask(mContext, getApplication());
        // With notifyForDescendants false, only changes reported for this exact URI trigger a
        // reload.
        mContext.getContentResolver().registerContentObserver(SyncAccount.CONTENT_URI, false, mContentObserver);
        mTask.execute();
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onPause");
        }
        // Stops refreshes while paused; onResume registers a new observer and reloads, so every
        // return to the screen shows fresh data.
        if(mContentObserver!=null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
        }
        if(mTask!=null){
            mTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Closes the screen without setting a result.
     */
    public void onClickOkButton(View v) {
        finish();
    }

    /**
     * Back is consumed only inside the flow; for every other key, or outside the flow, the default
     * handling decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //avoid the back button if we are inside the factory process
        return (keyCode == KeyEvent.KEYCODE_BACK && mInsideFactory) || super.onKeyDown(keyCode, event);
    }

    //inner class
    class LoadContactAccountTask extends AsyncTask<Void, Void, Void> {
        /**
         * Only the context is kept; the two builders are filled in the background and read in
         * onPostExecute.
         */
        private Context mContext;
        private List<ContactAccount> mContactAccounts;
        private StringBuilder sbSynced, sbNotSynced;

        public LoadContactAccountTask(Context aContext, Application aApplication) {
            mContext = aContext;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + "doInBackground"); }
            // sb is pointed at one of the two builders for each account; its initial value is
            // never shown.
            StringBuilder sb = new StringBuilder();

            mContactAccounts = SyncAccountTool.getSavedAccount(mContext);
            sbSynced = new StringBuilder();
            sbNotSynced = new StringBuilder();
            for (ContactAccount acc : mContactAccounts) {
                // Hidden accounts are skipped entirely; excluded accounts go to the not-synced
                // list, and all others go to the synced list.
                if (!acc.hidden) {
                    if (acc.excluded) {
                        if (AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + "if part----acc.excluded---" + sb);}
                        if (AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + "if part---acc.excluded---" + "" + "sbNotSynced" + sbNotSynced);}
                        sb = sbNotSynced;
                    } else {
                        if (AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + " else part----acc.excluded---" + sb); }
                        if (AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + " else part--acc.excluded-" + "sbSynced-" + sbSynced); }
                        sb = sbSynced;
                    }

                    // get the account type names to support the string resources (multi-language support)
                    int resId =
                            mContext.getResources().getIdentifier(acc.displayLabel.toString(), "string", mContext.getPackageName());
                    // The label is used as a string resource name; when a resource is found (id
                    // above 0), the label on the account object is replaced with the localized
                    // text.
                    if (resId > 0) {
                        acc.displayLabel = mContext.getResources().getString(resId);
                    }

                    // Each entry ends with "\n-", so for example two synced entries build "A\n-B:
                    // x\n-".
                    sb.append(acc.displayLabel);
                    if (acc.isNameVisible()) {
                        sb = sb.append(": ").append(acc.name);
                    }
                    sb.append("\n-");

                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onPostExecute");
            }
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onPostExecute synced : " + sbSynced);
            }
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onPostExecute not synced : " + sbNotSynced);
            }

            // Once cancelled, the views keep their previous content.
            boolean cancelled = isCancelled();
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "onPostExecute cancelled : " + cancelled);
            }
            if (!cancelled) {
                mSyncedAccountsTitleTV.setText(R.string.status_synced_db_title);
                mSyncedAccountsTitleTV.setVisibility(View.VISIBLE);

                mSyncedAccountsTV.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(sbSynced)) {
                    if (sbSynced != null){
                        // Removes only a trailing dash. For example, "A\n-B: x\n-" becomes "A\n-B:
                        // x\n", and the added prefix then gives "-A\n-B: x\n".
                        int pos = sbSynced.lastIndexOf("-");
                        if (pos == sbSynced.length() - 1) {
                            sbSynced.deleteCharAt(sbSynced.length() - 1); // remove the last "-"
                        }
                    }
                    mSyncedAccountsTV.setText("-" + sbSynced);
                } else {
                    mSyncedAccountsTitleTV.setVisibility(View.GONE);
                    mSyncedAccountsTV.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(sbNotSynced)) {
                    // A non-empty not-synced list always ends with "-", because every entry ends
                    // with "\n-", so the last character is removed without checking.
                    sbNotSynced.deleteCharAt(sbNotSynced.length() - 1); // remove the last "-"
                    mNotSyncedAccountsTV.setText("-" + sbNotSynced);
                    mNotSyncedAccountsTitleTV.setVisibility(View.VISIBLE);
                    mNotSyncedAccountsTV.setVisibility(View.VISIBLE);
                } else {
                    mNotSyncedAccountsTitleTV.setVisibility(View.GONE);
                    mNotSyncedAccountsTV.setVisibility(View.GONE);
                }

               // When both groups are empty, the synced title shows the no-account message instead.
               if (TextUtils.isEmpty(sbSynced) && TextUtils.isEmpty(sbNotSynced)) {
                    mSyncedAccountsTitleTV.setText(R.string.status_no_contact_account);
                    mSyncedAccountsTitleTV.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onSwipe(int direction) {
    }
}
