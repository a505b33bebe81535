package com.dalvato.phonebackup.media;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.widget.LinearResourceCursorAdapter;
import com.dalvato.widget.PhotoAdapter;

import java.util.ArrayList;

/**
 * Base selection activity for on-device media.
 */
public abstract class MediaSelectionActivity extends Activity implements View.OnClickListener {

    /**
     * Media type parameter: 1 for pictures (default)
     */
    public static final String PARAM_MEDIA_TYPE = "mediatype";
    /**
     * Authority ID for the selected ContentProvider (default 4096)
     */
    public static final String PARAM_DB_ID      = "dbid";

    /**
     * Flag for select all items
     */
    public static final String PARAM_SELECT_ALL = "selectall";

    /**
     * Ids for already selected items for synchronization
     */
    public static final String PARAM_SYNC_IDS   = "syncids";


    private static final String TAG = MediaSelectionActivity.class.getSimpleName() + " - ";

    // For saving inner state
    private static final String STATE_OUT_SELECTED_IDS ="mSelectedIds";
    private static final String STATE_OUT_SELECT_ALL = "mSelectAll";
    private static final String STATE_OUT_SHOW_ALERT = "mShowSizeAlert";
    /**
     * Set in onCreate and cleared by the first onResume, so only later resumes requery.
     */
    private boolean mFirst = false;

    // The callback for images
    protected PhotoAdapter.IPhotoFetcher mIPhotoFetcher;

    // The media type
    protected int mMediaType;

    // The type of ContentProvider authority
    protected int mDbId;

    // select all or select selected?
    protected boolean mSelectAll;

    // selected elements
    protected ArrayList<String> mSelectedIds;

    // The button left and button right
    protected Button mButtonLeft;
    protected Button mButtonRight;

    // count of selected media
    protected TextView mSelectedCount;

    // flag to show size alerts or not
    protected boolean mShowSizeAlert = true;

    // The gallery, i.e Grid of pictures
    protected ListView mGallery;

    // The date holder cache
    public static final class ImageCache extends PhotoAdapter.PhotoCache {
        /**
         * Each thumbnail cell has one of these holders as its view tag. It is created in newView
         * and reused by bindView.
         */
        protected ImageView CheckView;
        protected TextView DateView;

        protected Long MediaSize;
    }

    protected Parcelable        mListState;
    protected boolean           mListHasFocus;

    /**
     * The GalleryAdapter
     */
    protected GalleryAdapter mAdapter;


    protected LayoutInflater mInflater;
    protected QueryHandler mQueryHandler;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG+"onCreate");

        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Apply the layout
        setContentView(R.layout.media_selection_activity);


        // Get the media type + the db id from the intent
        mMediaType = getIntent().getIntExtra(PARAM_MEDIA_TYPE, 1);
        mDbId = getIntent().getIntExtra(PARAM_DB_ID, 4096);
        // Any positive value turns on select-all mode. A value of 0 or a missing extra leaves it
        // off.
        mSelectAll = getIntent().getIntExtra(PARAM_SELECT_ALL, 0) > 0;
        mFirst = true;


        // Get the ListView
        mGallery = (ListView)findViewById(R.id.grid);

        // Add header
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = mInflater.inflate(R.layout.media_gallery_header, mGallery, false);
        mGallery.addHeaderView(header);

        mButtonLeft = (Button)findViewById(R.id.button_left);
        mButtonRight = (Button)findViewById(R.id.button_right);

        mSelectedCount = (TextView)findViewById(R.id.selected_count);

        // Get the screen width to decide how many columns go in the gallery
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final int width = display.getWidth();

        // Compute number of columns from screen width
        final int stride = (int)getResources().getDimension(R.dimen.thumbnail_size);
        final int margin = (int)getResources().getDimension(R.dimen.thumbnail_spacing);
        final int availableSpace = width - mGallery.getPaddingLeft() - mGallery.getPaddingRight();
        // Adding one margin to the space offsets the last column having no right margin (see
        // newView). Example: 480 px wide, no padding, stride 100, margin 10 gives (480 + 10) / 110
        // = 4 columns. Space narrower than one stride gives 0 columns.
        final int columns = (availableSpace + margin) / (stride + margin);

        // Create the PhotoAdapter
        mIPhotoFetcher = buildIPhotoFetcher();
        mAdapter = new GalleryAdapter(this, R.layout.media_gallery_row, null, columns, mIPhotoFetcher);
        mGallery.setAdapter(mAdapter);

        // The adapter forwards scroll events to its PhotoAdapter.
        mGallery.setOnScrollListener(mAdapter);

        // Create the QueryHandler
        mQueryHandler = new QueryHandler(this);

        mSelectedIds = new ArrayList<String>();
        // Items already synchronized start out in the selection. When the extra is absent, the
        // selection starts empty.
        String[] items = getIntent().getStringArrayExtra(PARAM_SYNC_IDS);
        if(items!=null) {
            for (int i = 0; i < items.length; i++) {
                mSelectedIds.add(items[i]);
            }
        }

        mButtonLeft.setOnClickListener(this);
        mButtonRight.setOnClickListener(this);
    }

    protected abstract PhotoAdapter.IPhotoFetcher buildIPhotoFetcher();

    protected abstract void changeData(ImageCache view, Cursor cursor);
    protected abstract void setTexts();
    /**
     * Update the check view according to the current user selection
     * @param view the thumbnail cache to update
     * @param selected whether the item is in the selected ids
     */
    protected void setCheckView(ImageCache view, boolean selected) {
         // When mSelectAll is set, mSelectedIds holds the items left out, so an item shows as
         // checked only if it is not in the list. Otherwise only listed items are checked.
         if(mSelectAll!=selected){
             view.CheckView.setBackgroundResource(R.drawable.check_poto);
             view.ImageView.setColorFilter(getResources().getColor(R.color.selected_thumbnail_filter), PorterDuff.Mode.SRC_ATOP);
         }
         else{
             view.CheckView.setBackgroundResource(0);
             view.ImageView.setColorFilter(0x0, PorterDuff.Mode.SRC_ATOP);
         }
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onResume");

        // The scroll state is forced back to idle on resume, because no scroll event may arrive to
        // reset a state left over from before the pause.
        mAdapter.mPhotoAdapter.mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        // The first resume follows onCreate directly, and no cursor has been delivered yet, so
        // nothing is requeried. Later resumes requery to pick up media changed while paused.
        if(!mFirst){
            // Be sure the cursor is valid...
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null) {
                cursor.requery();
            }
        }
        else{
            mFirst = false;
        }
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onPause");

        // The adapter is null after onDestroy, so it is checked before fetching is stopped.
        if (mAdapter != null) {
            // Stop fetching PIcs as the user do not see any photo
            // anymore
            mAdapter.mPhotoAdapter.clearFetching();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onDestroy");

        // The cursor is closed before it is detached with changeCursor(null). The adapter is then
        // dropped, which is why onPause checks for null.
        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            mAdapter.changeCursor(null);
            // Stop PIcs Fetching
            mAdapter.mPhotoAdapter.clearFetching();
        }

        mAdapter = null;

        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // The selection, the select-all mode and the alert flag are saved so a recreated activity
        // keeps the user's choices.
        outState.putStringArrayList(STATE_OUT_SELECTED_IDS, mSelectedIds);
        outState.putBoolean(STATE_OUT_SELECT_ALL, mSelectAll);
        outState.putBoolean(STATE_OUT_SHOW_ALERT, mShowSizeAlert);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This replaces the ids built in onCreate from PARAM_SYNC_IDS with the user's
            // selection at save time.
            mSelectedIds = savedInstanceState.getStringArrayList(STATE_OUT_SELECTED_IDS);
            mSelectAll = savedInstanceState.getBoolean(STATE_OUT_SELECT_ALL);
            mShowSizeAlert = savedInstanceState.getBoolean(STATE_OUT_SHOW_ALERT);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * GalleryAdapter
     *
     */
    public class GalleryAdapter extends LinearResourceCursorAdapter implements AbsListView.OnScrollListener {
        /**
         * Stays true until the first query result reaches onQueryComplete.
         */
        private boolean mLoading = true;

        private PhotoAdapter    mPhotoAdapter;

        public void setLoading(boolean loading) {
            mLoading = loading;
        }

        public boolean isLoading() {
            return mLoading;
        }

        public GalleryAdapter(Context context, int layout, Cursor cursor, int numcols, PhotoAdapter.IPhotoFetcher fetcher) {
            super(context, layout, cursor, numcols);
            mPhotoAdapter = new PhotoAdapter(context, fetcher);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "GalleryAdapter.newView()");
            ViewGroup w = (ViewGroup) super.newView(context, cursor, parent);

            // Add one thumbnail view per column, each with its own cache tag
            for (int i = 0; i < mNumColumns; i++) {
                if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "GalleryAdapter.newView() column " + String.valueOf(i));
                View view = MediaSelectionActivity.this.mInflater.inflate(R.layout.media_thumbnail, w, false);

                // set the image view
                final ImageCache holder = new ImageCache();
                holder.ImageView = (ImageView) view.findViewById(R.id.photo);
                holder.CheckView = (ImageView) view.findViewById(R.id.checkbox);
                holder.DateView = (TextView) view.findViewById(R.id.sync_date);
                ImageView iv = (ImageView)view.findViewById(R.id.icon);

                holder.CheckView.setVisibility(View.INVISIBLE);
                holder.DateView.setVisibility(View.INVISIBLE);

                // Media type 1 gets the photo placeholder. Every other value gets the video
                // placeholder.
                if(mMediaType==1){
                    iv.setImageResource(R.drawable.ic_default_photo);
                }
                else{
                    iv.setImageResource(R.drawable.ic_default_video);

                }
                view.setTag(holder);

                view.setOnClickListener(MediaSelectionActivity.this);
                w.addView(view);

                // Clearing the last cell's right margin keeps the row within the width used by the
                // column formula in onCreate.
                if (i == mNumColumns - 1) {
                    // disable right margin for last item
                    ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = 0;
                }
            }

            // Ok, now the view is created with a last thumbnail without right margin
            return w;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Initialize the pictures for the row
            final ViewGroup row = (ViewGroup) view;

            // Shrink last row if there are less than numColumns images left
            final int count = Math.min(mNumColumns, cursor.getCount() - cursor.getPosition());

            // Build the views
            View v;

            // Each row shows up to mNumColumns records starting at the cursor position. Example:
            // 10 records, 4 columns, row at position 8 gives count 2, so two cells are filled and
            // two are hidden.
            for (int i = 0; i < mNumColumns; i++) {
                v = row.getChildAt(i);
                // Initialize each image of the row
                if (i < count) {
                    v.setVisibility(View.VISIBLE);

                    final ImageCache holder = (ImageCache) v.getTag();

                    // A fresh PhotoInfos is set on every bind so a recycled cell never keeps the
                    // previous record's info. Each filled cell then moves the cursor one step, so
                    // the next cell reads the next record.
                    holder.PhotoInfos = new PhotoAdapter.PhotoCache.PhotoInfos();

                    // Change inner data of the View
                    MediaSelectionActivity.this.changeData(holder, cursor);

                    // Associate every View with a bitmap
                    mPhotoAdapter.bindPhotoView(holder);

                    // Get next photo
                    cursor.move(1);
                } else {
                    // do not show useless views
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            (mPhotoAdapter).onScrollStateChanged(view, scrollState);

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            (mPhotoAdapter).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * QueryHandler
     *
     */
    protected final class QueryHandler extends AsyncQueryHandler {


        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Once the activity is finishing or destroyed, the cursor is not handed to the adapter
            // and is closed here, so it is never left open.
            if (!isFinishing() && mAdapter != null) {
                mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);

                // Update the texts
                setTexts();

                // The saved list position can only be applied once rows exist, so it is restored
                // after the query delivers data. It is then cleared so later queries do not reset
                // the scroll.
                if(mListState != null) {
                    mGallery.onRestoreInstanceState(mListState);
                    if(mListHasFocus) {
                        mGallery.requestFocus();
                    }
                    mListHasFocus = false;
                    mListState = null;
                }

            }
            else{
                cursor.close();
            }
        }
    }
}
