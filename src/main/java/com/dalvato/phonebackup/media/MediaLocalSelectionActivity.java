/*
 * Lists device photos or videos from MediaStore, filtered by path and by the sync size limit, lets
 * the user pick which to back up, and hands the chosen ids back to the caller. onCreate builds the
 * selection filters and starts an asynchronous list query. setTexts counts media added since the
 * last backup, drops those that already have a sync date, and uses the result for the title and
 * the "select new" button. Clicks keep mSelectedIds and a running byte total in step, which can
 * raise a size popup. The back key calls save, which returns "mediatype" and "syncids" as the
 * result. The inner fetcher loads thumbnails and marks each cell's check state and sync date.
 */
package com.dalvato.phonebackup.media;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.mapping.android.BMapping;
import com.dalvato.sync.client.media.IImageThumbnail;
import com.dalvato.sync.client.media.IVideoThumbnail;
import com.dalvato.sync.client.media.MediaFactory;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.sync.client.media.connector.file.BFileConnector;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.widget.PhotoAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * User interface to select media to backup
 *
 */
public class MediaLocalSelectionActivity extends MediaSelectionActivity {
/**
 * Debug tag
 */
private static final String TAG = MediaLocalSelectionActivity.class.getSimpleName()
        + " - ";

/**
 * Shared by cancelOperation and startQuery, so a new list query replaces any pending one issued
 * under the same token.
 */
private static final int QUERY_TOKEN = 42;

/**
 * Bundle key under which the selected byte total is kept across activity recreation.
 */
private static final String STATE_OUT_SELECTED_SIZE_SUM = "mSelectedSizeSum";

/**
 * Size sum of selected items
 */
private long mSelectedSizeSum;

/**
 * Selection filter (for pictures)
 */
private String mPhotoSelection;
/**
 * The % wildcards match the folder name anywhere in the path, e.g. "/sdcard/DCIM/Camera/a.jpg"
 * matches; onCreate may prepend a size clause.
 */
public static final String PATH_FILTER_PHOTO = "(_data LIKE '%DCIM%' OR _data LIKE '%Images%')";

/**
 * Selection filter (for videos)
 */
public static final String PATH_FILTER_VIDEO = "(_data LIKE '%DCIM%' OR _data LIKE '%Videos%')";
/**
 * Full WHERE clause for video queries, built in onCreate; retrieveNewMediaIds prepends a date
 * condition to it.
 */
private String mVideoSelection;

/**
 * True when no last backup date is stored for this media type, and cleared by
 * checkMediaAlreadySync once any new media turns out to have a sync date; it picks between "select
 * all" and "select new" behaviour.
 */
private boolean mFirstBackup;
/**
 * Ids are decimal strings so they compare directly with mSelectedIds and PhotoInfos.Guid; null
 * until retrieveNewMediaIds gets a cursor.
 */
private ArrayList<String> mNewMediaIds;

/**
 * Sum of file's size from mNewMediaIds
 */
private long mNewMediaSizeSum;

/**
 * File's size of each media from mNewMediaIds
 */
private Map<String, Long> mNewMediaSizes;

/**
 * Map containing media ids of uploaded medias and a mapping of their sync
 * date.
 */
private Map<String, Long> mSyncDateMap;

private static final int CACHE_SIZE = 15;

private LinkedList<CacheElement> mCache;

/**
 * Created only when mMediaType is 1, so it stays null for videos; fetchPhoto reads it only in that
 * case.
 */
private IImageThumbnail photoThumbnailGenerator;

private IVideoThumbnail videoThumbnailGenerator;

/** {@inheritDoc} */
@Override
public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Refreshes the count label from whatever mSelectedIds holds once the base setup has run.
    setSelectedCount();

    TextView lHeader = (TextView) findViewById(R.id.screen_header);
    if (mMediaType == 1) {
        // Pictures
        lHeader.setText(R.string.photo_selection_backup_header);
        photoThumbnailGenerator = MediaFactory.createThumbnailGenerator();

    } else {
        // Videos
        lHeader.setText(R.string.video_selection_backup_header);
        videoThumbnailGenerator = MediaFactory.createVideoThumbnailGenerator();
    }

    // First backup of selected media type?
    mFirstBackup = MediaTools.getLastBackupDate(this, mMediaType) == 0;

    if (mFirstBackup) {
        mButtonLeft.setText(R.string.media_selection_button_select_all);
    } else {
        mButtonLeft.setText(R.string.media_selection_button_select_new);
    }

    // Retrieve sync property
    mSyncDateMap = BMapping.getSyncDateMap(this, mDbId);

    // Init cache for thumbnails
    mCache = new LinkedList<CacheElement>();

    // A limit of 0 or less means no size cap, so only the path filter is applied.
    long lMaxPhotoSize = SyncManager.syncMaxPhotoSize(MediaLocalSelectionActivity.this);
    long lMaxVideoSize = SyncManager.syncMaxVideoSize(MediaLocalSelectionActivity.this);

    if (lMaxPhotoSize > 0) {
        // E.g. a limit of 5242880 gives "_size < 5242880 AND (_data LIKE '%DCIM%' OR _data LIKE
        // '%Images%')".
        mPhotoSelection = new StringBuilder()
                .append("_size < ")
                .append(lMaxPhotoSize)
                .append(" AND ")
                .append(PATH_FILTER_PHOTO)
                .toString();
    } else {
        mPhotoSelection = PATH_FILTER_PHOTO;
    }

    if (lMaxVideoSize > 0) {
        mVideoSelection = new StringBuilder()
                .append("_size < ")
                .append(lMaxVideoSize)
                .append(" AND ")
                .append(PATH_FILTER_VIDEO)
                .toString();
    } else {
        mVideoSelection = PATH_FILTER_VIDEO;
    }

    // Runs last because the query reads mPhotoSelection or mVideoSelection, which must already be
    // built.
    startQuery();
}

/**
 * Save current state
 *
 * {@inheritDoc}
 */
@Override
protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the byte total is written here; the count label is rebuilt from mSelectedIds on
    // restore.
    outState.putLong(STATE_OUT_SELECTED_SIZE_SUM, mSelectedSizeSum);
}

/**
 * Restore state
 *
 * {@inheritDoc}
 */
@Override
protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    if (inState != null) {
        // The label is refreshed once the total is back.
        mSelectedSizeSum = inState.getLong(STATE_OUT_SELECTED_SIZE_SUM);
        setSelectedCount();
    }
}

/** {@inheritDoc} */
@Override
public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
    boolean lReturn = false;

    // Back returns the selection through save rather than cancelling, and returning true keeps the
    // base class from handling the key.
    if (a_KeyCode == KeyEvent.KEYCODE_BACK) {
        save();
        lReturn = true;
    } else {
        lReturn = super.onKeyDown(a_KeyCode, a_Event);
    }

    return lReturn;
}

/** Update the selected photo count */
protected void setSelectedCount() {
    mSelectedCount.setText(String.format(getResources().getString(
            R.string.media_selection_count), mSelectedIds.size()));
}

/**
 * Custom text management: first time or second time
 */
@Override
protected void setTexts() {
    // Runs first so mNewMediaIds is filled and mFirstBackup may already be cleared before the
    // title is chosen.
    retrieveNewMediaIds();

    TextView lTitle = (TextView) findViewById(R.id.title);
    TextView lText = (TextView) findViewById(R.id.text);
    TextView lText2 = (TextView) findViewById(R.id.text2);

    int lTitleStringResId;
    if (mFirstBackup) {
        // First backup
        lTitleStringResId = R.string.media_local_selection_title_first_backup;
    } else {
        // Next backup
        lTitleStringResId = R.string.media_local_selection_title_next_backup;
    }
    // No cursor leaves the list null, which counts as zero new items.
    int lNumber = mNewMediaIds == null ? 0 : mNewMediaIds.size();
    int lTypeResId;
    int lManyTypeResId;
    if (mMediaType == 1) {
        // Only counts above 1 take the plural noun, so 0 and 1 both use the singular.
        lTypeResId = (lNumber > 1) ? R.string.photos : R.string.photo;
        lManyTypeResId = R.string.photos;
    } else {
        lTypeResId = (lNumber > 1) ? R.string.videos : R.string.video;
        lManyTypeResId = R.string.videos;
    }

    lTitle.setText(String.format(getString(lTitleStringResId), lNumber,
            getString(lTypeResId)));

    lText.setText(String.format(getString(R.string.media_local_selection_text),
            getString(lManyTypeResId)));

    lText2.setText(String.format(getString(R.string.media_local_selection_text2),
            getString(lManyTypeResId)));

    // Disable select buttons if there are no items
    if (mAdapter.getCursor() == null || mAdapter.getCursor().getCount() == 0) {
        mButtonLeft.setEnabled(false);
        mButtonRight.setEnabled(false);
    }
}

/**
 * Retrieve ids and size of media added since the last backup and store in
 * {@link #mNewMediaIds} and {@link #mNewMediaSizeSum}
 */
public void retrieveNewMediaIds() {
    Cursor cursor = null;
    switch (mMediaType) {
        case 1:
            // The stored time is divided by 1000 to compare with DATE_ADDED, which MediaStore
            // keeps in seconds; the default of 0 treats every matching item as new.
            long lLastPhotoBackupDate = PreferenceManagerSql.getLong(this,
                    "preflastsync", "photo", 0) / 1000;
            // Projection is id then size, read back by index 0 and 1 below.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE
                    },
                    MediaStore.Images.Media.DATE_ADDED + "> ? AND " + mPhotoSelection,
                    new String[] {
                            Long.toString(lLastPhotoBackupDate)
                    }, null);
            break;

        case 2:
            long lLastVideoBackupDate = PreferenceManagerSql.getLong(this, "preflastsync",
                    "video", 0) / 1000;
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE
                    },
                    MediaStore.Video.Media.DATE_ADDED + "> ? AND " + mVideoSelection,
                    new String[] {
                            Long.toString(lLastVideoBackupDate)
                    }, null);
            break;
    }

    // Any mMediaType other than 1 or 2 leaves the cursor null, so the previous lists and sum are
    // kept.
    if (cursor != null) {
        mNewMediaIds = new ArrayList<String>();
        mNewMediaSizes = new HashMap<String, Long>();
        mNewMediaSizeSum = 0;
        boolean lContinue = cursor.moveToFirst();
        while (lContinue) {
            mNewMediaIds.add(String.valueOf(cursor.getLong(0)));
            mNewMediaSizes.put(String.valueOf(cursor.getLong(0)), cursor.getLong(1));
            // Sums every row; checkMediaAlreadySync then subtracts items that were already synced.
            mNewMediaSizeSum += Long.valueOf(cursor.getLong(1));
            lContinue = cursor.moveToNext();
        }
        cursor.close();

        // And check if media not already backed up
        checkMediaAlreadySync();
    }
}

public void startQuery() {
    // Cancels first so a slower earlier query cannot deliver its results after this one.
    mQueryHandler.cancelOperation(QUERY_TOKEN);
    if (mMediaType == 1) {
        // Pictures also fetch ORIENTATION as column 2 for changeData; both lists are sorted newest
        // first.
        mQueryHandler.startQuery(QUERY_TOKEN, null,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.ORIENTATION
                }, mPhotoSelection, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
    } else {
        mQueryHandler.startQuery(QUERY_TOKEN, null,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
                        MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE
                }, mVideoSelection, null,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
    }
}

/**
 * Link to click event
 */
@Override
public void onClick(View a_View) {
    switch (a_View.getId()) {
        case R.id.button_left:
            if (mFirstBackup) {
                // First backup: selects every row of the adapter's cursor and rebuilds the byte
                // total from column 1.
                Cursor lCursor = mAdapter.getCursor();
                if (lCursor != null) {
                    mSelectedIds.clear();
                    mSelectedSizeSum = 0;
                    boolean lContinue = lCursor.moveToFirst();
                    while (lContinue) {
                        mSelectedIds.add(String.valueOf(lCursor.getLong(0)));
                        mSelectedSizeSum += Long.valueOf(lCursor.getLong(1));
                        lContinue = lCursor.moveToNext();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                if (mNewMediaIds != null) {
                    // A clone, so later toggles do not change mNewMediaIds; e.g. new items of 1, 2
                    // and 2 MB give three selected ids and a 5 MB total.
                    mSelectedIds = (ArrayList<String>) mNewMediaIds.clone();
                } else {
                    mSelectedIds.clear();
                }
                mSelectedSizeSum = mNewMediaSizeSum;
                mAdapter.notifyDataSetChanged();
            }
            break;

        case R.id.button_right:
            // Clears both the selection and its byte total.
            mSelectedIds.clear();
            mSelectedSizeSum = 0;
            mAdapter.notifyDataSetChanged();
            break;

        default:
            // Each cell's tag holds its ImageCache; remove returns false when the id was not
            // selected, so that branch adds it and its size, while the other branch subtracts.
            ImageCache lGuidCache = (ImageCache) a_View.getTag();
            if (!mSelectedIds.remove(lGuidCache.PhotoInfos.Guid)) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "onClick, selected imageId = "
                            + lGuidCache.PhotoInfos.Guid);
                }
                mSelectedIds.add(lGuidCache.PhotoInfos.Guid);
                setCheckView(lGuidCache, true);

                // Size sum
                mSelectedSizeSum += lGuidCache.MediaSize;
            } else {
                setCheckView(lGuidCache, false);

                // Size sum
                mSelectedSizeSum -= lGuidCache.MediaSize;
            }
    }

    // Runs after every branch so the label and the size alert follow each change.
    setSelectedCount();
    checkSelectedSizeSum();
}

/**
 * Checks the size sum of selected photos and displays an alert if necessary.
 */
private void checkSelectedSizeSum() {
    // mShowSizeAlert is set again only once the total falls below the threshold, so the popup
    // appears once each time the total rises past it.
    if (mShowSizeAlert && mSelectedSizeSum >= AppConfig.ALERT_FILE_BACKUP_SIZE) {
        // Integer division gives whole MiB, e.g. 157286400 bytes shows as 150.
        String lMsg = String.format(getString(R.string.popup_backup_time),
                mSelectedSizeSum / (1024 * 1024));
        PopupActivity.launchPopup(this, 0, lMsg,
                R.string.button_ok, 0, 0);
    }

    mShowSizeAlert = mSelectedSizeSum < AppConfig.ALERT_FILE_BACKUP_SIZE;
}

/**
 * Returns the selections to the caller activity
 */
protected void save() {
    // The list is copied into an array to travel as the "syncids" extra.
    String[] lSyncIds = new String[mSelectedIds.size()];

    int lIndex = 0;
    for (String lSyncId : mSelectedIds) {
        lSyncIds[lIndex++] = lSyncId;
    }

    // Set results
    Intent lIntent = new Intent();
    lIntent.putExtra("mediatype", mMediaType);
    lIntent.putExtra("syncids", lSyncIds);

    // Return selection to caller activity
    setResult(Activity.RESULT_OK, lIntent);
    finish();
}

/**
 * {@inheritDoc}
 */
@Override
protected void changeData(ImageCache a_Cache, Cursor a_Cursor) {
    // Columns are read by index in the order startQuery requests them.
    a_Cache.PhotoInfos.Guid = String.valueOf(a_Cursor.getLong(0));
    a_Cache.MediaSize = a_Cursor.getLong(1);

    // Only picture queries request orientation; video rows have just two columns.
    if (mMediaType == 1) {
        a_Cache.PhotoInfos.Orientation = a_Cursor.getInt(2);
    }

    if (AppConfig.DEBUG) {
        Log.d("PHONEBACKUP", TAG + "changeData a_Cache.Guid " + a_Cache.PhotoInfos.Guid);
    }
}

/** {@inheritDoc} */
@Override
protected PhotoAdapter.IPhotoFetcher buildIPhotoFetcher() {
    return new UploadGalleryAdapter();
}

/**
 * Image fetcher for {@link MediaLocalSelectionActivity} lists view
 */
public class UploadGalleryAdapter implements PhotoAdapter.IPhotoFetcher {

    /**
     * Fetch the thumbnail of the media
     *
     * {@inheritDoc}
     */
    @Override
    public Bitmap fetchPhoto(PhotoAdapter.PhotoCache.PhotoInfos a_photoCache) {
        Bitmap lBitmap = null;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "fetchPhoto a_photoCache.Guid " + a_photoCache.Guid);
        }

        // The string Guid is turned back into the numeric MediaStore id that the thumbnail
        // generators take.
        long lGuid = Long.valueOf(a_photoCache.Guid);

        try {

            if (mMediaType == 1) {
                lBitmap = photoThumbnailGenerator.getThumbnail(
                        MediaLocalSelectionActivity.this.getContentResolver(), lGuid,
                        MediaStore.Images.Thumbnails.MICRO_KIND);

                // If present, use EXIF data orientation to rotate bitmap
                if (a_photoCache.Orientation != 0 && lBitmap != null) {
                    // Rotates by the stored orientation in degrees; e.g. 90 swaps the thumbnail's
                    // width and height.
                    Matrix matrix = new Matrix();
                    matrix.setRotate(a_photoCache.Orientation);
                    lBitmap = Bitmap.createBitmap(lBitmap, 0, 0, lBitmap.getWidth(),
                            lBitmap.getHeight(), matrix, false);
                }
            } else {
                lBitmap = videoThumbnailGenerator.getThumbnail(
                        MediaLocalSelectionActivity.this.getContentResolver(), lGuid);
            }

            if (lBitmap != null) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBACKUP", TAG + "fetchPhoto retrieved");
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBACKUP", TAG + "fetchPhoto retrieved FAILED");
                }
            }
        } catch (OutOfMemoryError error) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "fetchPhoto Out of Memory");
            }
            // Running out of memory yields a null bitmap instead of ending the activity.
            lBitmap = null;
        }

        return lBitmap;
    }

    /**
     * Set fetched bitmap to view
     *
     * @param a_photoCache
     *            Filename cache containing the image view
     *
     * @param a_bitmap
     *            Bitmap of the image
     */
    @Override
    public void setPhoto(PhotoAdapter.PhotoCache a_photoCache, Bitmap a_bitmap) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "setPhoto a_photoCache.Guid "
                    + a_photoCache.PhotoInfos.Guid);
        }

        try {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBACKUP", TAG + "setPhoto retrieved");
            }
            a_photoCache.ImageView.setImageBitmap(a_bitmap);
            // Check state and sync date are bound after the bitmap is set.
            finalizeBindView((ImageCache) a_photoCache);
        } catch (OutOfMemoryError error) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBACKUP", TAG + "setPhoto OutOfMemoryError FAILED");
            }

            try {
                // If memory runs out, the image is cleared; a second failure is ignored and the
                // cell stays as it was.
                a_photoCache.ImageView.setImageBitmap(null);
            } catch (OutOfMemoryError error2) {
                // Not enough memory, better nothing displayed
            }
        }
    }

    @Override
    public void setDefaultPhoto(PhotoAdapter.PhotoCache a_photoCache) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "setDefaultPhoto a_photoCache.Guid "
                    + a_photoCache.PhotoInfos.Guid);
        }

        // With no thumbnail the cell is still bound, so selection and sync date stay visible.
        a_photoCache.ImageView.setImageBitmap(null);
        finalizeBindView((ImageCache) a_photoCache);
    }

    /**
     * Bind cache with view: get state in selected items ids and sync date
     *
     * @param a_imageCache
     */
    private void finalizeBindView(ImageCache a_imageCache) {
        long lId = Long.valueOf(a_imageCache.PhotoInfos.Guid);

        // Set state (checked or not) in cache
        a_imageCache.CheckView.setVisibility(View.VISIBLE);
        // The mark is set from mSelectedIds on every bind, so the cell matches the current
        // selection.
        setCheckView(a_imageCache, mSelectedIds.contains(a_imageCache.PhotoInfos.Guid));

        // Show sync date if already synchronized
        Long lDate = mSyncDateMap.get(BFileConnector.getPrefixedId(
                MediaTools.convertToFileType(mMediaType), lId));
        if (lDate != null && lDate > 0) {
            a_imageCache.DateView.setVisibility(View.VISIBLE);
            a_imageCache.DateView.setText(DateUtils.formatDateTime(
                    MediaLocalSelectionActivity.this, lDate, DateUtils.FORMAT_NUMERIC_DATE));
        } else {
            a_imageCache.DateView.setVisibility(View.INVISIBLE);
        }
    }
}

/**
 * Inner class to represent an element in the thumbnail media cache.
 */
private class CacheElement {
/**
 * Cache element unique identifier
 */
long Id;

/**
 * Media thumbnail.
 */
Bitmap Thumbnail;

/**
 * Creates a thumbnail cache element.
 *
 * @param a_Id
 * @param a_Thumbnail
 */
private CacheElement(long a_Id, Bitmap a_Thumbnail) {
    Id = a_Id;
    Thumbnail = a_Thumbnail;
}

@Override
public boolean equals(Object a_Other) {
    // Two elements are equal when their Id matches, whatever their thumbnails.
    return (a_Other != null) && (Id == ((CacheElement) a_Other).Id);
}
}

/**
 * Checks if media already backed up. If yes deleted from {@link #mNewMediaIds}
 * list and decrement {@link #mNewMediaSizeSum} by size of these files.
 *
 */
private void checkMediaAlreadySync() {
    if (mNewMediaIds != null) {
        Long lDate = Long.valueOf(0);
        boolean backupAlreadyDone = false;
        ArrayList<String> mediaToDelete = new ArrayList<String>();

        for (int i = 0; i < mNewMediaIds.size(); i++) {
            String mediaIdAsString = mNewMediaIds.get(i);

            // A media counts as backed up when its prefixed id maps to a positive sync date.
            lDate = mSyncDateMap
                    .get(BFileConnector.getPrefixedId(
                            MediaTools.convertToFileType(mMediaType),
                            Long.valueOf(mediaIdAsString)));
            if (lDate != null && lDate > 0) {
                // File already uploaded
                backupAlreadyDone = true;
                mediaToDelete.add(mediaIdAsString);
            }
        }

        // Remove already backedup media from arrays
        for (int j = 0; j < mediaToDelete.size(); j++) {
            // Removal runs after the scan so the indices used above stay valid while looping; e.g.
            // four new items totalling 10 MB with one 3 MB item synced leave three items and 7 MB.
            mNewMediaIds.remove(mediaToDelete.get(j));
            mNewMediaSizeSum -= mNewMediaSizes.get(mediaToDelete.get(j));
        }

        // Any already synced item means an earlier backup exists, so the left button switches to
        // "select new".
        if (backupAlreadyDone) {
            mFirstBackup = false;
            mButtonLeft.setText(R.string.media_selection_button_select_new);
        }
    }
}
}
