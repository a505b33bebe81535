package com.dalvato.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BSanParserTest {

    /** A DS 1.2 notification: digest, version 12, session, server id, then the syncs */
    private static byte[] notification(int[] a_SyncTypes, String[] a_Uris) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[16], 0, 16);
        out.write(12 >> 2);
        out.write((12 & 3) << 6 | 1 << 4);
        out.write(new byte[] {0, 0, 0, 0, 42}, 0, 5);
        byte[] serverId = "sync-server".getBytes();
        out.write(serverId.length);
        out.write(serverId, 0, serverId.length);
        out.write(a_SyncTypes.length << 4);
        for (int i = 0; i < a_SyncTypes.length; i++) {
            out.write(a_SyncTypes[i] << 4);
            out.write(new byte[] {0, 0, 7}, 0, 3);
            byte[] uri = a_Uris[i].getBytes();
            out.write(uri.length);
            out.write(uri, 0, uri.length);
        }
        return out.toByteArray();
    }

    @Test
    public void notificationGivesItsServerUrisAndSyncModes() {
        BSanParser parser = new BSanParser();
        assertTrue(parser.parse(null, notification(new int[] {6, 10}, new String[] {"./contacts", "./photos"})));
        assertEquals(2, parser.SyncParams.length);
        assertEquals(206, parser.SyncParams[0].SyncMode);
        assertEquals("./contacts", parser.SyncParams[0].ServerUri);
        assertEquals(210, parser.SyncParams[1].SyncMode);
        assertEquals("./photos", parser.SyncParams[1].ServerUri);

        assertTrue(parser.parse(null, notification(new int[0], new String[0])));
        assertEquals(0, parser.SyncParams.length);
        assertFalse(parser.parse(null, new byte[0]));
        assertNull(parser.SyncParams);
    }
}
