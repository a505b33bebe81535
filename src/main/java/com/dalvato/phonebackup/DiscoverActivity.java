package com.dalvato.phonebackup;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

/**
 * Activity used to :
 * . explain the discover feature
 * . go to discover feature (discover)
 * . say that he does not want to be reminded about discover feature (don't remind)
 * . to quit
 */
public class DiscoverActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "DiscoverActivity - ";
	
	/** Action types for starting for result */ 
	public static final int RESULT_DISCOVER = 10;
	/**
	 * Codes start at 10 so none equals RESULT_OK (-1) or RESULT_CANCELED (0). The back key still
	 * returns RESULT_CANCELED, which callers must handle apart from RESULT_QUIT.
	 */
	public static final int RESULT_DONT_REMIND = 11;
	public static final int RESULT_QUIT = 12;
	
	/** ID for the discover notification */
	public static final int NOTIFICATION_ID = R.string.notification_discover;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreate");
		}

		super.onCreate(icicle);
		// Must stay before setContentView, which fixes the window decor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.discover_activity);

		mDiscoverButton = (Button)findViewById(R.id.button_discover);
		mDiscoverButton.setOnClickListener(this);
		mDontRemindButton = (Button)findViewById(R.id.button_dont_remind);
		mDontRemindButton.setOnClickListener(this);
		mQuitButton = (Button)findViewById(R.id.button_quit);
		mQuitButton.setOnClickListener(this);

		 // Cancel notification
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A string resource id doubles as the notification id and must match the id used when the
		// notification was posted. This runs only on creation, not on each resume.
		nm.cancel(NOTIFICATION_ID);
	}
	
    private Button mDiscoverButton;
    private Button mDontRemindButton;
    private Button mQuitButton;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onResume");
		}

		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onPause");
		}

		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onClick");
		}

		// Each button sets its code and closes; clicks from any other view are ignored.
		switch (v.getId()) {
        	case R.id.button_discover:
                setResult(RESULT_DISCOVER);
                finish();
        		break;
        	case R.id.button_dont_remind:
                setResult(RESULT_DONT_REMIND);
                finish();
        		break;
        	case R.id.button_quit:
                setResult(RESULT_QUIT);
                finish();
        		break;
        	default:
        		break;
		}			
	}
}
