/*
 * Base screen for settings activities that end with Save or Cancel. A subclass calls
 * setSaveCancelButtons after setContentView so the layout's positive and negative buttons call
 * onClickSave and onClickCancel, and the options menu offers the same two actions. By default,
 * save finishes with RESULT_OK and cancel finishes with RESULT_CANCELED. Subclasses override
 * onClickSave to store their values first.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

public class SettingsStandardActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SettingsStandardActivity - ";

    /**
     * Menu item ids added in onCreateOptionsMenu and matched again in onOptionsItemSelected; the
     * two must stay distinct.
     */
    private static final int SAVE_OPTION = 0;
    private static final int CANCEL_OPTION = 1;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    /**
     * Must run after setContentView, and the layout must contain both button ids; otherwise
     * findViewById returns null and setting the listener throws.
     */
    protected void setSaveCancelButtons(){
        final Button b1 = (Button) findViewById(R.id.button_positive);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                onClickSave();
            }
        });
        final Button b2 = (Button) findViewById(R.id.button_negative);
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View aView) {
                onClickCancel();
            }
        });
    }

    /**
     * Does nothing here beyond logging; subclasses that register views with this listener override
     * it.
     */
    public void onClick(View aView) {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onClick");}

    }

    protected void onClickSave() {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onClickSave");}

        this.setResult(RESULT_OK);
        this.finish();
    }

    protected void onClickCancel() {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onClickCancel");}

        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onCreateOptionsMenu");}

        // The resource array supplies the menu order values: index 0 orders Save and index 1
        // orders Cancel. With fewer than two entries, no items are added and false means no menu
        // is shown.
        int[] optionMenuOrder = getResources().getIntArray(R.array.settingsOptionMenuOrder);
        if (optionMenuOrder.length < 2) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "onCreateOptionsMenu : "
                        + "settings_option_menu_order contains only " + optionMenuOrder.length
                        + " elements (it should be at least 2).");
            }
            return false;
        } else {
            aMenu.add(Menu.NONE, SAVE_OPTION, optionMenuOrder[0], R.string.button_save)
                    .setIcon(android.R.drawable.ic_menu_save);
            aMenu.add(Menu.NONE, CANCEL_OPTION, optionMenuOrder[1], R.string.button_cancel)
                    .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem  aItem) {
        if (AppConfig.DEBUG) {Log.d("PHONEBACKUP", TAG + "onOptionsItemSelected");}

        boolean result = true;

        // Unknown ids return false, so the framework goes on with its default handling of that
        // item.
        switch (aItem.getItemId()) {
            case SAVE_OPTION :
                onClickSave();
                break;
            case CANCEL_OPTION :
                onClickCancel();
                break;
            default :
                result = false;
                break;
        }
        return result;
    }


}
