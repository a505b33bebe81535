package com.dalvato.service.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Proxy;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.OccInfoActivity;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.BHttpClient;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Schedules an action on a daily repeating alarm and manages the intents
 * describing the action's lifecycle.
 */
public abstract class BScheduleManager extends BAbstractServiceComponent {

  private static final String TAG = "BScheduleManager - ";

  private static final int ONE_DAY = 1;

  public static interface ScheduleState {
    boolean getCanLaunchAction(Context a_Context);
  }

  public class ScheduleShareObject extends ShareObject implements ScheduleState {

    public ScheduleShareObject(String a_Name, Object a_Object) {
      super(a_Name, a_Object);
    }

    @Override
    public boolean getCanLaunchAction(Context a_Context) {
      return canLaunchAction(a_Context);
    }

    /**
     * Launches the scheduled action
     * @param a_Context android context
     */
    public void runAction(Context a_Context) {
      launchAction(a_Context);
    }

  }

  public static final String SCHEDULE_SHARE_OBJECT = "ScheduleShareObject";

  // not used now
  public static final String PARAM_FIRST_TIME = "firstTime";

  // required to enable or disable sync
  public static final String PARAM_ON_OFF = "onoff";

  /**
   * This flag is used to specify the date (in day) at which the schedule can
   * start after the reception of the schedule intent.
   * The standard behaviour is to put it to 1 to start the first backup the next
   * day after connecting for the first time.
   * This infers that the parameter PARAM_FIRST_TIME is not managed, and ignored
   */
  public static final String PARAM_FIRST_DELAY = "firstDelay";

  private int OCC_NOTIFICATION_ID = 1000;

  /**
   * Android context
   */
  protected Context mContext;

  /**
   * Alarm manager used to launch the action periodically.
   */
  protected AlarmManager mAlarmManager;

  /**
   * PendingIntent used with the alarm manager.
   */
  protected PendingIntent mIntent;

  /**
   * Alarm Hour
   */
  protected int mReminderHour;

  /**
   * Alarm Minute
   */
  protected int mReminderMinute;

  /**
   * Alarm time
   */
  protected long mReminderTime;

  /**
   * Alarm period
   */
  protected long mReminderPeriod;

  /**
   * Wakelock.
   */
  protected PowerManager.WakeLock mWakeLock;

  /**
   * Filter used while no action is running
   */
  protected IntentFilter mIntentFilter;

  /**
   * Filter used while the action is running, including its lifecycle actions
   */
  protected IntentFilter mIntentFilterFull;

  /**
   * Component startup flag
   */
  private boolean mbStarted = false;

  /**
   * Receiver registration flag
   */
  private boolean mbRegisteredReceiver = false;

  private ServiceParserConfig.TServiceParameters mConfigParams;

  /**
   * The request code for putting the reminder in the intent
   */
  protected static final int REQUEST_CODE_INTENT = 1;

  private static final int REQUEST_CODE_ALERT = 2;

  private ScheduleShareObject mScheduleShareObject;

  /**
   * Used to detect and launch the action when the alarm is raised from the
   * alarm manager.
   */
  protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
      if (AppConfig.DEBUG) {
        Log.v("PHONEBACKUP_SRV", TAG + "onReceive = " + a_Intent.getAction());
      }

      if (a_Intent.getAction().equalsIgnoreCase(
        BScheduleManager.this.getActionResetSettings())) {

        if (AppConfig.DEBUG) {
          Log.d("PHONEBACKUP_SRV", TAG + "==========> ACTION_RESET_SETTINGS <==========");
        }
        resetSettings();


      } else if (a_Intent.getAction().equalsIgnoreCase(
        getActionReminderAlarm())) {
        if (AppConfig.DEBUG) {
          Log.d("PHONEBACKUP_SRV", TAG + "==========> ALARM <==========");
        }

        if (AppConfig.ENABLE_OCC_REQUEST) {
          sendOccRequest(a_Context, a_Intent);
        } else {
          manageAction(a_Context, a_Intent);
        }
      }

      else if (a_Intent.getAction().equalsIgnoreCase(
        getActionTerminated())) {
        // Release the wakelock on action terminated
        // Re-register the intent filter as the reminder in itself.
        mContext.unregisterReceiver(this);
        mContext.registerReceiver(this, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        if (mWakeLock.isHeld()) {
          if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock "
            + mWakeLock.toString());
          }
          mWakeLock.release();
        }

        manageActionTerminated(a_Intent);

      } else if (a_Intent.getAction().equalsIgnoreCase(
        getActionCannotStart())) {
        // If the action can't start release the wakelock
        // Re-register the intent filter as the reminder in itself.
        mContext.unregisterReceiver(this);
        mContext.registerReceiver(this, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        if (mWakeLock.isHeld()) {
          if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock "
            + mWakeLock.toString());
          }
          mWakeLock.release();
        }
        manageActionCannotStart(a_Intent);

      } else if (a_Intent.getAction().equalsIgnoreCase(getActionStarted())) {
        // Notify the schedule that it has been able to start the action
        if (mWakeLock.isHeld()) {
          if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP_SRV", TAG + "onReceive Release WakeLock "
            + mWakeLock.toString());
          }
          mWakeLock.release();
        }

        manageActionStarted(a_Intent);
      } else if (a_Intent.getAction().equalsIgnoreCase(
        getActionSetSchedule())) {
        boolean bFirstTime = a_Intent.getBooleanExtra(PARAM_FIRST_TIME, false);
        int delay = a_Intent.getIntExtra(PARAM_FIRST_DELAY, ONE_DAY);

        scheduleNextAction(true, bFirstTime, delay);

      } else if (a_Intent.getAction().equalsIgnoreCase(
        getActionSetOnOffSchedule())) {
        boolean bOnOff = a_Intent.getBooleanExtra(PARAM_ON_OFF, false);

        if (AppConfig.DEBUG) {
          Log.v("PHONEBACKUP_SRV", TAG + "onReceive bOnOff " + bOnOff);
        }

        if (!bOnOff) {
          // Cancel the next sync alarm
          mAlarmManager.cancel(mIntent);
        } else {
          boolean bFirstTime = a_Intent.getBooleanExtra(PARAM_FIRST_TIME,
            false);
          int delay = a_Intent.getIntExtra(PARAM_FIRST_DELAY, ONE_DAY);
          // Cancel the previous sync alarm and set a new one
          scheduleNextAction(true, bFirstTime, delay);
        }
      }
    }
  };

  /**
   * {@inheritDoc}
   * @see com.dalvato.service.BAbstractServiceComponent#onCreate(com.dalvato.service.IServiceManager,
   * com.dalvato.service.ServiceParserConfig.TServiceParameters,
   * java.util.Map)
   */
  @Override
  public void onCreate(IServiceManager serviceManager,
    ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
    mContext = (Context) serviceManager.getContext();
    mReminderHour = 0;
    mReminderMinute = 0;
  }

  /**
   * {@inheritDoc}
   * @see com.dalvato.service.BAbstractServiceComponent#onUpgrade(int, int)
   */
  @Override
  public void onUpgrade(int a_OldVersion, int a_NewVersion) {
  }

  /**
   * {@inheritDoc}
   * @see com.dalvato.service.BAbstractServiceComponent#onStart(java.lang.Object)
   */
  @Override
  public void onStart(Object a_Params) {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBACKUP_SRV", TAG + "onStart");
    }
    open();
  }

  /**
   * {@inheritDoc}
   * @see com.dalvato.service.BAbstractServiceComponent#isStarted()
   */
  @Override
  public boolean isStarted() {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBACKUP_SRV", TAG + "isStarted mbStarted " + mbStarted);
    }
    return mbStarted;
  }

  /**
   * {@inheritDoc}
   * @see com.dalvato.service.BAbstractServiceComponent#onDestroy()
   */
  @Override
  public void onDestroy() {
    close();
  }

  /**
   * {@inheritDoc}
   * @see com.dalvato.service.BAbstractServiceComponent#getShareObject()
   */
  @Override
  public ShareObject getShareObject() {
    return mScheduleShareObject;
  }

  private void sendOccRequest(Context a_Context, Intent a_Intent) {

    if (PhoneStateManager.isNetworkConnected(a_Context)) {

      if (PhoneStateManager.isWifiNetWork(a_Context)) {
        if (AppConfig.DEBUG) {
          Log.d("PHONEBACKUP_SRV", TAG+"=====> run with wifi <======");
        }
        try {

          String wifiHttPResXmString = sendOCCCheckRequestwifi();
          if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG+"=====> wifiHttPResXmString <======"+wifiHttPResXmString);
          }
          if ((wifiHttPResXmString != null)) {
            parseOccXml(wifiHttPResXmString, a_Context, a_Intent);
          }

        } catch (Exception e) {
          e.printStackTrace();

        }
      } else {
        if (AppConfig.DEBUG) {
          Log.d("PHONEBACKUP_SRV", TAG+"=====> run with 3g <======");
        }
        try {
          String httpResXmlString = sendOCCCheckRequest();
          if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP_SRV", TAG+"=====> httpResXmlString <======"+httpResXmlString);
          }
          if ((httpResXmlString != null)) {
            parseOccXml(httpResXmlString, a_Context, a_Intent);
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

      }

    } else {

      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP_SRV", TAG+"==========> check network <=========="
        + PhoneStateManager.isNetworkConnected(a_Context));
      }

      networkErrorpopUp();
    }

  }

  private String sendOCCCheckRequest() {
    Log.d("PHONEBACKUP", TAG+"sendOCCCheckRequest---");
    Log
    .d("PHONEBACKUP", TAG+"sendOCCCheckRequest---http request=========_------------");
    String xml = null;
    try {
      int statusCode = -1;

      TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, 0);
      String syncOccURL;
      if (account != null) {
        syncOccURL = account.SyncOccUrl;
      } else {
        syncOccURL = SyncManager.getOccUrl(mContext);
      }


      if (!TextUtils.isEmpty(syncOccURL)) {
        Log.d("PHONEBACKUP", TAG+"sendOCCCheckRequest-syncOccURL====-"
        + syncOccURL);
      } else {
        Log.d("PHONEBACKUP", TAG+"sendOCCCheckRequest-AppConfig.SYNC_OCC_URL====-"
        +  AppConfig.SYNC_OCC_URL);
        syncOccURL = AppConfig.SYNC_OCC_URL;
      }

      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP", TAG+"sendRequest - URL = " + syncOccURL);
      }

      HttpParams httpParams = new BasicHttpParams();

      // To add the proxy for APN
      if (!PhoneStateManager.isWifiNetWork(mContext) && isProxyManagementEnabled()) {

        if (AppConfig.DEBUG) {
          Log.d("PHONEBACKUP_SRV", TAG+"adding APN proxy to request");
        }

        String proxyHost = Proxy.getDefaultHost();
        int proxyport = Proxy.getDefaultPort();

        if (!TextUtils.isEmpty(proxyHost) && (proxyport > 0)) {
          if (AppConfig.DEBUG) {
            AndroidDBLogger.debug("BHttpConnection use proxy : " + proxyHost
              + " proxy port " + proxyport);
          }
          final HttpHost proxy = new HttpHost(proxyHost, proxyport);
          httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
      }

      HttpConnectionParams
      .setConnectionTimeout(httpParams, 15000);
      HttpConnectionParams.setSoTimeout(httpParams, 15000);

      BHttpClient httpClient = new BHttpClient(mContext, false, httpParams,
      "jsessionid");
      // Always use cookies
      httpClient.setCookieEnable(true);

      HttpGet httpGet = new HttpGet(syncOccURL);

      HttpResponse httpResponse = httpClient.executeWithCookies(httpGet);


      HttpEntity httpEntity = httpResponse.getEntity();

      xml = EntityUtils.toString(httpEntity);

      StatusLine status = httpResponse.getStatusLine();

      if (status != null) {
        statusCode = status.getStatusCode();
      }

      httpGet.abort();

      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP", TAG+"sendRequest - return status code = "
        + statusCode + "Response : " + xml);
      }

    } catch (Exception e) {

      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP", TAG+"exception with sendRequest", e);
      }
      networkErrorpopUp();
    }
    return xml;
  }

  private void parseOccXml(String xmlData, Context a_Context, Intent a_Intent) {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBACKUP_SRV", TAG+"parseOccXml-----");
    }

    try {

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
      Reader input = new StringReader(xmlData);
      xpp.setInput(input);
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        switch (eventType) {
          case XmlPullParser.START_DOCUMENT:

          break;
          case XmlPullParser.END_DOCUMENT:

          break;
          case XmlPullParser.START_TAG:

          if (xpp.getName().equalsIgnoreCase("client")) {

            String occ_text = xpp.nextText();
            if (AppConfig.DEBUG) {
              Log.d("PHONEBACKUP_SRV", TAG+"parseOccXml----client====" + occ_text);
            }
            if (occ_text.equalsIgnoreCase("occ")) {
              if (AppConfig.DEBUG) {
                Log
                .d("PHONEBACKUP_SRV", TAG+"parseOccXml----client is occ===call notification====");
              }
              if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG+"parseOccXml----client is occ===call notification====");
              }
              showNotification();

            } else if (occ_text.equalsIgnoreCase("backup")
              || occ_text.equalsIgnoreCase("restore")
              || occ_text.equalsIgnoreCase("native")) {
              if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP_SRV", TAG+"parseOccXml----client is backup or restore====do nothing====");
              }


              manageAction(a_Context, a_Intent);

            }
          } else if (
              xpp.getName().equalsIgnoreCase("error")) {
            if (xpp.getAttributeCount() > 0) {
              if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG+"=======ERROR_OCC=========error");
              }

              if (xpp.getAttributeCount() > 0) {
                if (AppConfig.DEBUG) {
                  Log.d("PHONEBACKUP", TAG+"getAttributeCount--------------"
                  + xpp.getAttributeCount());
                }

                String errSubTypeValue = xpp.getAttributeValue(null, "subtype");
                String errTypeValue = xpp.getAttributeValue(null, "type");
                if (AppConfig.DEBUG) {
                  Log.d("PHONEBACKUP", TAG+"errSubTypeValue----------------------"
                  + errSubTypeValue);
                }
                if (AppConfig.DEBUG) {
                  Log.d("PHONEBACKUP", TAG+"errTypeValue----------------------"
                  + errTypeValue);
                }
                System.out
                .println("errSubTypeValue----------------------" + errSubTypeValue);
                System.out
                .println("errTypeValue----------------------" + errTypeValue);



                if ((errSubTypeValue.equals("25501"))
                  && (errTypeValue.equals("5"))) {
                  String occ_text = xpp.nextText().trim();
                  if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG+"occ_text>>>>>>>>>>>>>beg>>>>>>>"
                    + occ_text);
                  }
                  if (occ_text
                    .equalsIgnoreCase("User has not already performed a synchronisation.")) {
                    if (AppConfig.DEBUG) {
                      Log.d("PHONEBACKUP", TAG+"occ_text----------------------"
                      + occ_text);
                    }

                  }


                }

              }
            }
          }

          break;
          case XmlPullParser.END_TAG:

          break;
          case XmlPullParser.TEXT:

          default:

          break;
        }
        eventType = xpp.next();
      }
    } catch (Exception e) {
      e.printStackTrace();

    }
  }

  public void disableAutoSyncAndReminder() {

    if (AppConfig.DEBUG) {
      Log.d("PHONEBACKUP_SRV", TAG+"disableAutoSyncAndReminder----");
    }

    PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,
    "OccReminderNotifHide", true);
    PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME,
    "reminder", false);
    PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME,
    "backupmode",
    1);

  }

  private void showNotification() {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBACKUP_SRV", TAG+"showNotification---");
    }
    disableAutoSyncAndReminder();
    CharSequence notificationHeader;
    CharSequence notificationTitle;
    CharSequence notificationText;
    notificationHeader = (CharSequence) mContext
    .getString(R.string.occ_notification_header);
    notificationTitle = (CharSequence) mContext
    .getString(R.string.occ_notification_title);
    notificationText = (CharSequence) mContext
    .getString(R.string.occ_notification_text);
    boolean occFirstTime = PreferenceManagerSql
    .getBoolean(mContext, PreferencesManager.PREFS_NAME,
    "HideNotificationAfterPopUp", false);

    if (!occFirstTime) {
      PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME,
      "HideNotificationAfterPopUp", true);
      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP_SRV", TAG+"showNotification--- crating pending intent");
      }
      Intent intent = new Intent(mContext, OccInfoActivity.class);
      PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
      intent, 0);
      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP_SRV", TAG+"showNotification--- pending intent : "
        + pendingIntent + "Creating Notification");
      }

      Notification notification = new Notification(
      R.drawable.icon_status_bar_warning, notificationHeader, System.currentTimeMillis());
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification.contentIntent = pendingIntent;

      notification.setLatestEventInfo(mContext, notificationTitle,
      notificationText, pendingIntent);
      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP_SRV", TAG+"setting Notification Event Info completed");
      }

      NotificationManager manager = (NotificationManager) mContext
      .getSystemService(Context.NOTIFICATION_SERVICE);

      manager.notify(OCC_NOTIFICATION_ID, notification);
      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP_SRV", TAG+"Notification Manager Notify done");
      }

    }
  }



  public String sendOCCCheckRequestwifi() {
    Log.d("PHONEBACKUP", TAG+"sendOCCCheckRequestwifi---");
    String xml = null;

    TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, 0);
    String syncOccWifiURL;
    if (account != null) {
      syncOccWifiURL = account.SyncOccWifiUrl;
    } else {
      syncOccWifiURL = SyncManager.getOccWifiUrl(mContext);
    }


    if (TextUtils.isEmpty(syncOccWifiURL)) {
      syncOccWifiURL = AppConfig.SYNC_OCC_WIFI_URL;
    }


    Log
    .d("PHONEBACKUP", TAG+"sendOCCCheckRequestwifi-----syncOccWifiURL---===" + syncOccWifiURL);

    try {

      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams
      .setConnectionTimeout(httpParams, 15000);
      HttpConnectionParams.setSoTimeout(httpParams, 15000);

      BHttpClient httpClient = new BHttpClient(mContext, true, httpParams,
      "jsessionid");


      if (httpClient.hasCookie("wassup")) {

        HttpGet httpGet = new HttpGet(syncOccWifiURL);
        HttpResponse httpResponse = httpClient.executeWithCookies(httpGet);


        HttpEntity httpEntity = httpResponse.getEntity();



        xml = EntityUtils.toString(httpEntity);


        StatusLine status = httpResponse.getStatusLine();

        if (status != null) {
          status.getStatusCode();
        }


        httpGet.abort();
      } else {
        Log.d("PHONEBACKUP", TAG+"---wassup==no---===");
      }

    } catch (Exception e) {
      networkErrorpopUp();
      e.printStackTrace();
    }


    return xml;
  }

  private static String convertStreamToString(InputStream is)
  throws UnsupportedEncodingException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is,
      "UTF-8"));
    StringBuilder sb = new StringBuilder();
    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }

  /**
   * Records a network error in the sync history and broadcasts the
   * cannot-sync-schedule notification request
   */
  private void networkErrorpopUp() {
    if (AppConfig.DEBUG) {
      Log.w("PHONEBACKUP_SRV", TAG+"network error while sending OCC request");
    }
    SyncProvider.saveHistory(
      mContext,
      0L,
      System.currentTimeMillis(),
      0L,
      0,
      true,
      8218,
      0,
      null, true);

    mContext.sendBroadcast(new Intent("com.dalvato.SyncScheduleManager.phonebackup.showcannotsyncschedulenotification"));


  }

  /**
   * API specific to the manager: check the preconditions for launching the
   * action. The base implementation always allows it.
   * @param a_Context context
   * @return true if the action can be launched
   */
  public boolean canLaunchAction(Context a_Context) {
    if (AppConfig.DEBUG) {
      Log.v("PHONEBACKUP_SRV", TAG+"canLaunchAction NOT implempented");
    }

    return true;

  }

  /**
   * Method to launch the action.
   * @param a_Context
   * @param a_Intent
   */
  protected void manageAction(Context a_Context, Intent a_Intent) {
    if (AppConfig.DEBUG) {
      Log.v("PHONEBACKUP_SRV", TAG+"manageAction ");
    }
    // Acquire the wake lock and launch the action
    // The use of the wake lock is a guarantee that the phone at least stays
    // awake for some time
    // Necessary when already sleeping in deep sleep
    mWakeLock.acquire();
    mContext.unregisterReceiver(mBroadcastReceiver);
    mContext.registerReceiver(mBroadcastReceiver, mIntentFilterFull, Context.RECEIVER_NOT_EXPORTED);
    launchAction(a_Context);



  }

  /**
   * Used to launch the first reminder. After the second one will be launched
   * just after.
   * @param a_Reset true to cancel the previous alarm before scheduling
   * @param a_FirstTime
   */


  public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime) {
    scheduleNextAction(a_Reset, a_FirstTime, ONE_DAY);
  }

  /**
   * Used to launch the first reminder with option to setup a delay
   * @param a_Reset true to cancel the previous alarm before scheduling
   * @param a_FirstTime not used now
   * @param firstDelayFromToday number of days at which the schedule should occur
   */
  public void scheduleNextAction(boolean a_Reset, boolean a_FirstTime,
    int firstDelayFromToday) {

    Calendar calReminder = Calendar.getInstance();
    calReminder.setTimeInMillis(System.currentTimeMillis());

    // Cancel the previous alarm when resetting
    if (a_Reset) {
      mAlarmManager.cancel(mIntent);
    }


    calReminder.add(Calendar.DAY_OF_YEAR, firstDelayFromToday);

    /**
     * Sets the scheduled time
     */

    calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
    calReminder.set(Calendar.MINUTE, mReminderMinute);

    mReminderTime = calReminder.getTimeInMillis();
    mReminderPeriod = getRepeatInterval();
    mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, mReminderTime,
      mReminderPeriod, mIntent);
  }

  /**
   * Returns the number of days the schedule at today's reminder time needs to
   * be delayed.
   * @return delay as number of days
   */
  protected long getNextAlarmTime() {

    if (AppConfig.DEBUG) {
      Log.v("PHONEBACKUP_SRV", TAG+"getNextAlarmTime mReminderHour " + mReminderHour
      + " mReminderMinute " + mReminderMinute);
    }

    Calendar calReminder = Calendar.getInstance();
    calReminder.setTimeInMillis(System.currentTimeMillis());
    if (AppConfig.DEBUG) {
      Log.v("PHONEBACKUP_SRV", TAG+"Current Day of Month "
      + calReminder.get(Calendar.DAY_OF_MONTH) + " Month "
      + (calReminder.get(Calendar.MONTH) + 1) + " Year "
      + calReminder.get(Calendar.YEAR) + " Hour of Day "
      + calReminder.get(Calendar.HOUR_OF_DAY) + " M "
      + calReminder.get(Calendar.MINUTE));
    }
    // Sets the scheduled time to the reminder hour and minutes
    calReminder.set(Calendar.HOUR_OF_DAY, mReminderHour);
    calReminder.set(Calendar.MINUTE, mReminderMinute);

    return getScheduleDelay(calReminder);

  }

  /**
   * Check the calendar to detect if the alarm is to be rescheduled the next day
   * or can be scheduled now
   * @param a_Calendar
   * @return number of days the schedule is delayed
   */
  protected int getScheduleDelay(Calendar a_Calendar) {
    if (AppConfig.DEBUG) {
      Log.v("PHONEBACKUP_SRV", TAG+"getScheduleDelay ONE_DAY");
    }

    return ONE_DAY;

  }

  /**
   * return the interval between 2 launches of the reminder.
   * @return number of milliseconds per day
   */

  protected long getRepeatInterval() {
    if (AppConfig.DEBUG) {
      Log.v("PHONEBACKUP_SRV", TAG+"getRepeatInterval");
    }
    return AlarmManager.INTERVAL_DAY;
  }

  /**
   * Method used to register the intent filter to receive intents from the
   * alarm manager and to set up the wake lock and the alarm.
   */
  protected void open() {

    if (AppConfig.DEBUG) {
      Log.v("PHONEBACKUP_SRV", TAG+"open");
    }
    mbStarted = true;

    if (!mbRegisteredReceiver) {
      mIntentFilter = new IntentFilter(getActionReminderAlarm());
      if (!TextUtils.isEmpty(getActionResetSettings())) {
        mIntentFilter.addAction(getActionResetSettings());
      }
      mIntentFilter.addAction(getActionSetSchedule());
      mIntentFilter.addAction(getActionSetOnOffSchedule());
      mIntentFilterFull = new IntentFilter(getActionTerminated());
      mIntentFilterFull.addAction(getActionReminderAlarm());
      if (!TextUtils.isEmpty(getActionResetSettings())) {
        mIntentFilterFull.addAction(getActionResetSettings());
      }
      mIntentFilterFull.addAction(getActionSetSchedule());
      mIntentFilterFull.addAction(getActionCannotStart());
      mIntentFilterFull.addAction(getActionStarted());
      mIntentFilterFull.addAction(getActionSetOnOffSchedule());
      // Not exported, so other apps cannot send these actions to this receiver.
      mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
      mbRegisteredReceiver = true;
    }

    PowerManager pm = (PowerManager) mContext
    .getSystemService(Context.POWER_SERVICE);
    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
    mWakeLock.setReferenceCounted(false);

    mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    Intent i = new Intent(getActionReminderAlarm());
    mIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE_INTENT, i, 0);


    mScheduleShareObject = new ScheduleShareObject(SCHEDULE_SHARE_OBJECT, this);

  }

  /**
   * Method to close the receiver.
   */
  protected void close() {

    if (AppConfig.DEBUG) {
      Log.v("PHONEBACKUP_SRV", TAG+"close");
    }

    // Cancel the alarm
    if (mAlarmManager != null) {
      mAlarmManager.cancel(mIntent);
    }

    if (mbRegisteredReceiver) {
      mContext.unregisterReceiver(mBroadcastReceiver);
      mbRegisteredReceiver = false;
    }

    if (mWakeLock != null && mWakeLock.isHeld()) {
      mWakeLock.release();
    }

    mbStarted = false;

  }

  @Override
  public List<IDatabaseComponent> getDatabaseComponents() {
    return null;
  }

  /**
   * Method by which you set the action to be taken by the AlarmReceiver.
   * @param a_Context
   */
  protected abstract void launchAction(Context a_Context);

  /**
   * Method called when the action cannot be started.
   * @param a_Intent
   */
  public abstract void manageActionCannotStart(Intent a_Intent);

  /**
   * Method called when the action sucessfully started.
   * @param a_Intent
   */
  public abstract void manageActionStarted(Intent a_Intent);

  /**
   * Method called when the action is terminated.
   * @param a_Intent
   */
  public abstract void manageActionTerminated(Intent a_Intent);

  /**
   * Return the action string to only reschedule the schedule.
   * @return action string.
   */
  public abstract String getActionSetSchedule();

  /**
   * Return the action string if an on off (boolean) parameter is given for
   * example when sync is enabled or disabled from the control panel
   * @return action string.
   */
  public abstract String getActionSetOnOffSchedule();

  /**
   * Return the action string of the reminder alarm.
   * @return action string.
   */
  public abstract String getActionReminderAlarm();

  /**
   * Method by which you reset all settings of the reminder alarm.
   */
  protected abstract void resetSettings();

  /**
   * return Intent action for reset settings.
   * @return action String for reset settings
   */
  public abstract String getActionResetSettings();

  /**
   * return Intent action for terminated action.
   * @return action String for terminated action
   */
  public abstract String getActionTerminated();

  /**
   * return Intent action for cannot start action
   * @return action String for cannot start action
   */
  public abstract String getActionCannotStart();

  /**
   * return Intent action for start action
   * @return action String for start action
   */
  public abstract String getActionStarted();

  private boolean isProxyManagementEnabled() {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBACKUP_SRV", TAG+"isProxyManagementEnabled()");
    }
    loadConfig();
    boolean mProxyManagementEnabled = true;
    if (mConfigParams != null) {
      String strProxyManagementEnabled = mConfigParams
      .get("ProxyManagementEnabled");
      if (strProxyManagementEnabled != null) {
        mProxyManagementEnabled = Boolean
        .parseBoolean(strProxyManagementEnabled);
      }
    }
    if (AppConfig.DEBUG) {
      Log.d("PHONEBACKUP_SRV", TAG+"isProxyManagementEnabled() returns : "
      + mProxyManagementEnabled);
    }
    return mProxyManagementEnabled;
  }

  public void loadConfig() {
    if (AppConfig.DEBUG) {
      Log.d("PHONEBACKUP_SRV", TAG+"BScheduleManager loadConfig()");
    }
    // Load the configuration product
    DeviceServiceParserConfig config = new DeviceServiceParserConfig();
    config.loadAndParse(mContext.getResources());

    List<ServiceParserConfig.TServiceComponentClass> component = config
    .getServiceComponents();

    for (int i = 0; i < component.size(); i++) {
      ServiceParserConfig.TServiceComponentClass componentClass = component
      .get(i);
      if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP_SRV", TAG+"loadConfig Component name :- "
        + componentClass._name);
      }
      // Get the Sync component
      if (componentClass._name
        .equals("SyncManager")) {

        // Keep the parameters
        mConfigParams = componentClass._parameters;
        break;
      }
    }
  }

}
