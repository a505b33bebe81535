package com.dalvato.service.sync.account;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.orange.phonebackup.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Check Account Manager is used an Account Manager for the application. The
 * Account Manager will check if new Accounts are present or any Account is
 * deleted from system account after which decision can be made to show the
 * notification to the user according to the type, name and display name of the
 * account. On Initialization it reads the contact account configuration and
 * the Excluded Accounts XML, thru which, together with the saved accounts, a
 * decision can be taken to show or not to show the notification according to
 * the account information provided to it by the system account manager
 */
public class CheckAccountManager extends BAbstractServiceComponent
{

	/**
	 * Tag for logging
	 */
	private static final String TAG = CheckAccountManager.class.getSimpleName() + " - ";

	/**
	 * Show the Contact's Database Screen
	 */
	public static final String ACTION_VIEW_SYNC_DB = "com.dalvato.service.sync.account.CheckAccountManager.VIEW_SYNC_DB";

    /**
     * Check the current accounts with the stored accounts and act accordingly.
     */
    public static final String ACTION_CHECK_SYNC_DBS = "com.dalvato.service.sync.account.CheckAccountManager..checksyncdbs";

    /**
     * Hide account change notification in the notification bar
     */
    public static final String ACTION_HIDE_NOTIFS = "com.dalvato.service.sync.account.CheckAccountManager.hideaccountchecknotifs";

    /** Notify account changes information */
    public static final String PARAM_NOTIFY_CHANGES = "notifychanges";

    /** Broadcast action sent when a sync starts */
    private static final String ACTION_SYNC_STARTED = "com.dalvato.sync.client.phonebackup.syncstarted";

	/**
	 * The Application Context
	 */
	private Context mContext;
	private Intent mShowDbIntent;
	private boolean mShowNotification;
	private NotificationManager mNotifManager;
    private ContactAccountParserConfig mContactAccountConfig;
    private ContactAccountParserConfig mExcludedContactAccountConfig;
    private boolean mBRRegistered;
    private BroadcastReceiver mReceiver;

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.BAbstractServiceComponent#onCreate(com.
	 * dalvato.service.IServiceManager,
	 * com.dalvato.service.ServiceParserConfig.TServiceParameters,
	 * java.util.Map)
	 */
	@Override
	public void onCreate(IServiceManager manager, ServiceParserConfig.TServiceParameters config, Map shareObjects) {
		super.onCreate(manager, config, shareObjects);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "onCreate");
		}
		mShowNotification = true;

		mContext = (Context) manager.getContext();
		mShowDbIntent = AppConfig.getSyncAccountIntent(mContext);

		mContactAccountConfig = new ContactAccountParserConfig();
		mContactAccountConfig.loadAndParse(mContext);
		mExcludedContactAccountConfig = new ContactAccountParserConfig();
		mExcludedContactAccountConfig.loadAndParse(mContext, R.xml.excluded_account);


		mNotifManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalvato.service.BAbstractServiceComponent#onStart(java.lang
	 * .Object)
	 */
	@Override
	public void onStart(Object param) {
		super.onStart(param);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "onStart");
		}
		boolean firstuse = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
		        "firstLaunch", true);
        boolean isFirstSync = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
                "firstsync", false);
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",TAG + "onStart first sync :"+ isFirstSync);
		if (firstuse || !isFirstSync) {
		 	if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV","" + TAG + "onStart first use check accounts");
            checkAccounts(false);
		}

		registerBroadcastReceiver();
	}

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.BAbstractServiceComponent#onUpgrade(int, int)
     */
    public void onUpgrade(int previousAppVersion, int newAppVersion) {
    }

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.BAbstractServiceComponent#onDestroy()
	 */
	@Override
    public void onDestroy() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onDestroy");
        unregisterBroadcastReceiver();
    }

	/*
	 * (non-Javadoc)
	 * @see
	 * com.dalvato.service.BAbstractServiceComponent#getDatabaseComponents
	 * ()
	 */
	@Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getDatabaseComponents");
		List<IDatabaseComponent> list = new ArrayList<IDatabaseComponent>(1);
		list.add(new SyncAccountProvider());
		return list;
	}

    private void registerBroadcastReceiver() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "registerBroadcastReceiver");
        if (!mBRRegistered) {
            mBRRegistered = true;
            mReceiver = new CheckDBBroadcastReceiver();

            IntentFilter filter = new IntentFilter(ACTION_SYNC_STARTED);
            filter.addAction(ACTION_CHECK_SYNC_DBS);
            filter.addAction(ACTION_HIDE_NOTIFS);
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "unregisterBroadcastReceiver");
        if (mBRRegistered) {
            mBRRegistered = false;
            mContext.unregisterReceiver(mReceiver);
        }
    }

	/**
	 * Method to Check all the account in the sytem and compare it with the
	 * saved account in the application.
	 *
	 * @param needNotification
	 *            boolean to inform is used to show a notification according to
	 *            the changed done in the system settings.
	 */
    private synchronized void checkAccounts(boolean needNotification) {
        List<ContactAccount> deviceAccounts = ContactAccountFactory.queryContactAccounts(
        		mContext, mContactAccountConfig);

        if (deviceAccounts != null) {
        	if (AppConfig.DEBUG) {
    			Log.d("PHONEBACKUP_SRV", TAG + "deviceAccounts are present ");
    		}
        	
            List<ContactAccount> savedAccounts = SyncAccountTool.getSavedAccount(mContext);
            int foundInSaved = 0;

            for (ContactAccount ca : deviceAccounts) {
            	if (AppConfig.DEBUG) {
        			Log.d("PHONEBACKUP_SRV", TAG + "Current Account Details are name :" + 
        					ca.name + "Type :" + ca.type +
        					"Display Label :" + ca.displayLabel + "Read Only :" + ca.readOnly +
        					"Excluded :" + ca.excluded);
        		}
            	
                if (savedAccounts.contains(ca)) {
                    ++foundInSaved;
                    if (AppConfig.DEBUG) {
            			Log.d("PHONEBACKUP_SRV", TAG + "deviceAccount present and found in saved account as well " + foundInSaved);
            		}
                } else {
                    if (AppConfig.DEBUG) {
            			Log.d("PHONEBACKUP_SRV", TAG + "deviceAccount present and not found in saved account, new account added");
            		}
                    newAccount(ca, needNotification);
                }
            }

            if (foundInSaved < savedAccounts.size()) {
                // some accounts are missing
            	if (AppConfig.DEBUG) {
        			Log.d("PHONEBACKUP_SRV", TAG + "deviceAccount are less than saved accounts, account deleted");
        		}
                for (ContactAccount ca : savedAccounts) {
                    if (!deviceAccounts.contains(ca)) {
                    	 if (AppConfig.DEBUG) {
                 			Log.d("PHONEBACKUP_SRV", TAG + "deviceAccount are less than saved accounts, account missing :" + ca.name);
                 		}
                        missingAccount(ca, needNotification);
                    }
                }
            }

        }
    }


	/**
	 * check the new account with the saved accounts
	 *
	 * @param account
	 *            Account for which the check will be performed
	 * @param needNotification
	 *            Notification to be shown to the user
	 */
	private void newAccount(ContactAccount account, boolean needNotification) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "newAccount added notify :" + needNotification);
		}
		ContactAccount accountExcluded = account;
		accountExcluded.excluded = account.readOnly;

		for (ContactAccount ca : mExcludedContactAccountConfig.getContactAccountComponents()) {
			if (ca.type.equals(account.type)) {
				if (TextUtils.isEmpty(ca.name) || ca.name.equals(account.name)) {
					accountExcluded.excluded = true;
					accountExcluded.hidden = ca.hidden;
					if (AppConfig.DEBUG) {
		    			Log.d("PHONEBACKUP_SRV", TAG + "account type and name is equal " +
		    					"Account Name :" + ca.name +
		    					"Account Type : " + ca.type + "break");
		    		}
					break;
				}
			}
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "account added " +
					"Account Excluded :" + accountExcluded.excluded +
					"Notify :" + needNotification +
					"Resource Id :" + R.string.notification_account_db_change_add);
		}

		if (needNotification && !accountExcluded.excluded) {
			if (AppConfig.DEBUG) {
    			Log.d("PHONEBACKUP_SRV", TAG + "account added call notification to inform user notify:" + needNotification);
    		}
			final String name = mContext.getString(R.string.app_name);
			final String contactAccount = mContext.getString(
					R.string.notification_account_db_change_add, name,
					account.displayLabel != null ? account.displayLabel : account.type, name);
			showNotif(contactAccount);
		}

		SyncAccountTool.saveAccount(mContext, accountExcluded);
	}

	/**
	 * Method to Check account which is missing in system account into
	 *
	 * @param account
	 *            Account for which the check will be performed
	 * @param needNotification
	 *            Notification to be shown to the user
	 */
	private void missingAccount(ContactAccount account, boolean needNotification) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "missingAccount found notify :" + needNotification);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "account missing details " +
					"Account Excluded :" + account.excluded +
					"Notify :" + needNotification +
					"Resource Id :" + R.string.notification_account_db_change_del);
		}

		if (needNotification && !account.excluded) {
			if (AppConfig.DEBUG) {
    			Log.d("PHONEBACKUP_SRV", TAG + "missingAccount found inform user about chance in sync account :" + needNotification);
    		}
			final String accountName = mContext.getString(R.string.app_name);
			final String msg = mContext.getString(
					R.string.notification_account_db_change_del, accountName,
					account.displayLabel != null ? account.displayLabel : account.type, accountName);
			showNotif(msg);
		}
		SyncAccountTool.deleteAccount(mContext, account);
	}

	/**
	 * Method to perform display of the notification according to the chance in
	 * the system accounts to the user
	 *
	 * @param msg
	 *            Message to be shown to the user
	 */
	private void showNotif(String msg) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "showNotif");
		}
		mShowNotification = AppConfig.SHOW_NOTIFICATION;

		if (mShowNotification) {
			Notification notif = new Notification(R.drawable.icon_status_bar_warning, msg, 0L);

			if (mShowDbIntent != null) {
				mShowDbIntent.setAction(ACTION_VIEW_SYNC_DB);
			}

			notif.setLatestEventInfo(mContext,
					mContext.getText(R.string.notification_first_source_sync_title), msg,
					PendingIntent.getActivity(mContext, 0, mShowDbIntent, 0));

			mNotifManager.notify(R.string.notification_account_db_change_add, notif);
		}
	}

    /**
	 * Method which will be used to perform after sync action by hiding the sync
	 * account notifications and calling the check account method
	 */
    private class CheckDBBroadcastReceiver extends BroadcastReceiver {

    	public void onReceive(Context context,Intent intent){
            if (AppConfig.DEBUG) {
            	Log.d("PHONEBACKUP_SRV", TAG + "onReceive : " + intent.getAction());
            }
            final Intent broadcast = intent;
            new Thread() {
            	@Override
                public void run() {
            		if (ACTION_CHECK_SYNC_DBS.equalsIgnoreCase(broadcast.getAction())) {
            			if (AppConfig.DEBUG) { Log.d("PHONEBACKUP",TAG + "ACTION_CHECK_SYNC_DBS---" + broadcast.getAction()); }
            			checkAccounts(broadcast.getBooleanExtra(PARAM_NOTIFY_CHANGES, true));
            		} else if (ACTION_SYNC_STARTED.equalsIgnoreCase(broadcast.getAction())) {
            			if (AppConfig.DEBUG) { Log.d("PHONEBACKUP",TAG + "ACTION_SYNC_STARTED---" + broadcast.getAction()); }
            			checkAccounts(true);
            		} else if(ACTION_HIDE_NOTIFS.equalsIgnoreCase(broadcast.getAction())) {
            			if (AppConfig.DEBUG) { Log.d("PHONEBACKUP",TAG + "ACTION_HIDE_NOTIFS---" + broadcast.getAction()); }
            			hideNotifs();
            		}
            	}
            }.start();
    	}
    }

    private void hideNotifs() {
        mNotifManager.cancel(R.string.notification_account_db_change_add);
    }

}
