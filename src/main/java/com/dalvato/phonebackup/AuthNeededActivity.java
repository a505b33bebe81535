/*
 * Shows the screen telling the user that authentication is needed, with "expired" or "never
 * authenticated" wording depending on whether a cookie named "wassup" was stored. After reading
 * that cookie it clears every cookie and cancels the auth-needed notification. The button opens
 * the system Wi-Fi settings for a result. On return, a background thread polls the Wi-Fi state and
 * finishes with RESULT_OK only once the device is off Wi-Fi.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.tools.BHttpClient;

public class AuthNeededActivity extends Activity implements View.OnClickListener {
	private static final String	TAG	= AuthNeededActivity.class.getSimpleName() + " - ";

	public static final int REQUEST_CODE_WIFI_SETTINGS = 1;

	/**
	 * A cookie with this name still being present is taken to mean an earlier authentication has
	 * expired.
	 */
	public static final String	COOKIE_NAME			= "wassup";

	/** Notification Id */
	public static final int    NOTIFICATION_ID = R.string.notification_authneeded_text;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG)  { Log.d("PHONEBACKUP", TAG + "onCreate"); }
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auth_needed_activity);

		((TextView) findViewById(R.id.screen_header)).setText(R.string.auth_needed_header);

		BHttpClient httpClient = new BHttpClient(this, true);
		// The cookie must be checked before removeAllCookies; in the other order the check would
		// always be false.
		boolean cookieExpired = httpClient.hasCookie(COOKIE_NAME);
		httpClient.removeAllCookies();
		TextView titlev = (TextView) findViewById(R.id.title);
		TextView textv = (TextView) findViewById(R.id.text);
		if (cookieExpired) {
			titlev.setText(R.string.auth_needed_expired_title);
			textv.setText(R.string.auth_needed_expired_text);
		} else {
			titlev.setText(R.string.auth_needed_never_title);
			textv.setText(R.string.auth_needed_never_text);
		}

		final View b = findViewById(R.id.button_wifi_settings);
		if (b != null) {
			b.setOnClickListener(this);
		}
		
		 NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        // The notification id used here is the same string resource as NOTIFICATION_ID.
	        nm.cancel(R.string.notification_authneeded_text);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View a_View) {
		// This request code is the one onActivityResult matches to start the Wi-Fi polling.
		startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_WIFI_SETTINGS);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onActivityResult");

		switch (a_RequestCode) {
		case REQUEST_CODE_WIFI_SETTINGS:
			// Polling runs on its own thread because it sleeps, which would block the UI thread.
			new Thread() {
				/*
				 * (non-Javadoc)
				 * 
				 * @see java.lang.Thread#run()
				 */
				@Override
				public void run() {
					boolean wifi;
					int nbTry = 0;
					// Up to five checks with 500 ms sleeps, about 2.5 s in all. If Wi-Fi is still
					// on after the fifth check, the activity stays open.
					do {
						wifi = PhoneStateManager.isWifiNetWork(AuthNeededActivity.this);
						if (wifi) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
				                if (AppConfig.DEBUG) Log.e("PHONEBACKUP", TAG + "onActivityResult", e);
							}
						}
						nbTry++;
					} while (wifi && nbTry < 5);
					// The settings screen's result code is ignored; only the current network state
					// decides whether to finish.
					if (!wifi) {
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
			}.start();
			break;
		default:
			break;
		}
	}

}
