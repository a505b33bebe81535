package com.dalvato.sync.client.media.connector.file;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalvato.sync.client.engine.engineclient.IFileConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.mapping.android.BMapping;
import com.dalvato.sync.client.media.MediaManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The connector of the device's files. Its items are the media store's files, with an id
 * prefixed by their file type. An upload sends the files that TFileParams names; a download
 * writes the server's files it asks for into the media folder and has them scanned.
 */
public class BFileConnector implements IFileConnector {

    private final int mDbId;
    private final TFileParams mParams;
    private final Context mContext;
    private final long mStart = System.currentTimeMillis();
    private String mServerId;
    private String mName;
    private String mType;
    /** The paths of the files this session wrote */
    private final List<String> mWritten = new ArrayList<String>();

    public BFileConnector(int a_DbId, TFileParams a_Params) {
        mDbId = a_DbId;
        mParams = a_Params;
        mContext = a_Params.Context;
    }

    /**
     * @param a_FileType 4 photo, 2 video, 1 track
     * @return the item id of a media store file, e.g. "4_12"
     */
    public static String getPrefixedId(int a_FileType, long a_MediaId) {
        return a_FileType + "_" + a_MediaId;
    }

    /** @return the media store table of a file type */
    private static Uri getContentUri(int a_FileType) {
        return a_FileType == 4 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : a_FileType == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * A file written by a restore is mapped under its path. Once the media store knows it, it is
     * mapped under its media store id, which the backup's selection reads.
     */
    public static void mapAsMediaFile(Context a_Context, String a_Path) {
        for (int fileType : new int[] {4, 2, 1}) {
            Cursor c = a_Context.getContentResolver().query(getContentUri(fileType), new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[] {a_Path}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    BMapping.rename(a_Context, a_Path, getPrefixedId(fileType, c.getLong(0)));
                }
                c.close();
            }
        }
    }

    /** @return the path and the MIME type of an item: a media store file, or a file this connector wrote */
    private String[] getFile(String a_Id) {
        if (a_Id.startsWith("/")) {
            return new String[] {a_Id, mType};
        }
        String[] id = a_Id.split("_");
        Cursor c = mContext.getContentResolver().query(getContentUri(Integer.parseInt(id[0])),
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, MediaStore.MediaColumns._ID + "=?",
                new String[] {id[1]}, null);
        String[] file = null;
        if (c != null) {
            if (c.moveToFirst()) {
                file = new String[] {c.getString(0), c.getString(1)};
            }
            c.close();
        }
        return file;
    }

    public String getType() {
        Object type = mParams.XmlParameters != null ? mParams.XmlParameters.get("type") : null;
        return type != null ? type.toString() : "application/octet-stream";
    }

    public String[] getItemIds() {
        String[] ids = new String[mParams.FileIds != null ? mParams.FileIds.length : 0];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = getPrefixedId(mParams.FileIds[i].FileType, mParams.FileIds[i].MediaId);
        }
        return ids;
    }

    public long getItemSize(String a_Id) {
        String[] file = getFile(a_Id);
        return file != null && new File(file[0]).isFile() ? new File(file[0]).length() : -1;
    }

    public String[] getItemFile(String a_Id) {
        String[] file = getFile(a_Id);
        return file != null ? new String[] {new File(file[0]).getName(), file[1] != null ? file[1] : getType()}
                : new String[] {a_Id, getType()};
    }

    public byte[] getItem(String a_Id) throws SyncException {
        String[] file = getFile(a_Id);
        if (file == null || !new File(file[0]).isFile()) {
            return null;
        }
        byte[] data = new byte[(int) new File(file[0]).length()];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file[0]));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SyncException(PARSERENUM.Status.COMMAND_FAILED, e.toString());
        }
        return data;
    }

    public String getItemName(byte[] a_Item) {
        return mName;
    }

    /** @return the parameters of a download: the server files asked for, and the largest size taken */
    public String getTargetParameters() {
        if (mParams.FileIds != null) {
            return null;
        }
        StringBuilder guids = new StringBuilder();
        for (int i = 0; mParams.Guids != null && i < mParams.Guids.length; i++) {
            guids.append(i > 0 ? "," : "").append(Uri.encode(mParams.Guids[i]));
        }
        return "?guids=" + guids + "&exclude=" + mParams.Exclude + (mParams.MaxSize > 0 ? "&sizemax=" + mParams.MaxSize : "");
    }

    public void setServerId(String a_Guid) {
        mServerId = a_Guid;
    }

    public void setItemFile(String a_Name, String a_Type) {
        mName = a_Name;
        mType = a_Type;
    }

    /** Writes a server file into the media folder. @return its path */
    public String addItem(byte[] a_Item) throws SyncException {
        boolean asked = mParams.Guids != null && Arrays.asList(mParams.Guids).contains(mServerId);
        if (asked == mParams.Exclude || mParams.MaxSize > 0 && a_Item.length > mParams.MaxSize) {
            throw new SyncException(PARSERENUM.Status.COMMAND_FAILED, "File " + mServerId + " not asked for");
        }
        File folder = mParams.StoreDirectory != null ? new File(mParams.StoreDirectory)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String name = new File(mName != null ? mName : mServerId).getName();
        File file = new File(folder, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, i + "_" + name);
        }
        write(file, a_Item);
        mWritten.add(file.getPath());
        return file.getPath();
    }

    public boolean replaceItem(String a_Id, byte[] a_Item) throws SyncException {
        String[] file = getFile(a_Id);
        if (file == null || !new File(file[0]).isFile()) {
            return false;
        }
        write(new File(file[0]), a_Item);
        return true;
    }

    /** Writes a file and has the media scanner take it. */
    private void write(File a_File, byte[] a_Data) throws SyncException {
        try {
            a_File.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(a_File);
            try {
                out.write(a_Data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new SyncException(PARSERENUM.Status.COMMAND_FAILED, e.toString());
        }
        Intent refresh = new Intent(MediaManager.ACTION_REFRESH_MEDIA);
        refresh.putExtra(MediaManager.PARAM_MEDIA_FILENAME, a_File.getAbsolutePath());
        refresh.putExtra(MediaManager.PARAM_MEDIA_CONTENT_TYPE, mType);
        mContext.sendBroadcast(refresh);
    }

    /** The device's files stay: the server's deletes are not applied. */
    public boolean deleteItem(String a_Id) {
        return false;
    }

    public boolean deleteOnExport() {
        return false;
    }

    /**
     * Records the files of the upload that the server took in this session, and the written files
     * that the media store already knows.
     */
    public void close() {
        for (String path : mWritten) {
            mapAsMediaFile(mContext, path);
        }
        Map<String, Long> dates = BMapping.getSyncDateMap(mContext, mDbId);
        for (int i = 0; mParams.FileIds != null && i < mParams.FileIds.length; i++) {
            Long date = dates.get(getPrefixedId(mParams.FileIds[i].FileType, mParams.FileIds[i].MediaId));
            if (date != null && date >= mStart && mParams.UploaderEvent != null) {
                mParams.UploaderEvent.uploaded(mParams.FileIds[i].MediaId, mParams.FileIds[i].FileType);
            }
        }
    }
}
