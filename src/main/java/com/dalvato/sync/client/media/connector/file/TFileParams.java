package com.dalvato.sync.client.media.connector.file;

import android.content.Context;

import com.dalvato.sync.client.media.BUploaderEvent;

import java.util.Map;

/**
 * The parameter of the file connector, in one of its three uses: a folder operation, the upload
 * of device files, or the download of server files.
 */
public class TFileParams {

    public Context Context;
    public Map XmlParameters;
    /** Folder operation: the folder */
    public String FolderGuid;
    public String FolderName;
    /** Upload or download: the file types (4 photo, 2 video, OR-ed) */
    public int FileType;
    /** Upload: the files and the listener of their upload */
    public TFileId[] FileIds;
    public BUploaderEvent UploaderEvent;
    /** Download: the server files, all of them but these when Exclude is set */
    public String[] Guids;
    public boolean Exclude;
    /** Download: where the files are written, null for the media store's place */
    public String StoreDirectory;
    /** Download: the largest file taken (bytes), 0 for no limit */
    public long MaxSize;

    /** A folder operation. */
    public TFileParams(Context a_Context, String a_FolderGuid, String a_FolderName, Map a_XmlParameters) {
        Context = a_Context;
        FolderGuid = a_FolderGuid;
        FolderName = a_FolderName;
        XmlParameters = a_XmlParameters;
    }

    /** The upload of device files. */
    public TFileParams(Context a_Context, int a_FileType, TFileId[] a_FileIds, BUploaderEvent a_UploaderEvent, Map a_XmlParameters) {
        Context = a_Context;
        FileType = a_FileType;
        FileIds = a_FileIds;
        UploaderEvent = a_UploaderEvent;
        XmlParameters = a_XmlParameters;
    }

    /** The download of server files. */
    public TFileParams(Context a_Context, int a_FileType, String[] a_Guids, boolean a_Exclude, String a_StoreDirectory,
            Map a_XmlParameters, long a_MaxSize) {
        Context = a_Context;
        FileType = a_FileType;
        Guids = a_Guids;
        Exclude = a_Exclude;
        StoreDirectory = a_StoreDirectory;
        XmlParameters = a_XmlParameters;
        MaxSize = a_MaxSize;
    }

    /**
     * @param a_FileType 4 photo, 2 video, 1 track (OR-ed)
     * @return the file extensions of the file type
     */
    public static String[] getExtensions(int a_FileType) {
        StringBuilder extensions = new StringBuilder();
        if ((a_FileType & 4) != 0) {
            extensions.append("jpg,jpeg,png,gif,bmp,");
        }
        if ((a_FileType & 2) != 0) {
            extensions.append("mp4,3gp,3g2,avi,mov,");
        }
        if ((a_FileType & 1) != 0) {
            extensions.append("mp3,aac,amr,ogg,wav,");
        }
        return extensions.length() == 0 ? new String[0] : extensions.toString().split(",");
    }
}
