package com.dalvato.app.service.custom;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.SplashScreen;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as its own receiver, either for incoming SMS or for the stimulation alarm. Each
 * register method unregisters first, so only one of the two filters is active at a time.
 */
public class BackupSmsOrangeObserver extends BroadcastReceiver implements IServiceComponent
{
	/*
	 * =========================================================================== Static attributes
	 * ===========================================================================
	 */
	private static final String TAG = "BackupSmsOrangeObserver - ";

	protected static final int SERVICE_VERSION = 5000;

	// Action for SMS receive
	private final static String ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private final static String ACTION2 = "android.intent.action.DATA_SMS_RECEIVED";

	public final static String ACTION_STIMULATION_ALARM = "com.dalvato.app.service.stimulationalarm";

	private static final int REQUEST_CODE_INTENT = 1;

	/** The service's parameter of a broadcast handed on by the manifest's receiver: its action */
	private static final String EXTRA_ACTION = "action";

	/**
	 * =========================================================================== Attributes
	 * ===========================================================================
	 */
	/** application context */
	private Context mContext;

	private IntentFilter mSmsFilter;

	private IntentFilter mAlarmFilter;

	private boolean mRegistered;

	private AlarmManager mAlarmManager;

	private PendingIntent mIntent;

	private long mIncentiveDelay;

	private boolean mIncentiveOncePerDay;

	private NotificationManager mNotificationManager;

	/**
	 * =========================================================================== Behavior
	 * ===========================================================================
	 */
	@Override
	public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters,
			Map a_ShareObjects)
	{
		mContext = (Context) a_Manager.getContext();

		SharedPreferences settings = mContext.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE
				| Context.MODE_MULTI_PROCESS);

		// parseBoolean gives false for a missing value or anything other than "true" in any case.
		String odalValue = a_Parameters.get("IncentiveOncePerDay");
		mIncentiveOncePerDay = Boolean.parseBoolean(odalValue);

		String delayValue = a_Parameters.get("IncentiveDelay");
		if (delayValue != null)
		{
			// Minutes to milliseconds, e.g. "60" gives 3,600,000. The product is computed in int,
			// so values above 35791 minutes overflow; a non-numeric value throws
			// NumberFormatException.
			mIncentiveDelay = Integer.parseInt(delayValue) * 60 * 1000;
		}
		else
			mIncentiveDelay = 60 * 60 * 1000;

		if (PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "neverlaunched", true))
		{
		}

		mSmsFilter = new IntentFilter(ACTION);
		mSmsFilter.addAction(ACTION2);
		mAlarmFilter = new IntentFilter(ACTION_STIMULATION_ALARM);
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		long lastAlarmTime = settings.getLong("lastalarmtime", -1);
		// An alarm time still in the future is re-armed after a restart. A past or missing time
		// falls back to listening for SMS.
		if (lastAlarmTime != -1 && lastAlarmTime > System.currentTimeMillis())
		{
			// If an alarm was scheduled, launch it
			Intent intent = new Intent(ACTION_STIMULATION_ALARM);
			// Request code 1 and the same action as onReceive, so this PendingIntent matches the
			// one cancelled in close().
			mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, intent,
					PendingIntent.FLAG_ONE_SHOT);
			if (AppConfig.DEBUG)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(lastAlarmTime);
				Log
						.v("PHONEBACKUP_SRV", TAG
								+ " Set again previous alarm Scheduled Alarm Day of Month "
								+ calendar.get(Calendar.DAY_OF_MONTH) + " Day of Week "
								+ (calendar.get(Calendar.DAY_OF_WEEK) - 1) + " Month "
								+ (calendar.get(Calendar.MONTH) + 1) + " Year "
								+ calendar.get(Calendar.YEAR) + " HoD "
								+ calendar.get(Calendar.HOUR_OF_DAY) + " M "
								+ calendar.get(Calendar.MINUTE));
			}
			mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, lastAlarmTime, mIntent);
			// From here only the alarm is listened for; incoming SMS are ignored until it fires.
			registerAlarmObserver();
		}
		else
		{
			// Else listen for incoming sms
			registerSmsObserver();
		}
	}

	@Override
	public boolean isStarted()
	{
		return true;
	}

	@Override
	public IBinder onBind(Object a_Intent)
	{
		return null;
	}

	@Override
	public void onDestroy()
	{
		close();
	}

	@Override
	public void onStart(Object a_Data)
	{
		// A broadcast that the manifest's receiver handed on
		if (a_Data instanceof Bundle)
		{
			onReceive(mContext, new Intent(((Bundle) a_Data).getString(EXTRA_ACTION)));
		}
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion)
	{
	}

	@Override
	public ShareObject getShareObject()
	{
		return null;
	}

	/**
	 * =========================================================================== Methods
	 * ===========================================================================
	 */
	/**
	 * Register broadcast receiver for intent filter
	 */
	private void registerSmsObserver()
	{
		unregisterObserver();

		mContext.registerReceiver(this, mSmsFilter);

		mRegistered = true;
	}

	/**
	 * Register broadcast receiver for intent filter
	 */
	private void registerAlarmObserver()
	{
		unregisterObserver();

		// Not exported, so other apps cannot send the alarm to this receiver.
		mContext.registerReceiver(this, mAlarmFilter, Context.RECEIVER_NOT_EXPORTED);

		mRegistered = true;
	}

	/**
	 * unregister current broadcast receiver for intent filter
	 */
	private void unregisterObserver()
	{
		if (mRegistered)
		{
			// Removes this receiver for whichever filter it was registered with.
			mContext.unregisterReceiver(this);

			mRegistered = false;
		}
	}

	public void close()
	{
		unregisterObserver();

		if (mAlarmManager != null)
		{
			// mAlarmManager is set only once an alarm has been scheduled, so close() cancels
			// nothing before that.
			mAlarmManager.cancel(mIntent);
		}
	}

	@Override
	public void onReceive(Context a_Context, Intent a_Intent)
	{
		if (AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "a_Intent.getAction() = " + a_Intent.getAction());

		// The manifest's receiver, which the platform makes on its own: when the service does not
		// run, it starts the service and hands the broadcast on to the service's component
		if (mContext == null)
		{
			ActivityManager manager = (ActivityManager) a_Context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			{
				if (service.service.getPackageName().equals(a_Context.getPackageName()))
					return;
			}
			Bundle params = new Bundle();
			params.putString(EXTRA_ACTION, a_Intent.getAction());
			DeviceService.startService(a_Context, "BackupSmsOrangeObserver", params);
			return;
		}

		// Alarm trigger
		if (a_Intent.getAction().equalsIgnoreCase(ACTION_STIMULATION_ALARM))
		{
			// While the app has never been launched and the feature is off, go back to waiting for
			// SMS and show the discover notification. Otherwise stop listening entirely.
			if(PreferenceManagerSql.getBoolean(mContext,
				PreferencesManager.PREFS_NAME, "neverlaunched",
				true) && !AppConfig.ENABLE_MULTIMEDIA_DEACTIVATION_FEATURE)
				{
					registerSmsObserver();
					showNotification();
				}
			else
			{
				unregisterObserver();
			}
		}
		else if (a_Intent.getAction().equalsIgnoreCase(ACTION)
				|| a_Intent.getAction().equalsIgnoreCase(ACTION2))
		{
			SharedPreferences settings = mContext.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE
					| Context.MODE_MULTI_PROCESS);
			// Only if launched first time
			if (PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
					"neverlaunched", true))
			{
				// Scheduling happens only while the app has never been launched. After that, SMS
				// are received but ignored.
				mAlarmManager = (AlarmManager) a_Context.getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(ACTION_STIMULATION_ALARM);
				mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, intent,
						PendingIntent.FLAG_ONE_SHOT);
				long newAlarmTime = -1;

				if (mIncentiveOncePerDay)
				{
					long lastAlarmTime = settings.getLong("lastalarmtime", -1);
					long currentTime = System.currentTimeMillis();
					// Once per day: if the last alarm was within 24 h and on the same calendar
					// day, the next one is moved to now plus one day. For example, an alarm at
					// 09:00 and an SMS at 15:00 the same day give an alarm at 15:00 tomorrow;
					// otherwise it is now plus mIncentiveDelay.
					if (lastAlarmTime != -1 && (currentTime - lastAlarmTime < DateUtils.DAY_IN_MILLIS))
					{
						Calendar lastAlarmCalendar = Calendar.getInstance();
						lastAlarmCalendar.setTimeInMillis(lastAlarmTime);
						Calendar currentCalendar = Calendar.getInstance();
						currentCalendar.setTimeInMillis(System.currentTimeMillis());
						if (lastAlarmCalendar.get(Calendar.DAY_OF_YEAR) == currentCalendar
								.get(Calendar.DAY_OF_YEAR))
						{
							currentCalendar.add(Calendar.DAY_OF_YEAR, 1);
							newAlarmTime = currentCalendar.getTimeInMillis();
						}
						else
						{
							newAlarmTime = System.currentTimeMillis() + mIncentiveDelay;
						}
					}
					else
					{
						newAlarmTime = System.currentTimeMillis() + mIncentiveDelay;
					}
				}
				else
				{
					newAlarmTime = System.currentTimeMillis() + mIncentiveDelay;
				}

				if (newAlarmTime != -1)
				{
					if (AppConfig.DEBUG)
					{
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(newAlarmTime);
						Log.v("PHONEBACKUP_SRV", TAG + "Scheduled Alarm Day of Month "
								+ calendar.get(Calendar.DAY_OF_MONTH) + " Day of Week "
								+ (calendar.get(Calendar.DAY_OF_WEEK) - 1) + " Month "
								+ (calendar.get(Calendar.MONTH) + 1) + " Year "
								+ calendar.get(Calendar.YEAR) + " HoD "
								+ calendar.get(Calendar.HOUR_OF_DAY) + " M "
								+ calendar.get(Calendar.MINUTE));
					}

					SharedPreferences.Editor editor = settings.edit();
					// Persisted so onCreate can re-arm this alarm after a restart. The observer is
					// registered before the alarm is set so its broadcast is received.
					editor.putLong("lastalarmtime", newAlarmTime);
					editor.commit();
					registerAlarmObserver();
					mAlarmManager.set(AlarmManager.RTC_WAKEUP, newAlarmTime, mIntent);
				}
				else if (AppConfig.DEBUG)
				{
					Log.v("PHONEBACKUP_SRV", TAG + " Alarm not scheduled ");
				}
			}
		}
	}

	public void showNotification()
	{
		Notification rNotification = new Notification(R.drawable.status_notification, mContext
				.getText(R.string.app_name), System.currentTimeMillis());

		Intent rIntent = new Intent(mContext, SplashScreen.class);
		
		rIntent.putExtra("discoverservice",true);

		PendingIntent rContentIntent = PendingIntent.getActivity(mContext, 0,
				rIntent, 0);

		rNotification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), mContext
				.getText(R.string.notification_discover), rContentIntent);

		// The notification id is the resource id of the discover text, so showing it again
		// replaces the previous one.
		mNotificationManager.notify(R.string.notification_discover, rNotification);
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		return null;
	}

	@Override
	public int getServiceVersion()
	{
		return SERVICE_VERSION;
	}
}
