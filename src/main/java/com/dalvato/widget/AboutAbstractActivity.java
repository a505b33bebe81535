package com.dalvato.widget;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * Base of the about screen: shows the layout of the subclass and writes the version prefix and
 * the application's version name into its version view.
 */
public abstract class AboutAbstractActivity extends Activity {

    @Override
    protected void onCreate(Bundle a_SavedInstanceState) {
        super.onCreate(a_SavedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutRes());

        TextView version = (TextView) findViewById(getVersionViewResId());
        String str = getString(getVersionPrefixStringId());
        // If the version cannot be read, the label shows only the prefix.
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            str += packageInfo.versionName;
        } catch (Exception e) {
            // nothing to do !
        }
        version.setText(str);
    }

    /** @return the layout of the screen */
    public abstract int getLayoutRes();

    /** @return the id of the TextView showing the version */
    public abstract int getVersionViewResId();

    /** @return the string put before the version name */
    public abstract int getVersionPrefixStringId();
}
