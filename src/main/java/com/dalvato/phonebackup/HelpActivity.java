/*
 * Shows the application help as HTML in a WebView and opens external pages from optional buttons.
 * onCreate picks a help text resource and a sentence about editing the sync URL, based on
 * SyncManager.syncBackupProduct and AppConfig.EDIT_SYNC_URL. It fills the help text's format
 * arguments with theme colours, the app name and that sentence, then loads the result. onClick
 * maps each button to a URL string resource and opens it with a VIEW intent.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;

/**
 * Display the application help
 *
 */
public class HelpActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "HelpActivity - ";

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreate");
		}

		super.onCreate(icicle);
		// This is placed before setContentView, since window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.help_activity);
			
		int help_text_resId;
		int help_text_my_account_resId;
		if (SyncManager.syncBackupProduct(this)) {
			help_text_resId = R.string.backup_restore_help_text;
			
			if (AppConfig.EDIT_SYNC_URL) {
				help_text_my_account_resId = R.string.backup_help_text_edit_url_available;
			} else {
				help_text_my_account_resId = R.string.backup_help_text_edit_url_unavailable;
			}
		} else {
			help_text_resId = R.string.sync_help_text;
			
			if (AppConfig.EDIT_SYNC_URL) {
				help_text_my_account_resId = R.string.sync_help_text_edit_url_available;
			} else {
				help_text_my_account_resId = R.string.sync_help_text_edit_url_unavailable;
			}
		}
		
		// Subtracting 0xff000000 drops the alpha byte of an opaque colour, so the HTML receives a
		// plain RGB value; for example 0xff336699 becomes 0x336699.
		String helpText = getResources().getString(
			help_text_resId,
			getResources().getColor(R.color.text_color) - 0xff000000,
			getResources().getColor(R.color.link_text_color) - 0xff000000,
			getResources().getColor(R.color.title_color) - 0xff000000,
			getString(R.string.app_name),
			getString(help_text_my_account_resId)
		);

		
		WebView webview = (WebView) findViewById(R.id.help_text);
		// The base URL is null, so the page has no origin, and the string is read as UTF-8 HTML.
		webview.loadDataWithBaseURL(null, helpText, "text/html", "utf-8", null);
		
		View button;
		
		button = findViewById(R.id.button_terms);
		// findViewById returns null when the current layout has no view with that id, so each
		// button is wired only if it is present.
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = findViewById(R.id.button_faq);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = findViewById(R.id.button_help);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View a_View) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClick");
		}

		int res = 0;
		
		if (a_View.getId() == R.id.button_terms) {
			res = R.string.more_info_url_terms;
		} else if (a_View.getId() == R.id.button_faq) {
			res = R.string.more_info_url_faq;
		} else if (a_View.getId() == R.id.button_help) {
			res = R.string.more_info_url_help;
		}

		// res stays 0 for any view other than the three buttons, so nothing is opened then.
		if (res != 0) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getText(res).toString()));
			startActivity(i);
		}
	}
}
