package com.dalvato.phonebackup.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

/**
 * Minimalistic popup window
 *
 */
public class PopupActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "PopupActivity - ";

    /**
     * Intent attribute key. Value is defined in {@link R.string}. Title of the popup.
     */
    public static final String INTENT_TITLE = "popuptitle";
    /**
     * Intent attribute key. Value is defined in {@link R.string}. Text of popup.
     */
    public static final String INTENT_TEXT = "popuptext";
    /**
     * Intent attribute key. String value. Text of popup.
     */
    public static final String INTENT_TEXT_STR = "popuptextstr";
    /**
     * Intent attribute key. Value is defined in {@link R.string}. Text of positive button.
     */
    public static final String INTENT_BUTTON_POSITIVE = "button_positive";
    /**
     * Intent attribute key. Value is defined in {@link R.string}. Text of negative button.
     */
    public static final String INTENT_BUTTON_NEGATIVE = "button_negative";
    /**
     * Intent attribute key. Int value. Result given to the onActivityResult if the negative button is clicked
     */
    public static final String INTENT_BUTTON_CODE_NEGATIVE = "button_code_negative";
    /**
     * Intent attribute key. Boolean value. If true, the popup icon is hidden.
     */
    public static final String INTENT_HIDE_ICON = "popuphideicon";

    // Variables
    private TextView mPopupTitleView;
    private TextView mPopupTextView;
    private int mTitleID;
    private int mTextResID;
    private String mTextString;
    private int mButtonPositiveResID;
    private int mButtonNegativeResID;
    private int mButtonCodeNegative;

    private Button mPositiveButton;
    private Button mNegativeButton;

    /**
     * Launch a popup
     * 
     * @param mActivity  activity to bind the popup to
     * @param titleResID title id
     * @param textResID text id
     * @param buttonPositiveResID button positive id
     * @param buttonNegativeResID button negative id
     * @param activityRequestCode activity code to return to the parent
     */
    public static void launchPopup(Activity mActivity, int titleResID, int textResID, int buttonPositiveResID,
            int buttonNegativeResID, int activityRequestCode) {
        // The text resource is resolved here in the caller, so the popup always receives plain
        // text under INTENT_TEXT_STR.
        launchPopup(mActivity, titleResID, mActivity.getString(textResID), buttonPositiveResID, buttonNegativeResID,
                activityRequestCode);
    }

    /**
     * Launch a popup
     * 
     * @param mActivity  activity to bind the popup to
     * @param titleResID title id
     * @param textText text to display
     * @param buttonPositiveResID button positive id
     * @param buttonNegativeResID button negative id
     * @param activityRequestCode activity code to return to the parent
     */
    public static void launchPopup(Activity mActivity, int titleResID, String textText, int buttonPositiveResID,
            int buttonNegativeResID, int activityRequestCode) {
        // A negative code of 0 equals Activity.RESULT_CANCELED, so the caller cannot tell the
        // negative button apart from the back key.
        launchPopup(mActivity, titleResID, textText, buttonPositiveResID, buttonNegativeResID, 0, activityRequestCode);
    }

    /**
     * Launch the popup activity
     * 
     * @param mActivity  activity to bind the popup to
     * @param titleResID title id
     * @param textText text to display
     * @param buttonPositiveResID button positive id
     * @param buttonNegativeResID button negative id
     * @param buttonNegativeCode code for the negative button
     * @param activityRequestCode activity code to return to the parent
     */
    public static void launchPopup(Activity mActivity, int titleResID, String textText, int buttonPositiveResID,
            int buttonNegativeResID, int buttonNegativeCode, int activityRequestCode) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "launchPopup");
        }

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "ppopup occ cLSSSSSSSSSSS=====REQUEST CODE=======" + activityRequestCode);
        }

        // INTENT_TEXT and INTENT_HIDE_ICON are never set here. onCreate therefore reads the text
        // from INTENT_TEXT_STR and keeps the icon unless the title is 0.
        Intent i = new Intent(mActivity, PopupActivity.class);
        i.putExtra(PopupActivity.INTENT_TITLE, titleResID);
        i.putExtra(PopupActivity.INTENT_TEXT_STR, textText);
        i.putExtra(PopupActivity.INTENT_BUTTON_POSITIVE, buttonPositiveResID);
        i.putExtra(PopupActivity.INTENT_BUTTON_NEGATIVE, buttonNegativeResID);
        i.putExtra(PopupActivity.INTENT_BUTTON_CODE_NEGATIVE, buttonNegativeCode);
        mActivity.startActivityForResult(i, activityRequestCode);
    }

    /**
     * Launch a popup without title
     * 
     * @param mActivity  activity to bind the popup to
     * @param textResID text id
     * @param buttonPositiveResID button positive id
     * @param buttonNegativeResID button negative id
     * @param activityRequestCode activity code to return to the parent
     */
    public static void launchPopupNoTitle(Activity mActivity, int textResID, int buttonPositiveResID,
            int buttonNegativeResID, int activityRequestCode) {
        // Title 0 hides the title, the icon and the separator in onCreate.
        launchPopup(mActivity, 0, textResID, buttonPositiveResID, buttonNegativeResID, activityRequestCode);
    }

    /**
     * Launch a popup without title
     * 
     * @param mActivity  activity to bind the popup to
     * @param textResID text id
     * @param buttonPositiveResID button positive id
     * @param buttonNegativeResID button negative id
     * @param buttonNegativeCode code for the negative button
     * @param activityRequestCode activity code to return to the parent
     */
    public static void launchPopupNoTitle(Activity mActivity, int textResID, int buttonPositiveResID,
            int buttonNegativeResID, int buttonNegativeCode, int activityRequestCode) {
        launchPopup(mActivity, 0, mActivity.getString(textResID), buttonPositiveResID, buttonNegativeResID,
                buttonNegativeCode, activityRequestCode);
    }

    /**
     * Launch a popup without negative button
     * 
     * @param mActivity  activity to bind the popup to
     * @param titleResID title id
     * @param textResID text id
     * @param buttonPositiveResID button positive id
     * @param activityRequestCode activity code to return to the parent
     */
    public static void launchPopupNoNegative(Activity mActivity, int titleResID, int textResID,
            int buttonPositiveResID, int activityRequestCode) {
        // Negative button id 0 hides the negative button, so the positive button is the only way
        // to answer besides back.
        launchPopup(mActivity, titleResID, textResID, buttonPositiveResID, 0, activityRequestCode);
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onCreate");
        }

        super.onCreate(icicle);
        // This must come before setContentView, because Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_activity);

        Bundle extras = getIntent().getExtras();
        // With no extras, every id and code stays 0. That means no title and no negative button.
        if (extras != null) {
            mTitleID = extras.getInt(PopupActivity.INTENT_TITLE);

            mTextResID = extras.getInt(PopupActivity.INTENT_TEXT);
            // A text resource id takes precedence. The string extra is read only when no resource
            // id was given.
            if (mTextResID == 0) {
                mTextString = extras.getString(PopupActivity.INTENT_TEXT_STR);
            }

            mButtonPositiveResID = extras.getInt(PopupActivity.INTENT_BUTTON_POSITIVE);
            mButtonNegativeResID = extras.getInt(PopupActivity.INTENT_BUTTON_NEGATIVE);
            mButtonCodeNegative = extras.getInt(PopupActivity.INTENT_BUTTON_CODE_NEGATIVE, 0);

            if (extras.getBoolean(PopupActivity.INTENT_HIDE_ICON, false)) {
                View view = findViewById(R.id.popup_icon);
                view.setVisibility(View.GONE);
            }

        } else {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "onCreate: no extras in intent");
            }
        }

        // Title
        mPopupTitleView = (TextView) findViewById(R.id.popup_title);
        // A title of 0 hides the whole header, including the icon and separator, not only the text
        // view.
        if (mTitleID == 0) {
            mPopupTitleView.setVisibility(View.GONE);
            View iconView = findViewById(R.id.popup_icon);
            iconView.setVisibility(View.GONE);
            View separatorView = findViewById(R.id.popup_separator);
            separatorView.setVisibility(View.GONE);
        } else {
            mPopupTitleView.setText(mTitleID);
        }

        // Text
        mPopupTextView = (TextView) findViewById(R.id.popup_text);
        // If neither a resource nor a string is given, the text view keeps its layout default.
        if (mTextResID > 0) {
            mPopupTextView.setText(mTextResID);
        } else if (mTextString != null) {
            mPopupTextView.setText(mTextString);
        } else {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "onCreate fail mPopupTextView");
            }
        }

        // Positive button
        mPositiveButton = (Button) findViewById(R.id.button_positive);
        // The positive button is always shown, so its text id must name an existing string.
        mPositiveButton.setText(mButtonPositiveResID);
        mPositiveButton.setOnClickListener(this);

        // Negative button
        mNegativeButton = (Button) findViewById(R.id.button_negative);
        // The click listener is attached only when the button is visible.
        if (mButtonNegativeResID == 0) {
            mNegativeButton.setVisibility(View.GONE);
        } else {
            mNegativeButton.setText(mButtonNegativeResID);
            mNegativeButton.setOnClickListener(this);
        }
    }

    /**
     * {@inheritDoc} Callback from the button clicks (see onCreate())
     */
    @Override
    public void onClick(View v) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "onClick");
        }

        switch (v.getId()) {
        case R.id.button_positive:
            // RESULT_OK is -1. Callers should pick a negative code other than -1, or the two
            // buttons report the same result.
            setResult(Activity.RESULT_OK);
            finish();
            break;

        case R.id.button_negative:
            // The caller receives this in onActivityResult. It is 0 unless a code was passed to
            // launchPopup.
            setResult(mButtonCodeNegative);
            finish();
            break;

        default:
            break;
        }
    }
}
