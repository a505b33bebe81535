/*
 * Builds the about screen on top of AboutAbstractActivity, which gets its layout, version view id
 * and version prefix string from the three overrides here. onCreate then fills the second helper
 * text with the configured about URL and binds the legal notice button to this activity. A click
 * on that button opens AboutNoticeActivity.
 */
package com.dalvato.phonebackup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.widget.AboutAbstractActivity;

/**
 * Manage the about screen.
 */
public class AboutActivity extends AboutAbstractActivity implements View.OnClickListener {
    private final static String TAG = AboutActivity.class.getSimpleName() + " - ";

    public void onCreate(Bundle icicle) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBACKUP", TAG + "onCreate");
        }
        super.onCreate(icicle);

        // Set about_url to the about helper text
        String aboutUrl = getString(R.string.about_url);
        // When about_url is empty, the view keeps its layout text. Otherwise the URL is put into
        // the about_text2 format string.
        if (!TextUtils.isEmpty(aboutUrl)) {
            TextView aboutText = (TextView) findViewById(R.id.about_text2);
            String aboutTextString = getString(R.string.about_text2, aboutUrl);
            aboutText.setText(aboutTextString);
        }

        // Find and binding legal button
        final View button = findViewById(R.id.button_legal_notice);
        // The null check lets a layout without a legal notice button still load without a crash.
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.widget.AboutAbstractActivity#getLayoutRes()
     */
    @Override
    public int getLayoutRes() {
        return R.layout.about_activity;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.dalvato.widget.AboutAbstractActivity#getVersionViewResId()
     */
    @Override
    public int getVersionViewResId() {
        return R.id.about_version;
    }
    
    @Override
    public int getVersionPrefixStringId() {
    	return R.string.version_prefix;
    }


    /**
     * Handle view is clicking.
     * 
     * @param view The clicked view.
     */
    public void onClick(View view) {
        // Only the legal notice button opens a screen; clicks from any other view are ignored.
        if (view != null) {
            // button legal notice clicking
            if (view.getId() == R.id.button_legal_notice) {
                startActivity(new Intent(this, AboutNoticeActivity.class));
            }
        }
    }
}
