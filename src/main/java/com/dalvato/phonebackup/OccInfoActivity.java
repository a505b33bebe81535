/*
 * Points the user to a separate app with a fixed package name. If that app is installed, the
 * screen shows a continue button and its text; otherwise it shows an install button and its text.
 * Continue starts the app through its launch intent and falls back to the install path when no
 * launch intent exists. Install opens the app's store page with a VIEW intent. Both paths finish
 * this activity after starting the other screen.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

public class OccInfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "OccInfoActivity - ";
	TextView occContinueText, occInstallerText;
	Button btnContinue, btnInstall;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + " onCreate");
		}

		// The feature request must come before setContentView; here it also comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.occ_info_activity);
		btnContinue = (Button) findViewById(R.id.occ_info_continue_button);
		btnContinue.setOnClickListener(this);
		
		btnInstall = (Button) findViewById(R.id.occ_info_install_button);
		btnInstall.setOnClickListener(this);
		
		occContinueText = (TextView) findViewById(R.id.occ_present_details);
		occInstallerText = (TextView) findViewById(R.id.occ_absent_details);

		// Exactly one button and one explanatory text of each pair is visible, chosen by whether
		// the package is found at creation time.
		if(appInstalledOrNot()) {
			btnContinue.setVisibility(View.VISIBLE);
			occContinueText.setVisibility(View.VISIBLE);
			btnInstall.setVisibility(View.GONE);
			occInstallerText.setVisibility(View.GONE);
		}
		else {
			btnInstall.setVisibility(View.VISIBLE);
			btnContinue.setVisibility(View.GONE);
			occContinueText.setVisibility(View.GONE);
			occInstallerText.setVisibility(View.VISIBLE);
		}
	}

	private boolean appInstalledOrNot(){
        String pckName = "com.orange.fr.cloudorange";
        PackageManager packageManager = getPackageManager();
         boolean app_installed = false;
         try {
             // getPackageInfo throws NameNotFoundException when the package is not installed; the
             // returned info is discarded, because only whether the call succeeds matters.
             packageManager.getPackageInfo(pckName, PackageManager.GET_ACTIVITIES);
             app_installed = true;
         } catch (PackageManager.NameNotFoundException e) {
             app_installed = false;
         }
         return app_installed;
	}
	@Override
	public void onClick(View v) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClick");
		}

		switch (v.getId()) {
		case R.id.occ_info_continue_button: {
			launchOcc();
		}
			break;
		case R.id.occ_info_install_button: {
			installOcc();
		}
			break;
		default:
			break;
		}
	}

	private void launchOcc() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "launchOcc");
		}

		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.orange.fr.cloudorange");
		// getLaunchIntentForPackage returns null when the package has no launcher entry or was
		// removed after onCreate ran, so the user is sent to install it instead.
		if (LaunchIntent == null) {
			installOcc();
			return;
		}
		startActivity(LaunchIntent);
		finish();
	}
	private void installOcc() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "installOcc");
		}

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.orange.fr.cloudorange"));
		startActivity(browserIntent);
		// This activity closes once the store page is requested, so returning leads back past this
		// screen.
		finish();
	}
}
