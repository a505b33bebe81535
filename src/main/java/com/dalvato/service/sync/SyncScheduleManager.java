package com.dalvato.service.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

/**
 * Schedules the automatic backup sync through a repeating wakeup alarm, and handles the sync
 * started, terminated and cannot-start broadcasts. Modes 1 to 4 are off, daily, weekly and
 * monthly. Mode 5 sets no alarm of its own; it uses mScheduleModeAtChanges where a period is
 * needed.
 */
public class SyncScheduleManager extends BScheduleManager
{
    /***************************************************************
     * 																Constants
     ***************************************************************/
    private static final String TAG = "SyncScheduleManager - ";

    // Actions
    /** Intent action sent by the schedule alarm. */
    public static final String ACTION_REMINDER_ALARM = "com.dalvato.SyncScheduleManager.phonebackup.reminderalarm";
    /** Intent action used to set the auto synchronization schedule. */
    public static final String ACTION_SET_SCHEDULE = "com.dalvato.SyncScheduleManager.phonebackup.setschedule";
    /** Intent action used to turn on or off the auto synchronization schedule. */
    public static final String ACTION_SET_ONOFF_SCHEDULE = "com.dalvato.SyncScheduleManager.phonebackup.setonoffschedule";
    /** Intent action used to reset the auto synchronization schedule settings to their default values picked from the configuration file. */
    public static final String ACTION_RESET_SETTINGS = "com.dalvato.SyncScheduleManager.phonebackup.resetsettings";
    /** Intent action used to show the notification for synchronization schedule. */
    public static final String ACTION_SHOW_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.shownotification";
    /** Intent action used to hide the auth needed notification for synchronization. */
    public static final String ACTION_HIDE_AUTHNEEDED_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.hideauthneedednotification";
    /** Intent action used to show the auth needed notification for synchronization. */
    public static final String ACTION_SHOW_AUTHNEEDED_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.showauthneedednotification";
    /** Intent action used to hide the notification displayed when the automatic sync cannot be started. */
    public static final String ACTION_HIDE_CANNOTSYNCSCHEDULE_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification";
    /** Intent action used to show the notification displayed when the automatic sync cannot be started. */
    public static final String ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION = "com.dalvato.SyncScheduleManager.phonebackup.showcannotsyncschedulenotification";
    
    /** Auto synchronization mode : off. */
    public static final int SCHEDULE_MODE_AT_CHANGES_OFF = 1;
    /** Auto synchronization mode : daily. */
    public static final int SCHEDULE_MODE_AT_CHANGES_DAILY = 2;
    /** Auto synchronization mode : weekly. */
    public static final int SCHEDULE_MODE_AT_CHANGES_WEEKLY = 3;
    /** Auto synchronization mode : monthly. */
    public static final int SCHEDULE_MODE_AT_CHANGES_MONTHLY = 4;
    
    /** One day, in days. */
    private static final int ONE_DAY = 1;
    /** Number of days in a week. */
    private static final int DAYS_IN_WEEK = 7;
    /** Number of days in a month. */
    private static final int DAYS_IN_MONTH = 30;
    /** Minimum delay in milliseconds since boot, and minimum delay before a kept schedule. */
    private static final int BOOT_MIN_DELAY = 1000*60*1;
    /** Delay in milliseconds before the alarm when the previous schedule has passed. */
    private static final int BOOT_NEXT_ALARM_DELAY = 1000*60*5;
    
    /*Predefined configuration parameters*/
    /** Schedule of Auto synchronization (default value) */
    private static int DEFAULT_AUTOSYNC_MODE = 1;
    /** Day number of autmotic synchronization (default value) */
    private static int DEFAULT_AUTOSYNC_DAY_OF_MONTH = 0;
    /** Day number of autmotic synchronization (default value) */
    private static int DEFAULT_AUTOSYNC_DAY_OF_WEEK = 2;

    /** Number of day in a month in a comon year*/
    public static final int[] NUMBER_OF_DAYS = {31,28,31,30,31,30,31,31,30,31,30,31};
    
    /***************************************************************
     * 																Properties
     ***************************************************************/
    /**Current schedule preference*/
    private int mScheduleMode;
    
    /**schedule mode when at change*/
    public int mScheduleModeAtChanges = SCHEDULE_MODE_AT_CHANGES_OFF;
    
    /** Sync share object. */
    private SyncManager.SyncShareObject mSyncManager;
    
    /** phonestate share object. */
    private PhoneStateManager.PhoneStateShareObject mPhoneStateManager;
    
    
    
    /***************************************************************
     * 																Methods
     ***************************************************************/
    /**
     * Gets the alarm broadcast action.
     * 
     * @return The alarm broadcast action.
     */
    @Override
    public String getActionReminderAlarm() {
        return ACTION_REMINDER_ALARM;
    }

    /**
     * Gets the set schedule broadcast action.
     * 
     * @return The set schedule broadcast action.
     */
    @Override
    public String getActionSetSchedule() {
        return ACTION_SET_SCHEDULE;
    }

    /**
     * Gets the SyncManager terminated broadcast action.
     * 
     * @return The SyncManager terminated broadcast action.
     */
    @Override
    public String getActionTerminated() {
        return "com.dalvato.sync.client.phonebackup.syncterminated";
    }
    
    /**
     * Gets the SyncManager started broadcast action.
     * 
     * @return The SyncManager started broadcast action.
     */
    @Override
    public String getActionStarted() {
        return "com.dalvato.sync.client.phonebackup.syncstarted";
    }

    /**
     * Gets the SyncManager cannot sync broadcast action.
     * 
     * @return The SyncManager cannot sync broadcast action.
     */
    @Override
    public String getActionCannotStart() {
        return "com.dalvato.sync.client.phonebackup.synccannotstart";
    }

    /**
     * Gets the set on off schedule broadcast action.
     * 
     * @return The set on off schedule broadcast action.
     */
    @Override
    public String getActionSetOnOffSchedule() {
        return ACTION_SET_ONOFF_SCHEDULE;
    }

    /**
     * Gets the reset settings broadcast action.
     * 
     * @return The reset settings broadcast action.
     */
    @Override
    public String getActionResetSettings() {
        return ACTION_RESET_SETTINGS;
    }

    /**
     * Handles the last synchronization error.
     * 
     * @param a_Intent The synchronization terminated action received.
     */
    @Override
    public void manageActionTerminated(final Intent a_Intent) {
        // A missing return code reads as -1 and shows nothing.
        int l_RetCode = a_Intent.getIntExtra("syncretcode", -1);
        // Authentication needed
        if (l_RetCode == 8232) {

			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "manageActionTerminated - show auth needed notification");
			mContext.sendBroadcast (new Intent(ACTION_SHOW_AUTHNEEDED_NOTIFICATION));
        }
    }
    
    /**
     * Handles the synchronization starting.
     * 
     * @param a_Intent The synchronization started action received.
     */
    @Override
    public void manageActionStarted(final Intent a_Intent) {
        // A new sync start hides any auth-needed notification left by an earlier sync.
        mContext.sendBroadcast(new Intent(ACTION_HIDE_AUTHNEEDED_NOTIFICATION));
    }
    
    /**
     * Handles the synchronization cannot start error.
     * 
     * @param a_Intent The synchronization cannot sync action received.
     */
    @Override
    public void manageActionCannotStart(final Intent a_Intent) {
    }

    /**
     * Sets a new synchronization schedule.
     * 
     * @param a_Context The context to use.
     * @param a_FirstTime <code>true</code> if the schedule to compute must only start once.
     */
    public static void resetSchedule(final Context a_Context, final boolean a_FirstTime) {
    	// The schedule change is made by whichever receiver handles this broadcast, not during
    	// this call.
    	a_Context.sendBroadcast(new Intent(ACTION_SET_SCHEDULE).putExtra("firstTime", a_FirstTime));
    }

    /**
     * Resets the schedule settings.
     * 
     * @param a_Context The context to use.
     */
    public static void resetSettings(final Context a_Context) {
    	a_Context.sendBroadcast(new Intent(ACTION_RESET_SETTINGS));
    }

    /**
     * Enables or disables the schedule.
     * 
     * @param a_Context The context to use.
     * @param a_Enabled The new schedule enable state.
     */
    public static void setScheduleOnOff(final Context a_Context, final boolean a_Enabled) {
    	a_Context.sendBroadcast(new Intent(ACTION_SET_ONOFF_SCHEDULE).putExtra("onoff", a_Enabled));
    }

    
    
    
	/**
	 * Configured defaults are parsed before the first-use reset, because resetSettings writes
	 * them. Integer.parseInt throws on a non-numeric value. These statics are shared with
	 * getSyncMode and only reflect the configuration after this method has run.
	 */
	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects) {
		super.onCreate(serviceManager, a_Parameters, a_ShareObjects);
		
		// Get the default sync modes from the configuration properties
		String sDefaultAutoSyncMode = a_Parameters.get("DefaultAutoSyncMode");
		if (!(TextUtils.isEmpty(sDefaultAutoSyncMode))){
			DEFAULT_AUTOSYNC_MODE = Integer.parseInt(sDefaultAutoSyncMode);
		}
		String sDefaultAutoSyncDayOfMonth = a_Parameters.get("DefaultAutoSyncDayOfMonth");
		if (!(TextUtils.isEmpty(sDefaultAutoSyncDayOfMonth))){
			DEFAULT_AUTOSYNC_DAY_OF_MONTH = Integer.parseInt(sDefaultAutoSyncDayOfMonth);
		}
		String sDefaultAutoSyncDayOfWeek = a_Parameters.get("DefaultAutoSyncDayOfWeek");
		if (!(TextUtils.isEmpty(sDefaultAutoSyncDayOfWeek))){
			DEFAULT_AUTOSYNC_DAY_OF_WEEK = Integer.parseInt(sDefaultAutoSyncDayOfWeek);
		}
		boolean firstuse = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
		if(firstuse) {
			resetSettings();
		}
		
		String sDefaultAutoSyncAtChanges = a_Parameters.get("ScheduleAtAnyChanges");
		if (!(TextUtils.isEmpty(sDefaultAutoSyncAtChanges))){
			mScheduleModeAtChanges = Integer.parseInt(sDefaultAutoSyncAtChanges);
		}
		
		//get SyncMamager objects
        mSyncManager = (SyncManager.SyncShareObject)a_ShareObjects.get("SyncShareObject");

        //get PhoneState objects
    	mPhoneStateManager = (PhoneStateManager.PhoneStateShareObject)a_ShareObjects.get("PhoneStateShareObject");
        
    	//Init autosync preferences
        int newAutoSyncDayOfMonth = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", 0);
        // A zero new key means the preferences have not been migrated yet. The old day is kept,
        // except when the configured default is 0 and the old value is still its own default of 1;
        // then today's day is used.
        if (newAutoSyncDayOfMonth == 0){
        	// on migre les préférences vers les nouvelles
            int oldAutoSyncDayOfMonth = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "autosyncdayofmonth", 1);
	        int autoSynyDayOfMonth = DEFAULT_AUTOSYNC_DAY_OF_MONTH!=0 || oldAutoSyncDayOfMonth!=1 ? oldAutoSyncDayOfMonth : DateTools.getCurrentDayOfMonth(); 
	        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", autoSynyDayOfMonth);
        }
        
        int newAutoSyncDayOfWeek = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", 0);
        if (newAutoSyncDayOfWeek == 0){
        	// on migre les préférences vers les nouvelles
	        int oldAutoSyncDayOfWeek = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "autosyncdayofweek", 2);
	        // This is the same migration rule as for the day of month, with 2 as the old default.
	        int autoSynyDayOfWeek = DEFAULT_AUTOSYNC_DAY_OF_WEEK!=0 || oldAutoSyncDayOfWeek!=2 ? oldAutoSyncDayOfWeek : DateTools.getCurrentDayOfWeek(); 
	        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", autoSynyDayOfWeek);
        }

        // Get the initial alarm time from the preferences.
        mReminderHour = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "schedulehour", -1);
        mReminderMinute = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "scheduleminute", -1);
        
        // If no reminder time exists, let's reset it now.
        if ((mReminderHour == -1) || (mReminderMinute == -1)) {
            // Get the min and max schedule hour values from the configuration properties.
            String sMinhour = a_Parameters.get("ScheduleMinHour");
            String sMaxhour = a_Parameters.get("ScheduleMaxHour");
            
            // Compute randomly the reminer hour
            if ((sMinhour != null) && (sMaxhour != null)) {
            	int iMinhour = Integer.parseInt(sMinhour);
            	int iMaxhour = Integer.parseInt(sMaxhour);
            	// The hour is drawn uniformly in [min, max], both inclusive. Example: min 1 and
            	// max 4 gives nextInt(4) + 1, which is 1 to 4. max must not be below min, or
            	// nextInt throws. Without both bounds no hour is drawn.
            	mReminderHour = new Random().nextInt(iMaxhour-iMinhour+1) + iMinhour;
            }
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "schedulehour", mReminderHour);

            // Compute randomly the reminer minute
            mReminderMinute = new Random().nextInt(59);
            // nextInt(59) yields a minute from 0 to 58.
            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "scheduleminute", mReminderMinute);
        }
        
        // Get the synchronization schedule mode preference
        mScheduleMode = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", DEFAULT_AUTOSYNC_MODE);
       
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "onCreate "+ "mScheduleMode "+ mScheduleMode+ " mReminderHour "+ mReminderHour+ " mReminderMinute " + mReminderMinute);
        }
	}

	@Override
	public void onStart(Object a_Params) {
		// The full filter is filled here; open() registered only mIntentFilter. manageAction swaps
		// in the full filter when a sync is launched.
		super.onStart((Bundle)a_Params);
		
		// Listen by default to the channels interested in Synchronization schedule
		mIntentFilterFull.addAction("com.dalvato.sync.client.phonebackup.synccannotstart");
		mIntentFilterFull.addAction("com.dalvato.sync.client.phonebackup.syncstarted");
		mIntentFilterFull.addAction(ACTION_REMINDER_ALARM);
		mIntentFilterFull.addAction(ACTION_SET_SCHEDULE);
		mIntentFilterFull.addAction(ACTION_SET_ONOFF_SCHEDULE);
		mIntentFilterFull.addAction(ACTION_RESET_SETTINGS);
		
		// Set schedule
        scheduleNextAction(false, false);
	}

	@Override
	public Object onBind(Object intent) {
		return null;
	}

	/**
	 * a_Wifi holds the result of syncWhileRoaming, which is passed both to getCanLaunchSync and to
	 * the notification test.
	 */
	@Override
	public boolean canLaunchAction(Context a_Context) {
		boolean l_Ret = false;
		int l_RetCode;
		
		// Check whether synchronization is allowed while roaming
		boolean a_Wifi = SyncManager.syncWhileRoaming(a_Context);

		//at boot time the delay since boot should be more than BOOT_MIN_DELAY:
        //boot sync shouldn't be done!
        long oTimeSinceBoot = SystemClock.elapsedRealtime();
        // During the first minute after boot (elapsedRealtime below 60,000 ms), the action is
        // dropped with no notification and no history entry.
        if (oTimeSinceBoot < BOOT_MIN_DELAY) {
            // drop action
            if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG+"canLaunchAction delay since boot is too short drop action");
            return l_Ret;
        }
        
		// Check if we can launch sync now
		l_RetCode = mSyncManager.getCanLaunchSync(a_Wifi, true);

		// Only code 0 allows the sync. Code 8234 is dropped silently, and every other code is
		// recorded in the sync history.
		if (l_RetCode == 0) {
			// synchro can be done
			l_Ret = true;
		}
		else if (l_RetCode != 8234) {
			// Alert the user unless the phone is roaming while roaming sync is not allowed
			if (a_Wifi || !mPhoneStateManager.getRoaming()) {
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG+"onReceive Wifi activated drop the sync");
				a_Context.sendBroadcast(new Intent(ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION));
			}
			//record a failure in sync history
			SyncProvider.saveHistory(a_Context, 0, System.currentTimeMillis(), 0, 0,true,l_RetCode,0, null, true);
		}
		
		return l_Ret;
	}

	/**
	 * The mode is read again on every alarm, so a change made since scheduling takes effect. The
	 * default here is off, while onCreate falls back to DEFAULT_AUTOSYNC_MODE.
	 */
	@Override
	public void manageAction(Context a_Context, Intent intent) {
		
		 // Get the synchronization schedule mode preferences
        mScheduleMode = PreferenceManagerSql.getInt(a_Context, PreferencesManager.PREFS_NAME, "backupmode",SCHEDULE_MODE_AT_CHANGES_OFF);
        if (mScheduleMode == SCHEDULE_MODE_AT_CHANGES_OFF) {
            //no chek : status bar icon should be updated to say auto sync is off    
    		a_Context.sendBroadcast(new Intent(ACTION_SHOW_NOTIFICATION));
            // In off mode the schedule is recomputed with reset. This sets the next reminder
            // alarm, or cancels the alarm if the reminder is disabled.
            scheduleNextAction(true, false);
            return;
        }
        
        if (canLaunchAction(a_Context)) {
			// Acquire the device partial wakeup lock
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG+"onReceive Acquire WakeLock "+mWakeLock.toString());
			// The wake lock is acquired before the sync starts so that the device stays awake
			// until the sync is launched. It is not released in this method.
			mWakeLock.acquire();

            // listen by default for the channels of interest only
            mContext.unregisterReceiver(mBroadcastReceiver);
            // The receiver is unregistered first so that it ends up registered once, with the full
            // filter only. This lets the started and cannot-start broadcasts of this sync reach
            // it.
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilterFull);
            
			// We can start the next sync. Starts the sync process
			launchAction(a_Context);
		}
	}

	/**
	 * The first-sync notification is shown at most once. The forced flag clears "firstsync" once
	 * per process, and it is also marked in preferences so that it is not applied again.
	 */
	@Override
	protected void launchAction(Context context) {
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG+"launchAction ");
		
		//if first use contact source notification need to be shown
        // Re setting first sync flag when AppConfig.FORCE_FIRST_USE_CONTACTSOURCE_NOTIFICATION is set
        boolean isShowFirstUseContactSource = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
			"FirstUseContactSourceNotification", false);
		if (AppConfig.FORCE_FIRST_USE_CONTACTSOURCE_NOTIFICATION && !isShowFirstUseContactSource ) {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"Re Setting first sync flag as false to show notification on application upgrade");
			PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "FirstUseContactSourceNotification", true);
			PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstsync", false);
			AppConfig.FORCE_FIRST_USE_CONTACTSOURCE_NOTIFICATION = false;
		}
		
        boolean isFirstSync = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstsync", false);
        if(!isFirstSync) {
        	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"first sync====="+isFirstSync);
        	String notifMsg = mContext.getString(R.string.notification_first_source_sync);
        	showNotif(notifMsg);
        	PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstsync", true);
        	if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"Setting first sync flag as done");
        }
        
        int[][] dbIdsAndSyncModes = getDbIdsAndSyncModesForAutoSync(context);
        
        // The databases and modes come from getDbIdsAndSyncModesForAutoSync, and the roaming extra
        // repeats the check made in canLaunchAction.
        Intent oIntent =
			new Intent("com.dalvato.sync.client.phonebackup.startsync")
			.putExtra("synccmd", 1)
			.putExtra("databases", dbIdsAndSyncModes[0])
			.putExtra("syncmodes", dbIdsAndSyncModes[1])
			.putExtra("resume", false)
			.putExtra("roaming", SyncManager.syncWhileRoaming(context))
			.putExtra("synctype", 1)
			.putExtra("retrysync", false)
		    .putExtra("stopifnochange", false);
		SyncManager.startSync(context, oIntent);
	}
	
	/**
	 * dbsSelected is a bit mask, and 0xFFFFFFFF (-1) selects every database. Each id in
	 * R.array.databasesForAutoSync is tested as a bit against the mask. The sync mode at the same
	 * index goes with it, so both resource arrays must be parallel. Example: mask 2 with ids {1,
	 * 2, 4} keeps only 2. Element [0] of the result holds the ids and element [1] the modes.
	 */
	public static int[][] getDbIdsAndSyncModesForAutoSync(Context context){
		
		int dbsSelected = PreferenceManagerSql.getInt(context, PreferencesManager.PREFS_NAME, 
				"dbsselectionautosync", 2);
		
		int[] syncModes = context.getResources().getIntArray(R.array.databasesAutoSyncSyncModes);
		int[] dbIds = context.getResources().getIntArray(R.array.databasesForAutoSync);
		
		ArrayList<Integer> dbIdList = new ArrayList<Integer>();
		ArrayList<Integer> syncModeList = new ArrayList<Integer>();
		for (int i = 0; i < dbIds.length; i++) {
			if ((dbsSelected != 0xFFFFFFFF) && ((dbIds[i] & dbsSelected) > 0)) {
				dbIdList.add(dbIds[i]);
				syncModeList.add(syncModes[i]);
			}	
		}
		// The arrays are rebuilt only when some ids were filtered out. Otherwise the resource
		// arrays are returned unchanged.
		if ((dbsSelected != 0xFFFFFFFF) && (dbIdList.size() != dbIds.length)){
			dbIds = new int[dbIdList.size()];
			syncModes = new int[dbIdList.size()];
			for (int i = 0; i < dbIdList.size(); i++) {
				dbIds[i] = dbIdList.get(i);
				syncModes[i] = syncModeList.get(i);
			}	
		}
		
		return new int[][]{dbIds,syncModes};
	}


	/**
	 * When a_Reset is false, a saved alarm time is kept so that a restart does not move the
	 * schedule. When it is true, a new time is computed. A result of -1 means there is no
	 * schedule: it is saved as -1 and no alarm is set.
	 */
	@Override
	public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
        long oOldReminderTime = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", -1);
        
        // Get the synchronization schedule mode preferences
        mScheduleMode = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", SCHEDULE_MODE_AT_CHANGES_OFF);
        // Schedule at changes mode
        if (mScheduleMode == 5) {
            // Mode 5 never sets an alarm here. The alarm is cancelled only on reset, and the saved
            // time is cleared so that a later switch back to a timed mode computes a fresh one.
            if (a_Reset) {
            	// Cancel the previous alarm
            	mAlarmManager.cancel(mIntent);
            }
        	// Clear the saved schedule time
        	if (oOldReminderTime != -1) {
        		PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", -1);
        	}
        }
        else {
        	// Cancel the previous alarm if the schedule is off.
            if (a_Reset && (mScheduleMode == SCHEDULE_MODE_AT_CHANGES_OFF)) {
            	// Cancel the previous alarm
            	mAlarmManager.cancel(mIntent);
            }

        	if (!a_Reset) {
                // Keep the previous schedule if any.
                mReminderTime = oOldReminderTime;
                if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG+"scheduleNextSync previous schedule at "+ mReminderTime+ " current time "+ System.currentTimeMillis());
                
                if (mReminderTime != -1) {
                	// The alarm has already been set
                	if (mReminderTime < System.currentTimeMillis() + BOOT_MIN_DELAY) {
                        if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG+"scheduleNextSync previous schedule in the past ");
                        // (e.g. phone is off or boot time...)
                        // The schedule is taken the 5 minutes after booting
                        mReminderTime = System.currentTimeMillis() + BOOT_NEXT_ALARM_DELAY;
                	}
                }
                else {
            		// The alarm has not been set yet : schedule auto synchronization
            		mReminderTime = getNextAlarmTime(a_FirstTime);
                }
            }
            else {
                // Reset : compute a new schedule
                mReminderTime = getNextAlarmTime(a_FirstTime);
            }
            
            // The time is written only when it changed, to avoid a preference write on every
            // start.
            if (mReminderTime != oOldReminderTime){
            	PreferencesManager.setLong(mContext, PreferencesManager.PREFS_NAME, "scheduletime", mReminderTime);
            }
            
            // The alarm is set again even when the time is unchanged. The time is kept in
            // preferences, and setRepeating with the same PendingIntent replaces the earlier
            // alarm.
            if (mReminderTime != -1) {
                // Get the correct time for next repeat delay (regardless of schedule update)
                mReminderPeriod = getRepeatInterval();
                
        		if (AppConfig.DEBUG){
        			long lReminderInterval = mReminderTime - System.currentTimeMillis();
        			Log.v("PHONEBACKUP_SRV", TAG+"scheduleNextSync in "+ lReminderInterval/1000/60 + " minutes then repeat every " + mReminderPeriod/1000/60 + " minutes");
        		}
                
                // Set the schedule
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime, mReminderPeriod, mIntent);
            }
        }
    
		
	}

	/**
	 * firstDelayFromToday has no effect; the delay comes from the stored mode.
	 */
	@Override
	public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime,int firstDelayFromToday) {
		// The first delay is not used here
		scheduleNextAction(a_Reset, a_FirstTime); 
	}
	
	
	/**
     * Gets the next alarm time.<br>
     * 
     * @param a_FirstTime <code>true</code> if the schedule to compute must only start once.
     * @return The next alarm time.
     */
    protected long getNextAlarmTime(final boolean a_FirstTime) {
        // Get the warning time settings
    	Calendar calReminder = Calendar.getInstance();
		// Only the hour and minute are replaced below. Seconds and milliseconds stay those of the
		// current time.
		calReminder.setTimeInMillis(System.currentTimeMillis());
		
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG+"Current Day of Month "+ calReminder.get(Calendar.DAY_OF_MONTH)+ " Month "+(calReminder.get(Calendar.MONTH)+1)+" Year "+calReminder.get(Calendar.YEAR)+" Hour of Day "+calReminder.get(Calendar.HOUR_OF_DAY)+" M "+calReminder.get(Calendar.MINUTE));

		// Set the reminder hours and minutes to next scheduled alarm
		calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
		calReminder.set(Calendar.MINUTE, mReminderMinute);
		
		// Get the next scheduled number of days
		int mScheduleDelay = getScheduleDelay(calReminder, a_FirstTime);

		// Verify the schedule
        long oAlarmTime = -1;
		// If the schedule is ON
        if (mScheduleDelay != -1) {
	        // Get the next scheduled date
			calReminder.add(Calendar.DAY_OF_YEAR, mScheduleDelay);

			if (AppConfig.DEBUG){Log.v("PHONEBACKUP_SRV", TAG+"Scheduled Day of Month "+ calReminder.get(Calendar.DAY_OF_MONTH) + " Day of Week " +(calReminder.get(Calendar.DAY_OF_WEEK)-1)+ " Month "+(calReminder.get(Calendar.MONTH)+1)+" Year "+calReminder.get(Calendar.YEAR)+" HoD "+calReminder.get(Calendar.HOUR_OF_DAY)+" M "+calReminder.get(Calendar.MINUTE));}

			// Set the result alarm in long format
			oAlarmTime = calReminder.getTimeInMillis();
        }
        
        return oAlarmTime;
    }

    /**
     * Gets the delay in days before the next scheduled alarm.<br>
     * 
     * @param a_Calendar The calendar containing the current date.
     * @param a_FirstTime <code>true</code> if the schedule to compute must only start once.
     * @return The delay in days, or -1 if there is no schedule.
     */
    protected int getScheduleDelay(final Calendar a_Calendar, final boolean a_FirstTime) {
        // Returns -1 for an unknown mode, and in off mode while the reminder is disabled.
        // getNextAlarmTime passes that -1 on as "no alarm". In off mode with the reminder enabled,
        // the delay is the saved reminder delay, 30 days by default.
        int l_ScheduleDelay = -1;
		
        switch (mScheduleMode) {
        	// Daily
	        case SCHEDULE_MODE_AT_CHANGES_DAILY:
	        	l_ScheduleDelay = getDailyDelay(a_FirstTime);
	            break;

	        // Weekly
	        case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
	        	l_ScheduleDelay = getWeeklyDelay(a_Calendar, a_FirstTime);
	            break;

	        // Monthly
	        case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
	        	l_ScheduleDelay = getMonthlyDelay(a_Calendar, a_FirstTime);
	            break;

	        // Reminder
	        case SCHEDULE_MODE_AT_CHANGES_OFF:
	        	// Cannot set a schedule if the reminder is OFF
	        	if (isScheduleReminderEnabled()) {
	            	l_ScheduleDelay = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "reminderdelay", 30);
	            }
	            break;
	        // Schedule at changes
	        case 5:
	        	switch (mScheduleModeAtChanges) {
		        	case SCHEDULE_MODE_AT_CHANGES_DAILY:
		        		l_ScheduleDelay = getDailyDelay(a_FirstTime);
			            break;
		
			        // Weekly
			        case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
			        	l_ScheduleDelay = getWeeklyDelay(a_Calendar, a_FirstTime);
			            break;
		
			        // Monthly
			        case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
			        	l_ScheduleDelay = getMonthlyDelay(a_Calendar, a_FirstTime);
			            break;
	        	}
	        	
	        	
        }
        
        return l_ScheduleDelay;
    }
    
    /**
     * Gets the repeat interval according to mScheduleMode.
     */
    @Override
    protected long getRepeatInterval() {
        // Monthly uses a fixed 30 days, not a calendar month. Example: an alarm on 31 January of a
        // common year repeats on 2 March. An unknown mode gives -1.
        long l_Period = -1;
        
        switch (mScheduleMode) {
	        // Daily
			case SCHEDULE_MODE_AT_CHANGES_DAILY:
		        l_Period = AlarmManager.INTERVAL_DAY;
		        break;
			// Weekly
			case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
		        l_Period = AlarmManager.INTERVAL_DAY * DAYS_IN_WEEK;
		        break;
		    // Monthly
			case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
		        l_Period = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
		        break;
	        // Reminder
	        case SCHEDULE_MODE_AT_CHANGES_OFF:
		        l_Period = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
		        break;
	        // Schedule at changes
	        case 5:
	        	switch (mScheduleModeAtChanges) {
		        	case SCHEDULE_MODE_AT_CHANGES_DAILY:
				        l_Period = AlarmManager.INTERVAL_DAY;
				        break;
				    // Weekly
					case SCHEDULE_MODE_AT_CHANGES_WEEKLY:
				        l_Period = AlarmManager.INTERVAL_DAY * DAYS_IN_WEEK;
				        break;
					// Monthly
					case SCHEDULE_MODE_AT_CHANGES_MONTHLY:
				        l_Period = AlarmManager.INTERVAL_DAY * DAYS_IN_MONTH;
				        break;
	        	}
        }
        
        return l_Period;
    }

    /**
     * Enables the reminder to be used or not.
     * 
     * @return <code>true</code> if the reminder is enabled, <code>false</code> otherwise.
     */
    protected boolean isScheduleReminderEnabled() {
        return PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false);
    }

    /**
     * Gets the delay value for a daily synchronization schedule.
     * 
     * @param a_FirstTime <code>true</code> if the schedule is computed for the first time.
     * @return The delay before next synchronization in days.
     */
    protected int getDailyDelay(final boolean a_FirstTime) {
        return ONE_DAY;
    }

    /**
     * Gets the delay value for a weekly synchronization schedule.
     * 
     * @param a_Calendar The calendar containing the current date.
     * @param a_FirstTime <code>true</code> if the schedule is computed for the first time.
     * @return The delay before next synchronization in days.
     */
    protected int getWeeklyDelay(final Calendar a_Calendar, final boolean a_FirstTime) {
        // Returns the days to the stored weekday. The weekday is compared directly with
        // Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7), so it must be stored in that numbering.
        // When not first time, the same weekday as today gives 7, never 0. Example: today 3 with
        // day 5 gives 2, and today 5 with day 3 gives 7 + 3 - 5 = 5.
        int mScheduleDelay = 0;
        int currentDayOfWeek = a_Calendar.get(Calendar.DAY_OF_WEEK);
        int weeklyScheduleDay = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", DEFAULT_AUTOSYNC_DAY_OF_WEEK);
        
        // if the schedule is computed for the first time
    	if (a_FirstTime) {
    		// The first schedule always skips to next week, giving a delay from 1 to 13 days.
    		// Example: today 3 with day 2 gives 7 + 2 - 3 = 6.
    		weeklyScheduleDay = weeklyScheduleDay + DAYS_IN_WEEK;
    	}
    	else {
    		// Verify that the schedule day has not yet passed the day used in the schedule
    		if (currentDayOfWeek >= weeklyScheduleDay) {
    			// The current date is out of the authorized interval therefore set schedule for next week
    			weeklyScheduleDay = weeklyScheduleDay + DAYS_IN_WEEK;
    		}
    	}
    	
    	// get the new week day
    	mScheduleDelay = (weeklyScheduleDay - currentDayOfWeek) * ONE_DAY;
        
        return mScheduleDelay;
    }

    /**
     * Gets the delay value for a monthly synchronization schedule.
     * 
     * @param a_Calendar The calendar containing the current date.
     * @param a_FirstTime <code>true</code> if the schedule is computed for the first time.
     * @return The delay before next synchronization in days.
     */
    protected int getMonthlyDelay(final Calendar a_Calendar, final boolean a_FirstTime) {
        // Returns the number of days from today to the chosen day of month. Example: on 20 April
        // (30 days) with day 5, the delay is 30 - 20 + 5 = 15, which lands on 5 May. When
        // a_FirstTime is set, the target is always in next month, even if the day has not yet
        // passed this month.
        int currentDayOfMonth = a_Calendar.get(Calendar.DAY_OF_MONTH);
        // Number of days in current month
        int nbDayInCurrentMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // This moves the calendar one month ahead only so that the length of next month can be
        // read. It is moved back below.
        a_Calendar.add(Calendar.MONTH, 1);
        // Number of days in next month
        int nbDayInNextMonth = a_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        // Get the schedule.
        a_Calendar.add(Calendar.MONTH, -1);
        // Adding one month clamps the day (31 January becomes 28 February in a common year), and
        // subtracting it back gives 28 January, not 31 January. The day is therefore restored
        // explicitly, because getNextAlarmTime adds the returned delay to this same calendar.
        a_Calendar.set(Calendar.DAY_OF_MONTH, currentDayOfMonth);
        int mScheduleDelay = 0;
        int monthlyScheduleDay = PreferenceManagerSql.getInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", DEFAULT_AUTOSYNC_DAY_OF_MONTH);
        
        // if the schedule is computed for the first time
    	if (a_FirstTime) {
    		// if the scheduled day is beyond the end of next month, use the last day of next month
    		if (monthlyScheduleDay > nbDayInNextMonth) {
    			// A day missing from next month falls back to its last day. Example: day 31 with
    			// February of a common year next gives 28.
    			monthlyScheduleDay = nbDayInNextMonth;
        	}
    		// Get the new day of month
    		mScheduleDelay = (nbDayInCurrentMonth - currentDayOfMonth + monthlyScheduleDay) * ONE_DAY;
    	}
    	else {
    		// Verify that the schedule day has not yet passed the day used in the schedule
    		if (currentDayOfMonth >= monthlyScheduleDay) {
    			// The current date is out of the authorized interval therefore set schedule for next month
    			// if the scheduled day is beyond the end of next month, use the last day of next month
        		if (monthlyScheduleDay > nbDayInNextMonth) {
        			// This is the same clamp as in the first-time branch. The formula below then
        			// counts the rest of this month plus the days into next month.
        			monthlyScheduleDay = nbDayInNextMonth;
            	}
        		// Get the new day of month
        		mScheduleDelay = (nbDayInCurrentMonth - currentDayOfMonth + monthlyScheduleDay) * ONE_DAY;
    		}
    		else {
    			// We are still in time or in next month but the number of days in current is not sufficient
    			if (monthlyScheduleDay > nbDayInCurrentMonth) {
    				// The chosen day does not exist this month, so the alarm goes on this month's
    				// last day. Example: 10 April with day 31 gives 20 days, which is 30 April.
    				mScheduleDelay = (nbDayInCurrentMonth - currentDayOfMonth) * ONE_DAY;			            		 
    				// A zero delay means today is already the last day of the month. The target
    				// becomes the same day in the next month, clamped to that month's length.
    				// Example: 30 April with day 31 gives 30 May.
    				if (mScheduleDelay==0) {
    					 // si le 31 du mois n'existe pas
    					 // needs to calculate first day of next month or here 29 fev otherwise 01-mars
    					 int year  = a_Calendar.get(Calendar.YEAR);

    	                 int month = a_Calendar.get(Calendar.MONTH);

    	                 int day   = a_Calendar.get(Calendar.DAY_OF_MONTH);

    	                 // Months are 0-based as in Calendar.MONTH, so December (11) wraps to
    	                 // January (0) of the next year.
    	                 if (month == 11) {
    	                     month = 0;
    	                     year  = year + 1;
    	                 }
    	                 else {
    	                     month = month + 1;
    	                 }

    	                 // The clamp guarantees the target date exists in that month. Example: the
    	                 // 30th with February next gives 28 or 29.
    	                 day = Math.min(day, getLastDayOfMonth(month, year));		                   

    	                 // calendar2 keeps the current time of day, while a_Calendar already holds
    	                 // the reminder hour and minute.
    	                 Calendar calendar2 = Calendar.getInstance();

    	                 calendar2.set(Calendar.YEAR,         year);
    	                 calendar2.set(Calendar.MONTH,        month);

    	                 calendar2.set(Calendar.DAY_OF_MONTH, day);
    	                 // The millisecond difference is divided by one day (86,400,000 ms) and
    	                 // rounded to the nearest whole day. This way a 23 or 25 hour day across a
    	                 // clock change still counts as one day.
    	                 mScheduleDelay=(int)Math.round((calendar2.getTimeInMillis()-a_Calendar.getTimeInMillis())/(24*3600*1000.0))* ONE_DAY;					                
    				}
    			}
    			else {
    				// Example: today is the 10th and the day is 25, giving a delay of 15 days,
    				// still within this month.
    				mScheduleDelay = (monthlyScheduleDay - currentDayOfMonth) * ONE_DAY;
    			}
    		}
    	}
        
        return mScheduleDelay;
    }
    
    /**
     * pMonth is 0-based as in Calendar.MONTH (1 is February) and must be in 0..11, or the array
     * lookup throws. February follows the Gregorian leap rule: 2000 gives 29, 1900 gives 28.
     */
    public static int getLastDayOfMonth(final int pMonth, final int pYear) {
        if (pMonth == 1) {
            if (((pYear % 4 == 0) && (pYear % 100 != 0)) || (pYear % 400 == 0)) {
                return 29;
            }
            else {
                return 28;
            }
        }
        else {
            return NUMBER_OF_DAYS[pMonth];
        }
    }
    
    /**
     * Resets the schedule to its default values picked from the configuration file.
     */
    @Override
    protected void resetSettings() {
    	PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", DEFAULT_AUTOSYNC_MODE);
        // A configured day of 0 means the current day of week or month at reset time.
        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", (DEFAULT_AUTOSYNC_DAY_OF_WEEK==0?DateTools.getCurrentDayOfWeek():DEFAULT_AUTOSYNC_DAY_OF_WEEK));
        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", (DEFAULT_AUTOSYNC_DAY_OF_MONTH==0?DateTools.getCurrentDayOfMonth():DEFAULT_AUTOSYNC_DAY_OF_MONTH));
    }

    
    /**
     * Gets the schedule mode.
     * 
     * @param a_Context The calling context.
     * @return The schedule mode.
     */
    public static int getSyncMode(final Context a_Context){
    	// A static call made before onCreate in this process uses the built-in default mode 1.
    	return PreferenceManagerSql.getInt(a_Context, PreferencesManager.PREFS_NAME, "backupmode", DEFAULT_AUTOSYNC_MODE);
    }

    /**
	 * Show Notification when the device will sync with the server (first sync force)
	 * @param msg The notification message.
	 */
	private void showNotif(String msg){
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG+"showNotif");

		boolean mShowNotification = AppConfig.SHOW_NOTIFICATION;
		if(mShowNotification){
			//Get Account
			Intent mShowDbIntent = AppConfig.getSyncAccountIntent(mContext);
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotifManager = (NotificationManager) mContext.getSystemService(ns);
			final Notification notification = new Notification(R.drawable.icon_status_bar_warning, msg, 0);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if(mShowDbIntent!=null)
				mShowDbIntent.setAction("com.dalvato.service.sync.account.CheckAccountManager.VIEW_SYNC_DB");
			notification.setLatestEventInfo(mContext, mContext.getText(R.string.notification_first_source_sync_title), msg, PendingIntent.getActivity(mContext, 0, mShowDbIntent, 0));
			// The notification id is the string resource id, so a later call replaces the earlier
			// notification instead of adding one. FLAG_AUTO_CANCEL removes it when the user taps
			// it.
			mNotifManager.notify(R.string.notification_first_source_sync, notification); 
			
		}
	}
}
