/*
 * Asks the user whether to get a new version of the app. The yes and no buttons are wired in
 * onCreate to the single onClick. Yes hands off to PhoneBackupActivity.startDownloadNewVersion and
 * returns RESULT_OK. No returns result code 10. Both then close the screen.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

public class ForceUpdateActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MajorReleaseUpdateActivity - ";
	
	private Button mButtonYes;
	private Button mButtonNo;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG +"onCreate--");
		}

        // The title must be turned off before setContentView, because a window feature cannot be
        // requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.force_update_activity);
        mButtonYes = (Button) findViewById(R.id.major_release_update_yes);
        mButtonNo = (Button) findViewById(R.id.major_release_update_no);
        mButtonYes.setOnClickListener(this);
        mButtonNo.setOnClickListener(this);
    }

	public void onClick(View view) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG +"onClick");
		}
    	switch(view.getId()) {
			case R.id.major_release_update_yes:
			{
				PhoneBackupActivity.startDownloadNewVersion(this);
				setResult(RESULT_OK);
		        finish();
			}
			break;
			case R.id.major_release_update_no:
			{
				// Result code 10 differs from RESULT_OK (-1) and from the RESULT_CANCELED (0) that
				// the back key gives, so the caller can tell an explicit refusal apart.
				setResult(10);
		        finish();
			}
			break;
			default:
				break;
    	}
	}
}
