package com.dalvato.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.AuthNeededActivity;
import com.dalvato.phonebackup.ReminderActivity;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

/**
 * Turns schedule, sync and authentication broadcasts into status-bar notifications. It owns one
 * receiver, registered in onCreate and released in onDestroy.
 */
public class BackupSyncScheduleNotificationManager extends BAbstractServiceComponent
{
	/*
	 * =========================================================================== Static Attributes
	 * ===========================================================================
	 */
	private static final String TAG = "BackupSyncScheduleNotificationManager - ";

	public static final String INTENT_ACTION_VIEW_HISTORY = "com.dalvato.phonebackup.VIEW_HISTORY";

	/** Notification ID */
	public static final int NOTIFICATION_ID = R.string.popup_updated_network_issue_text;

	
	/**
	 * =========================================================================== Attributes
	 * ===========================================================================
	 */
	/** application context */
	private Context mContext;

	/** Intent Filter */
	private IntentFilter mIntentFilter;

	/** Notification Manager Observer */
	private NotificationManagerObserver mNotificationManagerObserver;

	protected NotificationManager mNotificationManager;
	
	/**
	 * To know if intent filter is already initialized and registered, to avoid forgetting one
	 * unregister and receive the intent several times
	 */
	private boolean mRegistered;

	/**
	 * =========================================================================== Behaviour
	 * ===========================================================================
	 */
	@Override
	public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters,
			Map a_ShareObjects)
	{
		mContext = (Context) a_Manager.getContext();

		// Register for intents
		mIntentFilter = new IntentFilter("com.dalvato.SyncScheduleManager.phonebackup.showcannotsyncschedulenotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.phonebackup.shownotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.phonebackup.showauthneedednotification");
		mIntentFilter.addAction("com.dalvato.SyncScheduleManager.phonebackup.hideauthneedednotification");
		mIntentFilter.addAction("com.dalvato.sync.client.phonebackup.syncstarted");

		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Every action this component reacts to must be in mIntentFilter, or its broadcast never
		// reaches the receiver.
		registerIntentFilter();
	}

	@Override
	public void onStart(Object a_Data)
	{
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
	}

	@Override
	public void onDestroy()
	{
		unregisterIntentFilter();
		// Clears every notification this app posted through the notification service, including
		// the reminder and authentication ones, not only the no-connection one.
		mNotificationManager.cancelAll();
	}

	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	@Override
	public boolean isStarted()
	{
		return true;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		return null;
	}

	@Override
	public IBinder onBind(Object a_Intent)
	{
		return null;
	}

	/**
	 * =========================================================================== Methods
	 * ===========================================================================
	 */

	/**
	 * register broadcast receiver for intent filter
	 */
	private void registerIntentFilter()
	{
		// Unregistering first means a second call replaces the receiver instead of adding another,
		// so each intent is delivered once.
		unregisterIntentFilter();

		mNotificationManagerObserver = new NotificationManagerObserver();
		// Not exported, so other apps cannot send these actions to this receiver.
		mContext.registerReceiver(mNotificationManagerObserver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		mRegistered = true;
	}

	/**
	 * unregister current broadcast receiver for intent filter
	 */
	private void unregisterIntentFilter()
	{
		// mRegistered keeps unregisterReceiver from being called on a receiver that is not
		// registered, which would throw IllegalArgumentException.
		if (mRegistered)
		{
			if (mNotificationManagerObserver != null)
			{
				mContext.unregisterReceiver(mNotificationManagerObserver);
				mNotificationManagerObserver = null;
			}
			mRegistered = false;
		}
	}

	/**
	 * Notification manager receiver
	 */
	public class NotificationManagerObserver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if (AppConfig.DEBUG)
				Log.v("PHONEBACKUP_SRV", "NotificationManagerObserver - a_Intent.getAction() ="
						+ a_Intent.getAction());

			// Actions are matched case-insensitively and in this order; an action not listed here
			// is ignored.
			if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.showcannotsyncschedulenotification"))
			{
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV",
							"NotificationManagerObserver - onReceive ----ACTION_SHOW_CANNOTSYNCSCHEDULE_NOTIFICATION");

				showCantLaunchSyncScheduleNotification();
			}
			else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.shownotification"))
			{
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV",
							"NotificationManagerObserver - onReceive ----ACTION_SHOW_NOTIFICATION");

				// A flag tells whether the next reminder notification must be skipped; it is cleared once used.
				SharedPreferences settings = mContext.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS );
				// The flag skips exactly one reminder. It is reset here, so the next reminder
				// broadcast shows normally unless the flag is set again.
				boolean isOcccReminderNotifHide = settings.getBoolean("OccReminderNotifHide", false);
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", "NotificationManagerObserver - onReceive ----isOcccReminderNotifHide" + isOcccReminderNotifHide);
				if(isOcccReminderNotifHide)
				{
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("OccReminderNotifHide", false);
					editor.commit();
				}
				else
				{
					if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", "Disable REMAINDER Notification :"+AppConfig.ENABLE_MULTIMEDIA_DEACTIVATION_FEATURE);
					// With the deactivation feature enabled, no reminder is ever shown here, while
					// a pending skip flag is still consumed above.
					if (!AppConfig.ENABLE_MULTIMEDIA_DEACTIVATION_FEATURE) 
						showNotification();
				}
			}
			else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification"))
			{
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV",
							"NotificationManagerObserver - onReceive ----ACTION_HIDE_CANNOTSYNCSCHEDULE_NOTIFICATION");

				hideCantLaunchSyncScheduleNotification();
			}
			else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.showauthneedednotification"))
			{
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV",
							"NotificationManagerObserver - onReceive ----ACTION_SHOW_AUTHNEEDED_NOTIFICATION");

				showAuthNeededNotification();
			}
			else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.SyncScheduleManager.phonebackup.hideauthneedednotification"))
			{
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV",
							"NotificationManagerObserver - onReceive ----ACTION_HIDE_AUTHNEEDED_NOTIFICATION");

				hideAuthNeededNotification();
			}
			else if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebackup.syncstarted"))
			{
				if (AppConfig.DEBUG)
					Log.v("PHONEBACKUP_SRV",
							"NotificationManagerObserver - onReceive ----ACTION_SYNC_STARTED");
				// A sync has started, so the earlier "cannot launch sync" notice no longer
				// applies.
				hideCantLaunchSyncScheduleNotification();
			}			
		}
	} // End of NotificationManagerObserver

	/**
	 * Each notification uses a string resource id as its notification id. The hide method must
	 * cancel the same id, which here equals NOTIFICATION_ID.
	 */
	public void showCantLaunchSyncScheduleNotification()
	{
		Notification rNotification = new Notification(R.drawable.status_notification, mContext
				.getText(R.string.app_name), System.currentTimeMillis());

		Intent rIntent = new Intent(INTENT_ACTION_VIEW_HISTORY);

		PendingIntent rContentIntent = PendingIntent.getActivity(mContext, 0, rIntent, 0);

		rNotification.setLatestEventInfo(mContext, mContext
				.getText(R.string.notification_no_connection_title), mContext
				.getText(R.string.popup_updated_network_issue_text), rContentIntent);

		mNotificationManager.notify(R.string.popup_updated_network_issue_text, rNotification);
	}

	public void hideCantLaunchSyncScheduleNotification()
	{
		mNotificationManager.cancel(R.string.popup_updated_network_issue_text);
	}
	
	
	public void showNotification()
	{
		Notification rNotification = new Notification(R.drawable.status_notification, mContext
				.getText(R.string.app_name), System.currentTimeMillis());

		Intent rIntent = new Intent(mContext, ReminderActivity.class);
		rIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// When the backup product sync check returns true, ReminderActivity receives the extra
		// "synaction" = 1.
		boolean l_Result = SyncManager.syncBackupProduct(mContext);
		if (l_Result)
		{
			rIntent.putExtra("synaction", 1);
		}

		PendingIntent rContentIntent = PendingIntent.getActivity(mContext, 0, rIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		rNotification.setLatestEventInfo(mContext, mContext
				.getText(R.string.notification_reminder_title), mContext
				.getText(R.string.notification_reminder_text), rContentIntent);

		// Reminder id; no hide method in this class cancels it, only cancelAll in onDestroy.
		mNotificationManager.notify(R.string.notification_reminder_text, rNotification);
	}

	public void showAuthNeededNotification()
	{
		Notification rNotification = new Notification(R.drawable.status_notification, mContext
				.getText(R.string.app_name), System.currentTimeMillis());

		Intent rIntent = new Intent(mContext, AuthNeededActivity.class);
		rIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent rContentIntent = PendingIntent.getActivity(mContext, 0, rIntent, 0);

		rNotification.setLatestEventInfo(mContext, mContext
				.getText(R.string.notification_authneeded_title), mContext
				.getText(R.string.notification_authneeded_text), rContentIntent);

		// Same id as the one cancelled in hideAuthNeededNotification.
		mNotificationManager.notify(R.string.notification_authneeded_text, rNotification);
	}

	public void hideAuthNeededNotification()
	{
		mNotificationManager.cancel(R.string.notification_authneeded_text);
	}
}
