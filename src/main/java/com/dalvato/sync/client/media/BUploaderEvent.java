package com.dalvato.sync.client.media;

import android.content.ContentValues;
import android.content.Context;

import com.dalvato.sync.client.media.provider.MediaTables;

/**
 * Follows the upload of a selection of photos and videos in MediaTables.Files: the files started
 * are pending at their place in the batch, then done once the file connector has sent them.
 */
public class BUploaderEvent {

    /** Status of an uploaded file */
    public static final int STATUS_DONE = 2;
    /** Status of a file picked for the upload and not sent yet */
    public static final int STATUS_PENDING = 3;

    private final Context mContext;
    private int mPosition;

    public BUploaderEvent(Context a_Context) {
        mContext = a_Context;
    }

    /** Starts an upload of these photos and videos (null for none), after the files already started. */
    public synchronized void start(long[] a_PhotoIds, long[] a_VideoIds) {
        start(a_PhotoIds, 4);
        start(a_VideoIds, 2);
    }

    private void start(long[] a_Ids, int a_FileType) {
        for (int i = 0; a_Ids != null && i < a_Ids.length; i++) {
            if (MediaTools.getStatus(mContext, a_Ids[i]) < 0) {
                ContentValues values = new ContentValues(2);
                values.put(MediaTables.Files._ID, a_Ids[i]);
                values.put(MediaTables.Files.TYPE, a_FileType);
                mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI, values);
            }
            MediaTools.updateSyncAndStatus(mContext, a_Ids[i], STATUS_PENDING, ++mPosition);
        }
    }

    /** Records a file as uploaded. */
    public void uploaded(long a_MediaId, int a_FileType) {
        MediaTools.updateStatus(mContext, a_MediaId, a_FileType, STATUS_DONE);
    }
}
