package com.dalvato.sync.client.media.connector.folder;

import android.content.Context;

import java.util.Map;

/**
 * The parameter of the folder (album) connector.
 */
public class TFolderParameters {

    public Context Context;
    /** 4 photo, 2 video, 1 track (the file type SyncManager passes) */
    public int MediaType;
    public Map XmlParameters;

    public TFolderParameters(Context a_Context, int a_MediaType, Map a_XmlParameters) {
        Context = a_Context;
        MediaType = a_MediaType;
        XmlParameters = a_XmlParameters;
    }
}
