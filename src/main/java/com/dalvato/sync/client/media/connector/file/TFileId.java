package com.dalvato.sync.client.media.connector.file;

/**
 * A file of the device to upload: its media store id and its file type (4 photo, 2 video).
 */
public class TFileId {

    public long MediaId;
    public int FileType;

    public TFileId(long a_MediaId, int a_FileType) {
        MediaId = a_MediaId;
        FileType = a_FileType;
    }
}
