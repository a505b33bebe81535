/*
 * Runs the SIM contact import screen. onCreate locks the orientation, creates a
 * UIImportBroadcastReceiver that calls back through the listener methods, and starts DeviceService
 * for "SimManager". Progress callbacks update counters and post Runnables to a Handler, which
 * redraw the bar, the percentage and the contact name. The single button asks for confirmation
 * through a popup while the import runs and closes the screen once ImportEnd has run. A stop
 * broadcast is sent on a confirmed abort and again in onDestroy, just before the receiver is
 * closed.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.DeviceService;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

/**
 * Import activity used for SIM backup; Communicate with a Service in background fired on this on create
 * Receive updates from Service and display it on the UI
 * Declare a BroadcastReceiver.
 */
public class SimImportActivity
    extends Activity
    implements BImportAbstract.IImportUIListener, View.OnClickListener {

  private final static String TAG = "SimImportActivity - ";

  /**
   * Popup request codes. mPopupId keeps the code of the popup that is open so ImportEnd can close
   * it; REQUEST_CODE_NONE means no popup is open.
   */
  private final static int REQUEST_CODE_NONE        = -1;
  private final static int REQUEST_CODE_CONFIRM_ABORT = 0;

  // Progression of the import
  private int                         miCurrentProgression = 0;
  /**
   * Total number of items, set by ImportsetCount; it is used as the bar maximum and as the divisor
   * for the percentage.
   */
  private int                         miCount;
  // Current contact name
  private String                      mCurrentContactName;
  private ProgressBar                 mProgressHorizontal;
  private TextView                    mTextViewProgress;
  private TextView                    mTextContact;
  private Button                      mButton;

  private UIImportBroadcastReceiver   mImportBroadcastReceiver = null;
  private boolean                     mImportFinished;

  private int                         mPopupId                 = REQUEST_CODE_NONE;
  /**
   * Created along with the activity, so the posted Runnables run on the thread that owns the
   * views, not on the thread that calls the progress callbacks.
   */
  private Handler                     mHandler                 = new Handler();

  /**
   * Reads mCurrentContactName when it runs, not when it is posted, so it always shows the latest
   * name received.
   */
  private final Runnable              mUpdateContactName = new Runnable() {
    public void run() {
      mTextContact.setText(mCurrentContactName);
    }
  };

  private final Runnable              mUpdateProgressBar = new Runnable() {
    public void run() {
      // A negative progression leaves the display unchanged.
      if(miCurrentProgression >= 0) {
        mProgressHorizontal.setProgress( miCurrentProgression);
        int progressPourcentage = 0;
        // Guards against dividing by zero before the count is known. Integer division truncates;
        // for example, 7 of 30 gives 700/30 = 23 %.
        if (miCurrentProgression != 0 && miCount != 0){
          progressPourcentage = miCurrentProgression*100/miCount;
        }
        mTextViewProgress.setText( progressPourcentage + " %");
      }
    }
  };


  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle icicle) {
    if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onCreate");}
    super.onCreate(icicle);
    // Setup the UI
    setContentView(R.layout.sim_import_activity);

    mTextViewProgress = (TextView) findViewById(R.id.contact_count);
    mTextContact = (TextView) findViewById(R.id.contact_name);
    mProgressHorizontal = (ProgressBar) findViewById(R.id.contact_progress_bar);

    mButton = (Button) findViewById(R.id.button_next);
    mButton.setOnClickListener(this);

    // Locking the current orientation keeps a rotation from recreating the activity, since
    // recreation would run onDestroy and send the stop broadcast mid-import.
    blockOrientation();

    // Used to communicate with the Service
    mImportBroadcastReceiver = new UIImportBroadcastReceiver(this, this);

    // Start the service and import
    startServiceAndImport();
  }

  public void onClick(View aView) {
    switch (aView.getId()) {
      case R.id.button_next :
        // After the end, the button closes the screen with RESULT_OK. Before the end, it opens a
        // yes/no popup, and the answer comes back in onActivityResult under mPopupId.
        if (mImportFinished) {
          setResult(RESULT_OK);
          finish();
        } else {
          mPopupId = REQUEST_CODE_CONFIRM_ABORT;
          PopupActivity.launchPopupNoTitle(this, R.string.popup_stop_sim_import, R.string.button_yes, R.string.button_no, mPopupId);
        }

        break;
      default :
        break;
    }
  }

  @Override
  protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
    switch (aRequestCode) {
      case REQUEST_CODE_CONFIRM_ABORT :
        // Clears the popup tracking. A "yes" (RESULT_OK) stops the import and reports
        // RESULT_CANCELED to the caller.
        if(mPopupId==REQUEST_CODE_CONFIRM_ABORT) {
          mPopupId = REQUEST_CODE_NONE;
        }
        if (aResultCode == RESULT_OK) {
          stopImportation();
          setResult(RESULT_CANCELED);
          finish();
        }
        break;

      case REQUEST_CODE_NONE :
      default :
        break;
    }
  }

  @Override
  protected void onDestroy() {
    if (AppConfig.DEBUG) {Log.v("PHONEBACKUP", TAG + "onDestroy");}
    // The stop broadcast is sent even after a normal finish. The receiver is then closed so no
    // more callbacks reach this activity.
    stopImportation();
    mImportBroadcastReceiver.close();

    super.onDestroy();
  }

  public void startServiceAndImport() {
    if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "startServiceAndImport");}
    // The service is started under the name "SimManager", and the stop action in stopImportation
    // uses the same name.
    DeviceService.startService(this, "SimManager", null);
  }

  private void stopImportation() {
    if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "stopImportation");}
    sendBroadcast(new Intent("com.dalvato.phonebackup.SimManager.action.importclose"));
  }

  // -------------------------------------------------------------------
  // IIMportUI
  // -------------------------------------------------------------------
  public void ImportEnd(int aCount) {
    // If the abort popup is still open when the import ends, it is closed with its request code,
    // because aborting no longer applies.
    if (mPopupId != REQUEST_CODE_NONE) {
      if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "ImportEnd - remove popup");}
      finishActivity(mPopupId);
      mPopupId= REQUEST_CODE_NONE;
    }

    mImportFinished = true;
    TextView lTextView =(TextView)findViewById(R.id.import_step);

    // Three message variants: none, exactly one, or a formatted count, for example 42 put into the
    // sim_import_done string.
    if (aCount == 0) {
      lTextView.setText(R.string.sim_import_done_0);
    } else if (aCount == 1) {
      lTextView.setText(R.string.sim_import_done_1);
    } else {
      // We have to use that because the number may be bigger than 1
      final String lString = getString(R.string.sim_import_done);
      lTextView.setText(String.format(lString, aCount));
    }
    // The progress views are hidden once the final status text replaces them.
    mProgressHorizontal.setVisibility(View.INVISIBLE);
    mTextViewProgress.setVisibility(View.INVISIBLE);
    mTextContact.setVisibility(View.INVISIBLE);

    // Hide the animation and display the status message and the status image
    final View lAnimImage = findViewById(R.id.animation);
    lAnimImage.setVisibility(View.INVISIBLE);
    final View lStatusImage = findViewById(R.id.status);
    lStatusImage.setVisibility(View.VISIBLE);
    // The new label goes with mImportFinished being true, so the next button press finishes with
    // RESULT_OK.
    mButton.setText(R.string.button_done);
  }

  public void ImportsetItemName(String aName) {
    // The name is only stored here; it is shown when the next increment posts mUpdateContactName.
    mCurrentContactName = aName;
  }

  public void ImportIncrementProgressBy(int aCount) {
    // Deltas add up; for example, three calls with 1 give 3. Each call queues both redraws.
    miCurrentProgression += aCount;
    mHandler.post(mUpdateProgressBar);
    mHandler.post(mUpdateContactName);
  }

  public void ImportsetCount(int aCount) {
    miCount = aCount;
    // The bar maximum must match miCount so the bar and the percentage reach full together.
    mProgressHorizontal.setMax( miCount);
  }

  /**
   * Part of the listener interface; nothing is done with these calls.
   */
  public void ImportsetText(int aStringId) {
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event){
    // Back and Call are consumed without action, so the screen can be left only through the button
    // flow.
    boolean handled = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK :
      case KeyEvent.KEYCODE_CALL :
        break;
      default :
        handled = super.onKeyDown(keyCode, event);
        break;
    }
    return handled;
  }

  public void ImportStep() {
  }

  private void blockOrientation() {// Blockage of the orientation
    // Fixes the orientation that is current at creation; an undefined orientation falls back to
    // NOSENSOR.
    switch (getResources().getConfiguration().orientation) {
      case Configuration.ORIENTATION_PORTRAIT :
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case Configuration.ORIENTATION_LANDSCAPE :
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case Configuration.ORIENTATION_UNDEFINED :
      default :
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        break;
    }
  }

}
