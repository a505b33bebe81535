/*
 * Builds notifications with the test server for an account created in the test and checks what
 * BSanParser puts in SyncParams: one entry per server uri, in the order given, with its sync mode;
 * none when the notification names no uri; and null after parsing an empty message fails.
 */
package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SyncServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BSanParserTest {

    @Test
    public void notificationGivesItsServerUrisAndSyncModes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new TVoxSyncAccount("anna", "secret", null, null, null, null, "contacts", false, true, false).create(context);
        SyncServerStandIn server = new SyncServerStandIn();
        server.addUser("anna", "secret");
        BSanParser parser = new BSanParser(context);
        assertTrue(parser.parse(null, server.notification("anna", 10, "./contacts", "./photos")));
        assertEquals(2, parser.SyncParams.length);
        assertEquals(210, parser.SyncParams[0].SyncMode);
        assertEquals("./contacts", parser.SyncParams[0].ServerUri);
        assertEquals("./photos", parser.SyncParams[1].ServerUri);

        assertTrue(parser.parse(null, server.notification("anna", 6)));
        assertEquals(0, parser.SyncParams.length);
        // The failed parse resets SyncParams to null even though the previous parse had filled it.
        assertFalse(parser.parse(null, new byte[0]));
        assertNull(parser.SyncParams);
    }
}
