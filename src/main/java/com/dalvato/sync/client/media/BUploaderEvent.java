package com.dalvato.sync.client.media;

import android.content.Context;

/**
 * Follows the upload of a selection of photos and videos: the files started, and those left.
 */
public class BUploaderEvent {

    private final Context mContext;
    private long[] mPhotoIds = new long[0];
    private long[] mVideoIds = new long[0];

    public BUploaderEvent(Context a_Context) {
        mContext = a_Context;
    }

    /** Starts an upload of these photos and videos (null for none). */
    public synchronized void start(long[] a_PhotoIds, long[] a_VideoIds) {
        mPhotoIds = a_PhotoIds != null ? a_PhotoIds : new long[0];
        mVideoIds = a_VideoIds != null ? a_VideoIds : new long[0];
    }
}
