package com.dalvato.app;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void servicefactoryMainEntriesSetTheFlags() {
        AppConfig.SYNC_OCC_URL = "";
        AppConfig.THUMB_PAGE_SIZE = 1;
        AppConfig.TERMS_VALIDATION = false;

        new AppConfig(RuntimeEnvironment.getApplication().getResources());

        assertEquals("http://127.0.0.1:18383/occ", AppConfig.SYNC_OCC_URL);
        assertEquals(12, AppConfig.THUMB_PAGE_SIZE);
        assertEquals(true, AppConfig.TERMS_VALIDATION);
    }
}
