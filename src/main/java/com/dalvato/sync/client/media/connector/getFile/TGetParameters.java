package com.dalvato.sync.client.media.connector.getFile;

import android.content.Context;

/**
 * The parameter of the listing of server files: which page of which folder, and the thumbnails'
 * size.
 */
public class TGetParameters {

    public String[] Extensions;
    public String FolderGuid;
    public String ItemLuid;
    /** Position of the first file */
    public int Start;
    /** Number of files */
    public int Number;
    /** Thumbnail size */
    public int Width;
    public int Height;
    public Context Context;
    /** Query string added to the database's address */
    public String DbParameters;
    /** Only the list, without the thumbnails */
    public boolean NoBody;
    /** The largest file listed (bytes), 0 for no limit */
    public long SizeMax;

    public TGetParameters() {
    }
}
