package com.dalvato.sync.client.media.connector.file;

/**
 * The connector of the device's files. Its items are the media store's files, with an id
 * prefixed by their file type.
 */
public class BFileConnector {

    /**
     * @param a_FileType 4 photo, 2 video, 1 track
     * @return the item id of a media store file, e.g. "4_12"
     */
    public static String getPrefixedId(int a_FileType, long a_MediaId) {
        return a_FileType + "_" + a_MediaId;
    }
}
