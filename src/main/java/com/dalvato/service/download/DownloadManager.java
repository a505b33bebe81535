package com.dalvato.service.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.BHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Downloads files (the thumbnails of the remote media) into the file cache of the core database and
 * hands them on by server id. The cache keeps at most CacheMaxSize files: when it is full, the row
 * of the file used least recently takes the new file.
 */
public class DownloadManager extends BAbstractServiceComponent {

    private static final String TAG = "DownloadManager - ";

    /** Name of the share object */
    public static final String SHARE_OBJECT_NAME = "DownloadShareObject";

    /** Number of files the cache keeps when the CacheMaxSize parameter is not given */
    private static final int DEFAULT_CACHE_MAX_SIZE = 100;

    private Context mContext;
    private int mCacheMaxSize = DEFAULT_CACHE_MAX_SIZE;
    private DownloadShareObject mShareObject;

    /**
     * The result of a getFile call.
     */
    public static class FileInfos {
        /** Id of the file's row in the cache, -1 if the file is not cached */
        public long TransacId = -1;
        /** True if this call downloaded the file */
        public boolean Downloaded;
    }

    /**
     * What the other components use of the download manager.
     */
    public class DownloadShareObject extends ShareObject {

        public DownloadShareObject(String a_Name) {
            super(a_Name, DownloadManager.this);
        }

        /**
         * Gives the cached file of this server id, downloading it from the URL if it is not cached.
         * @param a_Url the file's URL, null to only mark the cached file as used
         * @param a_Guid the file's server id
         */
        public FileInfos getFile(String a_Url, String a_Guid) {
            return DownloadManager.this.getFile(a_Url, a_Guid);
        }
    }

    @Override
    public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects) {
        super.onCreate(a_Manager, a_Parameters, a_ShareObjects);
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onCreate");
        mContext = (Context) a_Manager.getContext();
        String cacheMaxSize = a_Parameters.get("CacheMaxSize");
        if (cacheMaxSize != null) {
            mCacheMaxSize = Integer.parseInt(cacheMaxSize);
        }
        mShareObject = new DownloadShareObject(SHARE_OBJECT_NAME);
    }

    @Override
    public ShareObject getShareObject() {
        return mShareObject;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        List<IDatabaseComponent> list = new ArrayList<IDatabaseComponent>(1);
        list.add(new DownloadProvider());
        return list;
    }

    private synchronized FileInfos getFile(String a_Url, String a_Guid) {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "getFile " + a_Guid + " " + a_Url);
        FileInfos infos = new FileInfos();
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(DownloadTables.FileCache.CONTENT_URI, new String[] {DownloadTables.FileCache._ID},
                DownloadTables.FileCache.GUID + "=?", new String[] {a_Guid}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                infos.TransacId = c.getLong(0);
            }
            c.close();
        }
        ContentValues values = new ContentValues(4);
        values.put(DownloadTables.FileCache.DATE, System.currentTimeMillis());
        if (infos.TransacId >= 0) {
            resolver.update(ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI, infos.TransacId), values, null, null);
        } else if (a_Url != null) {
            byte[] data = download(a_Url);
            if (data != null) {
                values.put(DownloadTables.FileCache.GUID, a_Guid);
                values.put(DownloadTables.FileCache.URL, a_Url);
                values.put(DownloadTables.FileCache.DATA, data);
                long oldest = getOldestWhenFull(resolver);
                if (oldest >= 0) {
                    resolver.update(ContentUris.withAppendedId(DownloadTables.FileCache.CONTENT_URI, oldest), values, null, null);
                    infos.TransacId = oldest;
                } else {
                    Uri uri = resolver.insert(DownloadTables.FileCache.CONTENT_URI, values);
                    if (uri != null) {
                        infos.TransacId = ContentUris.parseId(uri);
                    }
                }
                infos.Downloaded = infos.TransacId >= 0;
            }
        }
        return infos;
    }

    /**
     * @return the row of the file used least recently when the cache is full, -1 otherwise
     */
    private long getOldestWhenFull(ContentResolver a_Resolver) {
        long oldest = -1;
        Cursor c = a_Resolver.query(DownloadTables.FileCache.CONTENT_URI, new String[] {DownloadTables.FileCache._ID},
                null, null, DownloadTables.FileCache.DATE + " ASC");
        if (c != null) {
            if (c.getCount() >= mCacheMaxSize && c.moveToFirst()) {
                oldest = c.getLong(0);
            }
            c.close();
        }
        return oldest;
    }

    /**
     * @return the bytes the URL serves, null if the download fails
     */
    private byte[] download(String a_Url) {
        byte[] data = null;
        // The session cookies of the sync go with the request
        BHttpClient client = new BHttpClient(mContext, true);
        try {
            HttpResponse response = client.executeWithCookies(new HttpGet(a_Url));
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && response.getEntity() != null) {
                data = EntityUtils.toByteArray(response.getEntity());
            } else {
                Log.w("PHONEBACKUP_SRV", TAG + "download " + a_Url + " : " + response.getStatusLine());
            }
        } catch (IOException e) {
            Log.e("PHONEBACKUP_SRV", TAG + "download " + a_Url, e);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return data;
    }
}
