package com.dalvato.sync.client.media.connector.getFile;

import android.content.ContentValues;
import android.content.Context;

import com.dalvato.sync.client.engine.engineclient.IFileConnector;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.sync.client.media.provider.MediaTables;

import java.nio.charset.Charset;

/**
 * The connector of a listing of the server's files: one page of it (TGetParameters), whose
 * items carry each file's server id and the URL of its thumbnail. Each item fills the row of
 * MediaTables.Browsing at its place in the listing.
 */
public class BGetFileConnector implements IFileConnector {

    private final TGetParameters mParams;
    private final Context mContext;
    private int mReceived;
    private String mServerId;
    private String mType;

    public BGetFileConnector(TGetParameters a_Params) {
        mParams = a_Params;
        mContext = a_Params.Context;
    }

    public String getType() {
        return "text/plain";
    }

    /** @return none: the listing only receives */
    public String[] getItemIds() {
        return new String[0];
    }

    public byte[] getItem(String a_Id) {
        return null;
    }

    public String getItemName(byte[] a_Item) {
        return null;
    }

    public long getItemSize(String a_Id) {
        return -1;
    }

    public String[] getItemFile(String a_Id) {
        return null;
    }

    /** @return the page, the thumbnails' size and the files listed, after the database's own parameters */
    public String getTargetParameters() {
        StringBuilder params = new StringBuilder(mParams.DbParameters != null ? mParams.DbParameters + "&" : "?");
        params.append("start=").append(mParams.Start).append("&number=").append(mParams.Number).append("&width=")
                .append(mParams.Width).append("&height=").append(mParams.Height).append("&extensions=");
        for (int i = 0; mParams.Extensions != null && i < mParams.Extensions.length; i++) {
            params.append(i > 0 ? "," : "").append(mParams.Extensions[i]);
        }
        if (mParams.SizeMax > 0) {
            params.append("&sizemax=").append(mParams.SizeMax);
        }
        if (mParams.FolderGuid != null) {
            params.append("&folder=").append(android.net.Uri.encode(mParams.FolderGuid));
        }
        return mParams.NoBody ? params.append("&nobody=true").toString() : params.toString();
    }

    public void setServerId(String a_Guid) {
        mServerId = a_Guid;
    }

    public void setItemFile(String a_Name, String a_Type) {
        mType = a_Type;
    }

    /** Fills the browsing row at the item's place with its server id and thumbnail URL. @return the server id */
    public String addItem(byte[] a_Item) {
        int fileType = mType == null ? 0 : mType.startsWith("image/") ? 4 : mType.startsWith("video/") ? 2 : 1;
        String[] where = new String[] {Integer.toString(mParams.Start + mReceived++), Integer.toString(MediaTools.convertToMediaType(fileType))};
        ContentValues values = new ContentValues(4);
        values.put(MediaTables.Browsing.POS, Integer.parseInt(where[0]));
        values.put(MediaTables.Browsing.TYPE, Integer.parseInt(where[1]));
        mContext.getContentResolver().insert(MediaTables.Browsing.CONTENT_URI, values);
        values.clear();
        values.put(MediaTables.Browsing.GUID, mServerId);
        values.put(MediaTables.Browsing.URL, new String(a_Item, Charset.forName("UTF-8")));
        mContext.getContentResolver().update(MediaTables.Browsing.CONTENT_URI, values,
                MediaTables.Browsing.POS + "=? AND " + MediaTables.Browsing.TYPE + "=?", where);
        return mServerId;
    }

    public boolean replaceItem(String a_Id, byte[] a_Item) {
        return false;
    }

    public boolean deleteItem(String a_Id) {
        return false;
    }

    public boolean deleteOnExport() {
        return false;
    }

    public void close() {
    }
}
