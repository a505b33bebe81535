package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.util.Stack;

/**
 * Activity that displays Terms&Conditions.
 * Ask also first sync.
 */
public class TermsConditionsActivity extends Activity implements View.OnClickListener {

    /// Debug tag.
    private static final String TAG = "TermsConditionsActivity - ";

    public static final int REQUEST_CODE_CHECK_ACCOUNT = 1;
    public static final int REQUEST_CODE_SYNC = 2;
    public static final int REQUEST_CODE_SIM_IMPORT = 3;
    public static final int REQUEST_CODE_ASK_FOR_SIM_IMPORT = 4;
    public static final int REQUEST_CODE_AUTH_NEEDED = 5;
    
    public static final String PARAM_VALIDATE_SCREEN = "validateScreen";
    public static final String PARAM_SIM_COUNTRY = "simCountry";


    /// Accept terms and condition button.
    private Button mAcceptButton = null;
    /// Refuse terms and condition button.
    private Button mRefuseButton = null;
    /// Validate or decline screen.
    private boolean mValidate = true;
    /// Sim country (for first sync).
    private int mSimCountry = 0;
    /// Flag set to true to wait for 3G network activation. Used with SettingsChecker activity.
    private boolean mWaitFor3g;

    /**
     * Overwrite from Activity.
     * @param   a_Icicle    Bundle.
     */
    @Override
    protected void onCreate(Bundle a_Icicle) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "onCreate");
        super.onCreate(a_Icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.terms_conditions_activity);
        mValidate = getIntent().getBooleanExtra(PARAM_VALIDATE_SCREEN, true);
        mSimCountry = getIntent().getIntExtra(PARAM_SIM_COUNTRY, 0);
        mAcceptButton = (Button)findViewById(R.id.button_accept);
        mRefuseButton = (Button)findViewById(R.id.button_decline);
        // Listeners are attached when either flag is set. Whether the buttons are visible is
        // decided later by setWebViewIfNeeded.
        if (AppConfig.TERMS_VALIDATION || mValidate) {
	        mAcceptButton.setOnClickListener(this);
	        mRefuseButton.setOnClickListener(this);
        } else {
        	mAcceptButton.setVisibility(View.GONE);
	        mRefuseButton.setVisibility(View.GONE);
        }
        // The history stack must exist before setFirstWebview runs, since rendering the first page
        // reads its size.
        history =  new Stack<String>();
        setFirstWebview();
    }

    Stack<String> history;
    private void setFirstWebview(){
    	help_text_resId = R.string.terms;
    	webView = (WebView) findViewById(R.id.webview);
    	   webView.getSettings().setDefaultTextEncodingName("utf-8");
    	   this.webView.setWebViewClient(new WebViewClient(){
    	   @Override
 		  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		   help_text_resId = -1;
    		   if(url.equals("termsofuse_fr1.html")){
    			   help_text_resId = R.string.terms_fr1;
    		   }
    		   else if(url.equals("termsofuse_fr2.html")){
    			   help_text_resId = R.string.terms_fr2;
    		   }
    		   else if(url.equals("termsofuse_fr3.html")){
    			   help_text_resId = R.string.terms_fr3;
    		   }
    		   
    		   if(help_text_resId != -1){
    			   setWebViewIfNeeded(true, help_text_resId, null, null);
    		   }
    		   else{
    			   setWebViewIfNeeded(false, help_text_resId, null, null);
    		   }
    		   
              // Returning true stops the WebView from following any link itself. Only the three
              // named pages load; any other link leaves the current page shown.
              return true;
    	   }
    	});
        
    	   // The first page is never pushed, so the stack is empty while it is shown.
    	   setWebViewIfNeeded(false, help_text_resId, null, null);
    }
    
    private void setWebViewIfNeeded(boolean addTohistory, int textid, String filename, String lastpage){
    	// The page being left is saved before text is replaced, so back can restore it. A page
    	// is pushed each time it is left, so back retraces the exact path taken.
    	if(addTohistory){
    		 history.push(text);
    	}
    	
    	View view = findViewById(R.id.textview);
    	if(textid != -1 || lastpage != null){
    		if(textid != -1){
				// getColor returns an ARGB int; subtracting 0xFF000000 drops a fully opaque alpha
				// byte, so 0xFF336699 becomes 0x336699, and the terms string takes these values as
				// format arguments. This only works as intended while the three colors are fully
				// opaque.
				text = getResources().getString(textid,
						getResources().getColor(R.color.text_color) - 0xFF000000,
						getResources().getColor(R.color.link_text_color) - 0xFF000000,
					    getResources().getColor(R.color.title_color) - 0xFF000000);
    		}
    		else if(lastpage != null){
    			text = lastpage;
    		}
			
		    // Only text starting with <html> is rendered; any other text leaves the page as it
		    // was.
		    if(text.trim().startsWith("<html>")){
			    if(webView != null){
				   view.setVisibility(View.GONE);
				   webView.setVisibility(View.VISIBLE);
				   webView.loadDataWithBaseURL(null, text, "text/html", "utf-8",null);
			    }
			 }
    	}		 
		else if(filename != null){
			webView.loadUrl(filename);
		}
		  
		// Accept and decline show only on the first page, and only when validation was asked for.
		// This overrides the visibility set in onCreate.
		if(history.size() == 0 && mValidate){
			mAcceptButton.setVisibility(View.VISIBLE);
			mRefuseButton.setVisibility(View.VISIBLE);
		}
		else{
			mAcceptButton.setVisibility(View.GONE);
			mRefuseButton.setVisibility(View.GONE);
		}
    }
    
    /**
     * Overwrite from Activity.
     */
    @Override
    protected void onResume() {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "onResume");
        super.onResume();
    }


    /**
     * Overwrite from Activity.
     */
    @Override
    protected void onPause() {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "onPause");
        super.onPause();
    }


    /**
     * Overwrite from Activity.
     * This function is called when an Activity placed on top is finished. You can switch on requestCode to know what
     * activity has just finished.
     * @param   a_RequestCode   The init request code.
     * @param   a_ResultCode    The result code.
     * @param   a_Data          The intent data.
     */
    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "onActivityResult");
        switch (a_RequestCode) {
        case REQUEST_CODE_CHECK_ACCOUNT:
        	// Check is Ok goto sync screen.
            if (a_ResultCode == RESULT_CANCELED) {
                this.setResult(10);
                this.finish();
        	} else {
            	// Start settings:
            	Intent i = PhoneBackupActivity.getFirstSyncIntent(this);
            	// mWaitFor3g is set true only by a REQUEST_CODE_AUTH_NEEDED result.
            	i.putExtra("waitfor3g", mWaitFor3g);
            	startActivityForResult(i, REQUEST_CODE_SYNC);
            }
        	break;
        case REQUEST_CODE_SYNC: {
        	// First sync is finished (Ok or cancelled). close activity returning code.
        	if (a_ResultCode == 10) {
	            this.setResult(a_ResultCode);
	            this.finish();
        	} else {
        		// add popup dont show again to avoid popup walking on phone backup view.
                // start mainactivity
                startActivity(new Intent(this, PhoneBackupActivity.class).putExtra("dontshowpopup", true));
		        setResult(RESULT_OK);
			    finish();
        	}
        	}
        	break;
        case REQUEST_CODE_SIM_IMPORT: {
        	// Sim import cancelled or finished: go to next page.
        	launchNextActivity();
        	}
        	break;
        case REQUEST_CODE_ASK_FOR_SIM_IMPORT: {
        	// Pop up ask if we want to start sim import.
        	if (a_ResultCode == RESULT_OK) {
			    Intent simIntent = new Intent(this, SimImportActivity.class);
			    startActivityForResult(simIntent, REQUEST_CODE_SIM_IMPORT);
        	} else {
        		launchNextActivity();
        	}
        }
    	break;
        case REQUEST_CODE_AUTH_NEEDED:{
            if (a_ResultCode == RESULT_OK) {
            	// Launch settings activity for 3G activation.
            	mWaitFor3g = true;
                // Launch sim import after first sync.
                if (AppConfig.LAUNCH_SIM_IMPORT) {
	    			PopupActivity.launchPopup(this, R.string.popup_import_sim_title, R.string.popup_import_sim_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_ASK_FOR_SIM_IMPORT);
	            } else {
	            	launchNextActivity();
	            }
            	
            } else {
        		setResult(10);
    			finish();	// Cancel packet parent activity to finish.        		
            }
        }
        	break;
        // Results for any other request code are forwarded as they are, and the screen closes.
        default: {
            setResult(a_ResultCode);
            finish();
        }
        	break;
        } // end of switch (a_RequestCode)
    }


    @Override
    public void onClick(View v) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "onClick");
        switch (v.getId()) {
        	case R.id.button_accept:
        		doNextStep();
        		break;
        		
        	case R.id.button_decline:
        		doPreviewStep();
        		break;
        	default:break;
        }
    }

    
    private void doNextStep() {
    	if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "doNextStep");
    	 // set default auto sync mode.
        WelcomeActivity.resetAutoSyncMode(this, AppConfig.FIRST_SCHEDULE_N_1);

        // Preferences are written before the next screen starts, so acceptance is stored even if
        // the later steps are cancelled.
        PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "termsValidation", Boolean.TRUE);
        // Set slow sync mode to next first sync (we toggle settings button).
        PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, PreferencesManager.SLOW_SYNC_AFTER_EXPORT_MODE_SYNC, Boolean.TRUE);
        // Multimedia deactivate pop up is not shown on first use.
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  "TermsConditionsActivity - Show Multimedia deactivate pop up first use detected dont show pop up");
        PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "multimediadeactivated", Boolean.TRUE);
        
        // Launch sim import after first sync.
        if (AppConfig.LAUNCH_SIM_IMPORT) {
			PopupActivity.launchPopup(this, R.string.popup_import_sim_title, R.string.popup_import_sim_text, R.string.button_yes, R.string.button_no, REQUEST_CODE_ASK_FOR_SIM_IMPORT);
        } else {
        	launchNextActivity();
        }

    }

    private void launchNextActivity() {
      	// Check user credentials and settings, ask for automatic sync, set timing.
    	if (AppConfig.LAUNCH_FIRST_SYNC) {
    		this.startActivityForResult(new Intent(this, SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
    	} else {
    		this.startActivity(new Intent(this, PhoneBackupActivity.class));
		    setResult(RESULT_OK);
		    finish();
    	}
    }

    private void doPreviewStep() {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "doPreviewStep");
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "preference replacing SQL doPreviewStep**************");
        // Declining stores the refusal and closes with result 11.
        PreferenceManagerSql.setBoolean(this, PreferencesManager.PREFS_NAME, "termsValidation", Boolean.FALSE);
        this.setResult(11);
        this.finish();
    }
    
    @Override
    public void onBackPressed() {
    	// Each back press steps one page up the link history. Textid -1 makes the popped text
    	// render as is, and false keeps it from being pushed again. With an empty stack the screen
    	// closes.
    	if(history.size() != 0){
    		text = history.pop();
   		    setWebViewIfNeeded(false, -1, null, text);
    	}
    	else{
    		finish();
    	}
    }

    private WebView webView;
    private int help_text_resId;
    private String text;
}
