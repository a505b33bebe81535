/*
 * Shows the startup screen with the app version, starts the remote backup service, and then
 * decides which screen comes next. On each resume it either opens DiscoverActivity once, runs the
 * OCC check, or calls startApplication. startApplication starts background threads for a minimum
 * display time, SIM MCC polling and an optional access check. Those threads, together with
 * SimMCCObserver and onActivityResult, set the flags mTimeout, mSimReady and mWifiAuthCheckDone
 * and post mStartActivity to the main-thread Handler. startContextActivity moves on only once
 * every required flag is set, and mNextActivityLaunched stops it from launching twice. The OCC
 * path fetches an XML reply, reads its client or error element, and either offers the OCC app
 * through a popup or falls back to startApplication.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.IRemotePhonebackupService;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.DeviceServiceParserConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.BHttpClient;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.io.StringReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
 * Display splash screen while waiting for initializations
 */
public class SplashScreen extends Activity {

    private static final String TAG = "SplashScreen - ";

    /**
     * Minimum time in milliseconds that the timer thread sleeps before it sets mTimeout. The sleep
     * is skipped when AppConfig.ENABLE_OCC_REQUEST is true, so in that case the flag is set at
     * once.
     */
    private static final int SPLASH_MIN_DURATION = 3000; // ms

    /**
     * Request codes for startActivityForResult and the popups; onActivityResult picks its branch
     * by these values, so each one must stay distinct from the others, including the public codes
     * 4 to 6 below.
     */
    private static final int REQUEST_CODE_DEBUG_ACTIVITY = 0;

    private static final int REQUEST_CODE_DISCOVER = 1;

    private static final int REQUEST_CODE_ALERT = 2;

    private static final int REQUEST_CODE_AUTH_NEEDED = 3;
    
    /**
     * Used both as the intent extra read in onCreate and as the saved-state key, so a recreated
     * activity keeps discovery mode.
     */
    public static final String DISCOVER_SERVICE = "discoverservice";

    /**
     * Saved-state key only; it records that DiscoverActivity was already posted, so onResume does
     * not post it again.
     */
    public static final String DISCOVER_LAUNCHED = "discoverlaunched";

	//Constants for OCC responses
	public static final String ERROR_OCC = "error";
	/**
	 * parseOccXml accepts an error element only when its type and subtype attributes equal these
	 * values and its trimmed text equals ERROR_OCC_RESULT, compared ignoring case.
	 */
	public static final String ERROR_OCC_TYPE_NAME = "type";
	public static final String ERROR_OCC_TYPE_VALUE = "5";
	public static final String ERROR_OCC_SUBTYPE_NAME = "subtype";
	public static final String ERROR_OCC_SUBTYPE_VALUE = "25501";
	public static final String ERROR_OCC_RESULT = "User has not already performed a synchronisation.";
	/**
	 * Text values of the client element that parseOccXml acts on; "occ" leads to popUpAlert, and
	 * the other three lead to the normal startup.
	 */
	public static final String CLIENT = "client";
	public static final String CLIENT_OCC = "occ";
	public static final String CLIENT_BACKUP = "backup";
	public static final String CLIENT_RESTORE = "restore";
	public static final String CLIENT_NATIVE = "native";
	
    public static final int REQUEST_CODE_OCC_PRESENT = 4;
    public static final int REQUEST_CODE_OCC_ABSENT = 5;
    public static final int REQUEST_CODE_AUTH_NEEDED_BEFORE_OCC = 6;
    /**
     * Milliseconds; used as both connect and socket timeout by the two OCC requests, and as the
     * socket timeout only in sendRequest, whose connect timeout is 60000.
     */
    public static final int OCC_TIMEOUT = 15000;

	//Context member to be used inside the activity
    private Context mContext;
    /**
     * Read from the "firstLaunch" preference, which defaults to true; the access check in
     * startApplication runs only while it is true, and startContextActivity reads it again before
     * choosing a screen.
     */
    protected boolean mFirstLaunch ; 
    
    
    /**
     * True when the starting intent carries DISCOVER_SERVICE; onResume then shows DiscoverActivity
     * instead of starting the normal flow.
     */
    private boolean mLaunchDiscovery = false;

    private boolean mDiscoveryLaunched = false;

    /**
     * Readiness flags that startContextActivity checks. Nothing in this class sets any of them
     * back to false once it has become true.
     */
    private boolean mTimeout;

    private boolean mSimReady;

    private boolean mNextActivityLaunched;

    private boolean mWifiAuthCheckDone;

    /**
     * Created while the activity is built on the main thread, so every Runnable posted to it runs
     * on the main thread, even when posted from a worker thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Posted by each source of readiness. Posting it several times is harmless, because
     * startContextActivity returns early until all conditions hold and does nothing after the
     * first launch.
     */
    private final Runnable mStartActivity = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG + "mStartActivity.run()");
            startContextActivity();
        }
    };

    /**
     * Opens DiscoverActivity for a result; its answer is handled in the REQUEST_CODE_DISCOVER
     * branch of onActivityResult.
     */
    private final Runnable mDisplayDiscover = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG + "mDisplayDiscover.run()");
            Intent i = new Intent(mContext, DiscoverActivity.class);
            startActivityForResult(i, REQUEST_CODE_DISCOVER);
        }
    };
    
    /**
     * Lets the OCC worker threads run startApplication on the main thread, where that method
     * updates views and registers a receiver.
     */
    private final Runnable mStartApplication = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG + "mStartApplication.run()");
            startApplication();
        }
    };

    /**
     * Filled by loadConfig with the parameters of the component named "SyncManager"; it stays null
     * until loadConfig finds one.
     */
    private ServiceParserConfig.TServiceParameters mConfigParams;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onCreate=====");
        }
        super.onCreate(icicle);
        mContext = this;
        // The instance is not stored; only the constructor call with the app resources matters
        // here.
        new AppConfig(getResources());
        // setPackage limits the action-named intent to this app's own package, which gives the
        // service a specific target.
        startService(new Intent(IRemotePhonebackupService.class.getName()).setPackage(getPackageName()));
        // requestWindowFeature must come before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splashscreen_activity);
        TextView text = (TextView) findViewById(R.id.splash_version);
        String str = getString(R.string.version_prefix);
        // If the package lookup fails, the label shows the version prefix alone.
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            str += packageInfo.versionName;
        } catch (Exception e) {
            // nothing to do !
        }
        text.setText(str);
        mLaunchDiscovery = getIntent().getBooleanExtra(DISCOVER_SERVICE, false);
    }

    /**
     * start the logic of the application
     */
    private void startApplication() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "startApplication");
        }
        
        // With MCC-specific behaviour off, the SIM step counts as done at once. mSimCountry 1
        // matches neither the upgrade values (2, 3) nor the quit values (0, 4) in
        // startContextActivity, and because mSimReady is true no polling thread is started.
        if(AppConfig.MCC_SPECIFIC_BEHAVIOUR == false)
        {
        	// Set sim info to be ready
        	mSimCountry = 1;
        	mSimReady = true;
        }
        // Read before the access check below, which runs only on the first launch.
        mFirstLaunch = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
        // wait for a minimum splash duration
        Thread t = new Thread() {

            @Override
            public void run() {
                // Timer thread: it sets mTimeout after the sleep and then posts mStartActivity. If
                // the sleep is interrupted, mTimeout stays false, so that post finds the timer
                // unfinished and returns.
                try {
                	if (!AppConfig.ENABLE_OCC_REQUEST) 
                	{
                		sleep(SPLASH_MIN_DURATION);
                	}
                	mTimeout = true;
                }
                catch (Exception e) {
                }

                mHandler.post(mStartActivity);
            }
        };
        t.start();

        // update preferences
        if (PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
                "neverlaunched", true) == true) {
            // The flag is written only while it is still true, so later launches skip the write.
            PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME,
                    "neverlaunched", false);
        }

        // check sim card info
        if (!mSimReady) {
            // Matches the result broadcast that PhoneStateManager.getSimMCC answers with;
            // SimMCCObserver handles it.
            mIntentFilterSim = new IntentFilter("com.dalvato.service.phonebackup.mccresult");

            // startApplication can run again, for example on a later resume, so any earlier
            // observer is unregistered first and only one receiver stays registered.
            if (mSimMCCObserver != null) {
                unregisterReceiver(mSimMCCObserver);
            }
            mSimMCCObserver = new SimMCCObserver();
            // Not exported, so other apps cannot send the result to this receiver.
            registerReceiver(mSimMCCObserver, mIntentFilterSim, Context.RECEIVER_NOT_EXPORTED);

            // Inside the anonymous Thread, "this" would refer to the thread, so the activity is
            // captured here for getSimMCC.
            final SplashScreen screen = this;
            Thread t2 = new Thread() {
                @Override
                public void run() {

                    // Asks for the SIM MCC every 2 seconds until SimMCCObserver or onDestroy sets
                    // mAbortSimTimer. Nothing in this class resets that flag, so once a result has
                    // arrived, any later polling thread ends before its first request.
                    while (!mAbortSimTimer) {
                        try {
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBACKUP", TAG
                                        + "startApplication request SIM MCC");
                            }
                            PhoneStateManager.getSimMCC(screen);
                            // Exceptions, including an interrupted sleep, are swallowed, so
                            // polling continues until mAbortSimTimer is set.
                            sleep(2000);
                        }
                        catch (Exception e) {
                        }
                    }
                }

            };
            t2.start();
        }

        // When this config flag is false, mWifiAuthCheckDone is never set here, but
        // startContextActivity does not check it in that case either.
        if (AppConfig.CHECK_WIFI_AUTH_AT_LAUNCH) {
            // Only a first launch with isWifiNetWork true makes the server call; in every other
            // case the check counts as done at once in the else branch.
            if (PhoneStateManager.isWifiNetWork(this) && mFirstLaunch) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG
                            + "startApplication - wifi detected, checking authentication");
                }

                // update label to show loading
                TextView text = (TextView) findViewById(R.id.splash_step);
                // Shows a step label while the network request below is running.
                text.setVisibility(View.VISIBLE);
                text.setText(R.string.splash_step);

                Thread t1 = new Thread() {
                    @Override
                    public void run() {
                        // The URL comes from the default account when one exists, otherwise from
                        // SyncManager, and "?checkaccess=true" is appended before the request.
                        final TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext,
                                0);
                        String syncServerURL = null;
                        if (syncAccount != null) {
                            syncServerURL = syncAccount.SyncServerUrlWifi;
                        } else {
                            syncServerURL = SyncManager.getServerUrlWifi(mContext);
                        }

                        // sendRequest returns the HTTP status, 403 when the "wassup" cookie is
                        // missing, or -1 after an exception or a missing status line.
                        int statusCode = sendRequest(syncServerURL + "?checkaccess=true");

                        switch (statusCode) {
                            // On 200 the check is done and startup moves on. On 403
                            // AuthNeededActivity decides the outcome. Any other value, including
                            // -1, shows the error popup, and closing it finishes this screen
                            // through REQUEST_CODE_ALERT.
                            case HttpStatus.SC_OK:
                                mWifiAuthCheckDone = true;
                                mHandler.post(mStartActivity);
                                break;
                            case HttpStatus.SC_FORBIDDEN:
                                Intent i = new Intent(SplashScreen.this, AuthNeededActivity.class);
                                startActivityForResult(i, REQUEST_CODE_AUTH_NEEDED);
                                break;
                            default:
                                if (AppConfig.DEBUG)
                                    Log.d("PHONEBACKUP", TAG
                                            + "default case of sendRequest run");
                                PopupActivity.launchPopupNoNegative(
                                			SplashScreen.this, R.string.popup_error_title,
                                			R.string.popup_updated_network_issue_text,
                                			R.string.button_ok, REQUEST_CODE_ALERT);
                                break;
                        }

                    }
                };
                t1.start();
            }
            else {
                // no wifi network or not first launch, no need to check
                mWifiAuthCheckDone = true;
            }
        }
    }
    /**
     * When isWifiNetWork is true, sendRequestBeforeOCC first checks access and parses only after a
     * 200 reply. Otherwise parseOccXml runs at once, on its own thread because it does network
     * I/O, which the platform refuses on the main thread.
     */
    private void checkForOcc()
	{
    	Log.d("PHONEBACKUP", TAG + "checkForOcc---");
    	
    	if(PhoneStateManager.isWifiNetWork(mContext))
    	{
    		Log.d("PHONEBACKUP", TAG + "------run for wifi-------");
    		sendRequestBeforeOCC();
    	}
    	else
    	{
    		Log.d("PHONEBACKUP", TAG + "------run for 3g-------");
    		 	Thread t3g = new Thread(new Runnable() {
         		 public void run() {
         			 parseOccXml();  
         		 }
          		});
    		 	t3g.start();

    	}

	}

    /**
     * Set to 1 when MCC behaviour is off, otherwise taken from the broadcast extra "simCountry"
     * with default 0; passed on to WelcomeActivity.
     */
    private int mSimCountry;

    /**
     * Written on the main thread by SimMCCObserver and onDestroy and read in the polling loop, so
     * volatile makes the new value visible to that thread.
     */
    private volatile boolean mAbortSimTimer;

    private IntentFilter mIntentFilterSim;

    private SimMCCObserver mSimMCCObserver;

    /**
	 * This method is used to parse occ response xml file.
	 */
	private void parseOccXml() 
	{
		// Runs on a worker thread. It fetches the reply and walks the XML events; whenever several
		// elements match, the last one wins. The outcomes are: "occ" leads to popUpAlert; backup,
		// restore, native or the error text lead to posting startApplication; anything else
		// finishes the screen, but only if a reply arrived.
		Log.d("PHONEBACKUP", TAG + "parseOccXml");

		// Starts empty, so a reply with no matching element falls through every final comparison.
		String httpResponse = "";
		String httpResXmlString ;
		
		// The transport is chosen again here, because parseOccXml is also reached through
		// sendOccRequest and sendRequestBeforeOCC.
		if(PhoneStateManager.isWifiNetWork(mContext))
		{
			Log.d("PHONEBACKUP", TAG
					+ "occ check for/through wifi ");

			  httpResXmlString = sendOCCCheckRequestwifi();
		}
		else
		{
			Log.d("PHONEBACKUP", TAG
					+ "Occ Check for/through 3g");
			 
			  httpResXmlString = sendOCCCheckRequest();
		}
		
        try {
        	if(httpResXmlString != null)
			{
				  XmlPullParser xpp = null;
				  XmlPullParserFactory.newInstance().setNamespaceAware(true);
				  xpp = XmlPullParserFactory.newInstance().newPullParser();
				  xpp.setInput(new StringReader(httpResXmlString));
				  int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {

					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
					case XmlPullParser.END_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						// nextText returns the element's text and leaves the parser on its
						// END_TAG. For example, <client>Backup</client> sets httpResponse to
						// "Backup", which later matches CLIENT_BACKUP ignoring case.
						if (xpp.getName().equalsIgnoreCase(CLIENT)) {
							String occ_text = xpp.nextText();
							Log.d("PHONEBACKUP", TAG + "parseOccXml client is :" + occ_text);
							if (occ_text.equalsIgnoreCase(CLIENT_OCC)) {

								Log.d("PHONEBACKUP", TAG + "Inside parseOccXml found occ in response");

								httpResponse = occ_text;
							}
							else if (occ_text.equalsIgnoreCase(CLIENT_BACKUP)|| occ_text.equalsIgnoreCase(CLIENT_RESTORE)|| occ_text.equalsIgnoreCase(CLIENT_NATIVE)) {

								Log.d("PHONEBACKUP", TAG + "parseOccXml client is backup or restore or native");

								httpResponse = occ_text;
							}
						}
						else if (xpp.getName().equalsIgnoreCase(ERROR_OCC) && xpp.getAttributeCount() > 0) {
							if (AppConfig.DEBUG)
								Log.d("PHONEBACKUP", TAG + "Error Response from Occ ERROR_OCC :" + ERROR_OCC);
							if (xpp.getAttributeCount() > 0) {
								if (AppConfig.DEBUG)
									Log.d("PHONEBACKUP", TAG + "getAttributeCount :" + xpp.getAttributeCount());
								// Both attributes are looked up with a null namespace. The reply
								// counts as the error result only if both values match exactly and
								// the element text, after trimming, matches ERROR_OCC_RESULT.
								String errSubTypeValue = xpp.getAttributeValue(null, ERROR_OCC_SUBTYPE_NAME);
								String errTypeValue = xpp.getAttributeValue(null, ERROR_OCC_TYPE_NAME);
								if (AppConfig.DEBUG)
									Log.d("PHONEBACKUP", TAG + "error Sub Type Value :" + errSubTypeValue
											+ "error Type Value :" + errTypeValue);

								if (errSubTypeValue.equals(ERROR_OCC_SUBTYPE_VALUE)
										&& errTypeValue.equals(ERROR_OCC_TYPE_VALUE)) {
									String occ_text = xpp.nextText().trim();
									if (AppConfig.DEBUG)
										Log.d("PHONEBACKUP", TAG + "occ_text : " + occ_text);

									if (occ_text.equalsIgnoreCase(ERROR_OCC_RESULT)) {
										if (AppConfig.DEBUG)
											Log.d("PHONEBACKUP", TAG + "occ_text :" + occ_text);

										httpResponse = occ_text;
										if (AppConfig.DEBUG)
											Log.d("PHONEBACKUP", TAG + "httpResponse :" + httpResponse);
									}
								}
							}
						}
						else if (eventType == XmlPullParser.TEXT) {
							Log.d("PHONEBACKUP", TAG + "parseOccXml---client/text===" + xpp.getText());
						}
						break;
					}
					// Advances to the next event; after nextText that is whatever follows the
					// element's end tag.
					eventType = xpp.next();
				}
			
			}

			if (httpResponse.equalsIgnoreCase(CLIENT_OCC)) {
				popUpAlert();
			} else if (httpResponse.equalsIgnoreCase(CLIENT_BACKUP) ||httpResponse.equalsIgnoreCase(CLIENT_RESTORE)
					||httpResponse.equalsIgnoreCase(CLIENT_NATIVE)|| httpResponse.equalsIgnoreCase(ERROR_OCC_RESULT)) {
                // Undoes the true value that popUpAlert writes, since these replies continue with
                // the normal startup.
                PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "HideNotificationAfterPopUp", false);
				mHandler.post(mStartApplication);
            }
			else{
				// A null reply means the request method already showed a popup or posted
				// startApplication, so the screen is left open for that outcome.
				if(httpResXmlString != null)
                    finish();
			}
		}
		catch (Exception e) {
            // Any parsing failure falls back to the normal startup instead of ending the screen.
            e.printStackTrace();
            	mHandler.post(mStartApplication); 
        }
	}
	
	/**
	 * The URL is chosen in this order: the account's SyncOccWifiUrl, then SyncManager, then
	 * AppConfig.SYNC_OCC_WIFI_URL when the result is empty. The body is returned whatever the
	 * status code, so parseOccXml reads error pages too; null comes back when the cookie is
	 * missing or an exception occurs.
	 */
	public String sendOCCCheckRequestwifi() {
		Log.d("PHONEBACKUP", TAG
				+ "sendOCCCheckRequest for wifi");
		 String xml = null;
		final TVoxSyncAccount syncAccount = TVoxSyncAccount
				.getDefault(mContext, 0);
		String syncOccWifiURL = null;
		if (syncAccount != null) {
			syncOccWifiURL = syncAccount.SyncOccWifiUrl;
		} else {
			syncOccWifiURL = SyncManager
					.getOccWifiUrl(mContext);
		}
		if (TextUtils.isEmpty(syncOccWifiURL)) {
			syncOccWifiURL = AppConfig.SYNC_OCC_WIFI_URL;
		}
		
		Log.d("PHONEBACKUP", TAG
				+ "sendOCCCheckRequest for wifi final syncOccWifi URL :" +syncOccWifiURL);
		
		try {
			HttpParams httpParams = new BasicHttpParams();
			
			HttpConnectionParams.setConnectionTimeout(httpParams,OCC_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, OCC_TIMEOUT);
			BHttpClient httpClient = new BHttpClient(mContext, true,
					httpParams, "jsessionid");
			// Without the "wassup" cookie no request is sent; the normal startup is posted and
			// null is returned.
			if (httpClient.hasCookie("wassup")) {

				HttpGet httpGet = null;
				httpGet = new HttpGet(syncOccWifiURL);

				HttpResponse httpResponse = httpClient.executeWithCookies(httpGet);

				HttpEntity httpEntity = httpResponse.getEntity();
				// The body is read before the status; the status here is only logged and never
				// changes the return value.
				xml = EntityUtils.toString(httpEntity);

				StatusLine status = httpResponse.getStatusLine();
				if (AppConfig.DEBUG)
					Log.d("PHONEBACKUP", TAG + "status in occWifiRequest-----"
							+ status);

				if (status != null) {
					int statusCode = status.getStatusCode();
					if (AppConfig.DEBUG)
						Log.d("PHONEBACKUP", TAG + "statusCode--inoccwifirequest-----"
								+ statusCode);
				}
				// Don't forget to abort the HttpGet or HttpPost in order to free used resources
				httpGet.abort();

			}

			else {
				if(AppConfig.DEBUG) {
					Log.d("PHONEBACKUP", TAG + "No Wass up calling startApplication");}
				
				mHandler.post(mStartApplication); 
			}

		} catch (Exception e) {
			//Show popup on network error
			PopupActivity.launchPopupNoNegative(SplashScreen.this, R.string.popup_error_title,
					R.string.popup_updated_network_issue_text,R.string.button_ok, REQUEST_CODE_ALERT); 

		} 
		return xml;
	}

	/**
	 * Writes HideNotificationAfterPopUp as true, then offers either to open or to install the OCC
	 * app. The user's choice returns as REQUEST_CODE_OCC_PRESENT or REQUEST_CODE_OCC_ABSENT.
	 */
	private void popUpAlert() {
		Log.d("PHONEBACKUP",TAG + "popUpAlert-----");
        PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "HideNotificationAfterPopUp", true);
		// Start new activity, check if occ is installed or not

		boolean isOccInstalled = checkOcc(mContext);
		if (isOccInstalled) {
			// confirmation from user
			PopupActivity.launchPopupNoNegative(this,
					R.string.popup_occ_title, R.string.occ_present_text,
					R.string.button_occ_continue,
					REQUEST_CODE_OCC_PRESENT);
		} else {
			// Install it from market

			PopupActivity.launchPopupNoNegative(this,
					R.string.popup_occ_title, R.string.occ_absent_text,
					R.string.button_occ_installer,
					REQUEST_CODE_OCC_ABSENT);
		}
	}

	/**
	 * Checks the fixed package name of the OCC app; the same name is used to launch it in
	 * onActivityResult.
	 */
	public static boolean checkOcc(Context context) {
		boolean installed = appInstalledOrNot(context,
				"com.orange.fr.cloudorange");

		return installed;
	}

	private static boolean appInstalledOrNot(Context context, String pckName) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent; that
			// exception is the only way this method returns false.
			pm.getPackageInfo(pckName, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
    
    /**
     * Returns only the HTTP status; the body is never read. It gives -1 after an exception or with
     * no status line, and 403 when the "wassup" cookie is missing, so callers treat a missing
     * cookie the same way as a refusal from the server.
     */
    private int sendRequest(final String url) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "-----sendRequest---- ");
        }

        int statusCode = -1;
        try {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG + "sendRequest - URL = " + url);
            HttpParams httpParams = new BasicHttpParams();
            // The connect timeout here is 60000 ms, longer than the OCC_TIMEOUT used for reads.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, SplashScreen.OCC_TIMEOUT);
            BHttpClient httpClient = new BHttpClient(mContext, true, httpParams, "jsessionid");
            if (httpClient.hasCookie("wassup")) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG
                            + "-----httpClient.hasCookie(AuthNeededActivity.COOKIE_NAME)--inside----- ");
                }
                final HttpGet httpGet = new HttpGet(url);
                final HttpResponse httpResponse = httpClient.executeWithCookies(httpGet);
                final StatusLine status = httpResponse.getStatusLine();
                if (status != null) {
                    statusCode = status.getStatusCode();
                }

                // Don't forget to abort the HttpGet or HttpPost in order to free used resources
                httpGet.abort();
            }
            else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG
                            + "-----statusCode = HttpStatus.SC_FORBIDDEN;--inside else----- ");
                }
                statusCode = HttpStatus.SC_FORBIDDEN;
            }
        }
        catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "exception with sendRequest", e);
            }
        }

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG
                    + "sendRequest - return status code = " + statusCode);
        }
        return statusCode;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onRestoreInstanceState");
        }
        // onRestoreInstanceState runs before onResume, so a restored mDiscoveryLaunched keeps
        // DiscoverActivity from opening a second time after recreation.
        if (savedInstanceState != null) {
            mLaunchDiscovery = savedInstanceState.getBoolean(DISCOVER_SERVICE);
            mDiscoveryLaunched = savedInstanceState.getBoolean(DISCOVER_LAUNCHED);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onResume");
        }

        // onResume runs again after every child screen or popup closes, so the OCC check or
        // startApplication also runs again on each return in the non-discovery case.
        if (mLaunchDiscovery) {
            if (!mDiscoveryLaunched) {
                // The Runnable is posted rather than called directly, so DiscoverActivity opens
                // after this resume has completed.
                mHandler.post(mDisplayDiscover);
                mDiscoveryLaunched = true;
            }
        }
        else {
        	if(AppConfig.ENABLE_OCC_REQUEST)
             {
            	 if(AppConfig.DEBUG) { Log.d("PHONEBACKUP", TAG + "ENABLE_OCC_REQUEST-------"+AppConfig.ENABLE_OCC_REQUEST);}
          	  checkForOcc();
             }
            else
            	startApplication();
        }

        super.onResume();
    }
    
    /**
     * Closing this popup leads to the REQUEST_CODE_ALERT branch, which finishes the screen.
     */
    private void networkError()
    {
    	PopupActivity.launchPopupNoNegative(this, R.string.popup_error_title,
    			R.string.popup_updated_network_issue_text,
    			R.string.button_ok, REQUEST_CODE_ALERT);
    }
    
    private void sendOccRequest()
    {
    	// Only when a connection exists does it parse, on a new thread; otherwise it shows the
    	// network error popup.
    	if(PhoneStateManager.isNetworkConnected(mContext))
		 {
    		if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP",TAG + "-------checck network------"+PhoneStateManager.isNetworkConnected(mContext));
			}
		 Thread t3g = new Thread(new Runnable() {
			 public void run() {
				 parseOccXml();  
			 }
		});
		t3g.start();
		 }
		 else
		 {
			 if(AppConfig.DEBUG) {
					Log.d("PHONEBACKUP",TAG + "-------checck network------"+PhoneStateManager.isNetworkConnected(mContext));
				}
			 
    		 networkError();
	  }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onSaveInstanceState");
        }
        // Saves both discovery flags under the keys that onRestoreInstanceState reads.
        outState.putBoolean(DISCOVER_SERVICE, mLaunchDiscovery);
        outState.putBoolean(DISCOVER_LAUNCHED, mDiscoveryLaunched);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onPause");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Makes the polling thread stop after its current sleep.
        mAbortSimTimer = true;
        if (mSimMCCObserver != null) {
            // The field is set to null afterwards so that SimMCCObserver does not unregister the
            // receiver a second time, which would throw.
            unregisterReceiver(mSimMCCObserver);
            mSimMCCObserver = null;
        }
        super.onDestroy();
    }

    /**
     * This method is called after the splashscreen is over
     */
    protected void startContextActivity() {
        // Runs on the main thread through mStartActivity. Each missing condition causes an early
        // return, so only the post that arrives after the last required flag is set gets through.
        // For example, with MCC behaviour, the access check and OCC all off, mSimReady is true at
        // once and the timer's post after 3000 ms launches the next screen.
        if (!mNextActivityLaunched) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "startContextActivity");
            }
            // check if all requested steps are OK
            if (!mTimeout) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG
                            + "startContextActivity splash timeout not over");
                }
                return;
            }
            if (!mSimReady) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG
                            + "startContextActivity sim info not yet available");
                }
                return;
            }
            if (AppConfig.CHECK_WIFI_AUTH_AT_LAUNCH) {
                if (!mWifiAuthCheckDone) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBACKUP", TAG
                                + "startContextActivity wifi auth check not over");
                    }
                    return;
                }
            }
            // do not launch again
            mNextActivityLaunched = true;

            // If not a new installation, then force term and condition to true
            final boolean firstuse = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
                    "firstLaunch", true);
            // Upgrade case: not a first launch and mSimCountry is 2 or 3. Terms validation is
            // forced to true. Then, if "firstsync" is true and the slow-sync flag is false, that
            // flag is set to true, so on the next launch this check finds it true and writes
            // nothing.
            if(firstuse == false && (mSimCountry == 3 || mSimCountry == 2)) { // upgrade case
                boolean bTermAndCondition = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
                        "termsValidation", false);
                if(bTermAndCondition == false) { // T&C not validated before installation
                	PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME,
                			"termsValidation", true);
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP", TAG + "setting PREFS_TERMS_VALIDATED to true after application upgrade");
                }

                boolean bIsUpgrade = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstsync", false);
                boolean isUpgrade = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,PreferencesManager.SLOW_SYNC_AFTER_EXPORT_MODE_SYNC, false);
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG + "Check FIRST_SYNC before setting SLOW_SYNC_AFTER_EXPORT_MODE_SYNC "+ bIsUpgrade +" :" +isUpgrade);
                if(bIsUpgrade && !isUpgrade) { // upgrade case of full mode
                    //Give full mode slow sync
                    PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, PreferencesManager.SLOW_SYNC_AFTER_EXPORT_MODE_SYNC, true);
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP", TAG + "setting SLOW_SYNC_AFTER_EXPORT_MODE_SYNC to true after application upgrade");
                }
            }
            // The "firstLaunch" preference is read again here rather than reusing the value from
            // startApplication.
            mFirstLaunch = PreferenceManagerSql.getBoolean(mContext, PreferencesManager.PREFS_NAME,
			  "firstLaunch", true);
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG
                        + "startContextActivity starting welcome activity mFirstLaunch :" +mFirstLaunch);
            // Three routes. A first launch opens WelcomeActivity with mSimCountry. With MCC
            // behaviour on and mSimCountry 0 or 4, WelcomeActivity also opens and the screen
            // finishes. Every other case opens PhoneBackupActivity.
            if (mFirstLaunch) {
                startActivity(new Intent(this, WelcomeActivity.class).
                        putExtra("simCountry", mSimCountry));
            }
            else if(AppConfig.MCC_SPECIFIC_BEHAVIOUR && (mSimCountry == 0 || mSimCountry == 4)) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG
                            + "not FR nor UK sim quit the application");
                startActivity(new Intent(this, WelcomeActivity.class).
                        putExtra("simCountry", mSimCountry));
                finish();
            }

            else {
                startActivity(new Intent(this, PhoneBackupActivity.class));
            }
            finish();
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onActivityResult");
        }
        // Results 10 and 11 both clear "neverlaunched". Only 10 continues with startApplication;
        // 11 and any other result, such as back, finish with RESULT_CANCELED.
        if (requestCode == REQUEST_CODE_DISCOVER) {
            switch (resultCode) {
                case 10:
                    PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME,
                                    "neverlaunched", false);
                    startApplication();
                    break;
                case 11:
                    PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME,
                                    "neverlaunched", false);
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                default:
                    // back
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
        else if (requestCode == REQUEST_CODE_ALERT) {
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (requestCode == REQUEST_CODE_AUTH_NEEDED) {
            if (resultCode == RESULT_OK) {
                mWifiAuthCheckDone = true;
                mHandler.post(mStartActivity);
            }
            else {
                finish();
            }
        }
        else if (requestCode == REQUEST_CODE_AUTH_NEEDED_BEFORE_OCC) {
            // This only marks the check as done. onResume, which follows onActivityResult, then
            // runs checkForOcc again.
            if (resultCode == RESULT_OK) {
                mWifiAuthCheckDone = true;
            }
            else {
                finish();
            }
        }
        else if (requestCode == REQUEST_CODE_OCC_PRESENT) {
            // Turns off automatic backup and the reminder, opens the OCC app through its launch
            // intent, and finishes with RESULT_OK.
            if (resultCode == RESULT_OK){ 
            //start OCC
                disableAutoSyncAndReminder();
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.orange.fr.cloudorange");

            	startActivity(LaunchIntent);
            	
                setResult(RESULT_OK);
                finish();
            }
            else {
                finish();
                
            }
        }
        else if (requestCode == REQUEST_CODE_OCC_ABSENT) {
            // Turns off automatic backup and the reminder, then opens the app's store page with
            // ACTION_VIEW.
            if (resultCode == RESULT_OK) {

            	// Install it
                // open the Play Store page for OCC
                disableAutoSyncAndReminder();
            	Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.orange.fr.cloudorange"));
            	startActivity(browserIntent);
            	finish();
            }
            else {
                finish();
            }
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
    
    public void disableAutoSyncAndReminder()
    {
        // Writes "backupmode" as 1 and "reminder" as false in the shared preferences.
        PreferenceManagerSql.setInt(mContext, PreferencesManager.PREFS_NAME,
                "backupmode", 1);
        PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder",
                false);
        // Disable reminder
        PreferenceManagerSql.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder",
                false);
        if (AppConfig.DEBUG)
            Log.e("PHONEBACKUP",
                    "disableAutoSyncAndReminder ----- in SplashScreen");
    }

    /**
     * Request used when isWifiNetWork is false. The URL comes from the account, then SyncManager,
     * then AppConfig.SYNC_OCC_URL when it is empty. Unlike the Wi-Fi request, it does not need the
     * "wassup" cookie. The body is returned whatever the status; on an exception a popup is shown
     * and null is returned.
     */
    private String sendOCCCheckRequest() {
        Log.d("PHONEBACKUP", TAG + "sendOCCCheckRequest---");

        Log.d("PHONEBACKUP", TAG + "sendOCCCheckRequest---http request=========_------------");
        String xml = null;
        try {

            int statusCode = -1;
            final TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
            String syncOccURL = null;
            if (syncAccount != null) {
                syncOccURL = syncAccount.SyncOccUrl;
            } else {
                syncOccURL = SyncManager.getOccUrl(mContext);
            }
            if (!TextUtils.isEmpty(syncOccURL)) {
                Log.d("PHONEBACKUP", TAG + "sendOCCCheckRequest-syncOccURL====-"
                        + syncOccURL);
            } else {
                Log.d("PHONEBACKUP", TAG + "sendOCCCheckRequest-AppConfig.SYNC_OCC_URL====-"
                        + AppConfig.SYNC_OCC_URL);
                syncOccURL = AppConfig.SYNC_OCC_URL;
            }

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "sendoccRequest - URL = " + syncOccURL);
            }

            HttpParams httpParams = new BasicHttpParams();
            // add the APN proxy when not on wifi
			if (!PhoneStateManager.isWifiNetWork(mContext)
					&& isProxyManagementEnabled()) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBACKUP_SRV",TAG+ "adding APN proxy to request");
				}
				String proxyHost = Proxy.getDefaultHost();
				int proxyport = Proxy.getDefaultPort();
				if (!TextUtils.isEmpty(proxyHost) && proxyport > 0) {
					if (AppConfig.DEBUG) {
						AndroidDBLogger.debug("BHttpConnection use proxy : "
								+ proxyHost + " proxy port " + proxyport);
					}

					HttpHost proxy = new HttpHost(proxyHost, proxyport);
					httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}

			HttpConnectionParams.setConnectionTimeout(httpParams,OCC_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, OCC_TIMEOUT);
			// Cookies are switched on right after construction and before the request is sent.
			BHttpClient httpClient = new BHttpClient(mContext, false,httpParams, "jsessionid");
            httpClient.setCookieEnable(true);

            final HttpGet httpGet = new HttpGet(syncOccURL);

            final HttpResponse httpResponse = httpClient.executeWithCookies(httpGet);

            final HttpEntity httpEntity = httpResponse.getEntity();
            xml = EntityUtils.toString(httpEntity);

            final StatusLine status = httpResponse.getStatusLine();
            if (status != null) {
                statusCode = status.getStatusCode();
            }

            // Don't forget to abort the HttpGet or HttpPost in order to free used resources
            httpGet.abort();

            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG
                        + "sendRequest - return status code == " + statusCode + "&&&&&Response : " + xml);
            }
        } 
        catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "exception with sendRequest", e);
            }
            PopupActivity.launchPopupNoNegative(
            			this, R.string.popup_error_title,
            			R.string.popup_updated_network_issue_text,
            			R.string.button_ok, REQUEST_CODE_ALERT);

        } finally {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG + "finally block execute---------");
        }

        return xml;
    }
    
    /**
	 * This method is used to send status request
	 */
	public void sendRequestBeforeOCC() {
		// Runs the access check on a worker thread against the Wi-Fi OCC URL. On 200 it marks the
		// check done and parses on the same thread, where parseOccXml sends a second request for
		// the body. On 403 AuthNeededActivity decides; any other status shows the error popup.
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "sendRequestBeforeOCC - --");

		Thread t = new Thread() {
			@Override
			public void run() {
				final TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
				String syncOccWifiURL = null;
				if (syncAccount != null) {
					syncOccWifiURL = syncAccount.SyncOccWifiUrl;
				} else {
					syncOccWifiURL = SyncManager.getOccWifiUrl(mContext);
				}
				if (TextUtils.isEmpty(syncOccWifiURL)) {
					syncOccWifiURL = AppConfig.SYNC_OCC_WIFI_URL;
				}
				Log.d("PHONEBACKUP", TAG + "sendOCCCheckRequestwifi---final hit--syncOccWifiURL---==="
						+ syncOccWifiURL);

				int statusCode = sendRequest(syncOccWifiURL);
				if (AppConfig.DEBUG)
					Log.d("PHONEBACKUP", TAG + "statusCode---sendRequestBeforeOCC--------"
							+ statusCode);

				switch (statusCode) {
				case HttpStatus.SC_OK:
					mWifiAuthCheckDone = true;
					parseOccXml();
					break;
				case HttpStatus.SC_FORBIDDEN:
					// the authentication result comes back in onActivityResult
					Intent i = new Intent(SplashScreen.this, AuthNeededActivity.class);
					 startActivityForResult(i, REQUEST_CODE_AUTH_NEEDED_BEFORE_OCC);
					break;
				default:
					if (AppConfig.DEBUG)
						Log.d("PHONEBACKUP", TAG + "default case of sendRequest run");
					PopupActivity.launchPopupNoNegative(SplashScreen.this, R.string.popup_error_title,
							R.string.popup_updated_network_issue_text,
							R.string.button_ok, REQUEST_CODE_ALERT);
					break;
				}

			}
		};
		t.start();
	}
    
    /**
	 * This method is used to check whether proxy setting has to enable or not.
	 * 
	 * @return true if proxy setting enabled else false.
	 */
	private boolean isProxyManagementEnabled() {

		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "isProxyManagementEnabled()");

		// Defaults to true; only a non-null "ProxyManagementEnabled" value changes it.
		// Boolean.parseBoolean gives true only for "true" in any case, so for example "yes" turns
		// proxy use off.
		boolean mProxyManagementEnabled = true;

		// The configuration is loaded and parsed again from resources on every call.
		loadConfig();

		if (mConfigParams != null) {
			String strProxyManagementEnabled = mConfigParams.get("ProxyManagementEnabled");

			if (strProxyManagementEnabled != null)
				mProxyManagementEnabled = Boolean.parseBoolean(strProxyManagementEnabled);
		}
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG
					+ "isProxyManagementEnabled() returns : " + mProxyManagementEnabled);
		return mProxyManagementEnabled;
	}
	
	/**
	 * Keeps the parameters of the first component whose name is exactly "SyncManager". If none is
	 * found, mConfigParams keeps its earlier value, which starts as null.
	 */
	public void loadConfig() {
		
		if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP_SRV", TAG + "loadConfig ");

		DeviceServiceParserConfig parserConfig = new DeviceServiceParserConfig();
		parserConfig.loadAndParse(getResources());

		List<ServiceParserConfig.TServiceComponentClass> component = parserConfig
				.getServiceComponents();

		for (int i = 0; i < component.size(); i++) {
			ServiceParserConfig.TServiceComponentClass componentClass = component.get(i);
			if (AppConfig.DEBUG)
				Log.d("PHONEBACKUP_SRV", TAG
						+ "loadConfig Component name :- " + componentClass._name);
			if (componentClass._name.equals("SyncManager")) {
				mConfigParams = componentClass._parameters;
				break;
			}
		}

	}

    /**
     * Observe the SIM MCC result
     */
    public class SimMCCObserver extends BroadcastReceiver {
        /**
         * Registered without a Handler, so onReceive runs on the main thread and can safely update
         * the same fields as the rest of the activity.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG)
                Log.v("PHONEBACKUP_SRV", TAG + "SimMCCObserver::onReceive "
                        + intent.getAction());

            // 1- process intent
            if (intent.getAction().equalsIgnoreCase("com.dalvato.service.phonebackup.mccresult")) {
                // Ends SIM polling and unregisters the receiver, so only the first result is used.
                // The null check covers the case where onDestroy has already unregistered it.
                mAbortSimTimer = true;
                if (mSimMCCObserver != null) {
                    unregisterReceiver(mSimMCCObserver);
                    mSimMCCObserver = null;
                }

                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP_SRV", TAG + "Sim is ready");

                // If the extra is missing it defaults to 0, which is one of the values that make
                // startContextActivity quit when MCC behaviour is on.
                mSimCountry = intent.getIntExtra("simCountry", 0);
                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP_SRV", TAG + "mSimCountry: "
                            + mSimCountry);
                mSimReady = true;
                if (AppConfig.DEBUG)
                    Log.v("PHONEBACKUP_SRV", TAG
                            + "SimMCCObserver::onReceive sim ready");
                mHandler.post(mStartActivity);
            }
        }
    }
}
