/*
 * Builds the about screen and checks that it shows the version prefix followed by the package's
 * version name. It then checks that the legal notice button starts AboutNoticeActivity.
 */
package com.dalvato.phonebackup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.orange.phonebackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheVersionAndOpensTheLegalNotice() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals(about.getString(R.string.version_prefix) + versionName,
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.button_legal_notice).performClick();
        // getNextStartedActivity returns the intent the click passed to startActivity, so its
        // component names the screen that was opened.
        assertEquals(AboutNoticeActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }
}
