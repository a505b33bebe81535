/*
 * Runs DownloadManager against a local HTTP server whose handler counts hits and echoes each
 * request path as the body. The test checks three things: the first getFile downloads the body
 * into the file cache, a repeat is served from the cache without a new request, and with
 * CacheMaxSize 1 the next file takes the only row.
 */
package com.dalvato.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Test
    public void aFileIsDownloadedOnceThenServedFromTheCache() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // The body equals the path, so a cached blob can be checked against the url it came
            // from.
            byte[] body = exchange.getRequestURI().getPath().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            final Application app = RuntimeEnvironment.getApplication();
            DownloadManager manager = new DownloadManager();
            ServiceParserConfig.TServiceParameters parameters = new ServiceParserConfig.TServiceParameters();
            parameters.put("CacheMaxSize", "1");
            // The manager gets its context only through getContext of this service manager.
            manager.onCreate(new IServiceManager() {
                public Object getContext() {
                    return app;
                }
            }, parameters, new HashMap());
            DownloadManager.DownloadShareObject files = (DownloadManager.DownloadShareObject) manager.getShareObject();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();

            DownloadManager.FileInfos first = files.getFile(base + "/thumb/7", "7");
            assertTrue(first.Downloaded);
            assertArrayEquals("/thumb/7".getBytes("UTF-8"), cached(app, "7"));

            DownloadManager.FileInfos again = files.getFile(base + "/thumb/7", "7");
            assertFalse(again.Downloaded);
            // The repeat keeps the same TransacId, and the hit count stays at 1, so no second
            // request was made.
            assertEquals(first.TransacId, again.TransacId);
            assertEquals(1, hits.get());

            // The cache holds one file: the next one takes its row
            DownloadManager.FileInfos other = files.getFile(base + "/thumb/8", "8");
            // File 8 reuses the TransacId of file 7, and 7 is no longer in the cache.
            assertEquals(first.TransacId, other.TransacId);
            assertNull(cached(app, "7"));
        } finally {
            server.stop(0);
        }
    }

    private static byte[] cached(Application a_App, String a_Guid) {
        Cursor c = a_App.getContentResolver().query(DownloadTables.FileCache.CONTENT_URI, new String[] {"filecache._data"},
                "_guid=?", new String[] {a_Guid}, null);
        // Returns the blob of the first row for the guid, or null when there is none.
        byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        return data;
    }
}
