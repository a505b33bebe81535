package com.dalvato.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsSpinner;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * Optimizes the way photos are handled for the items of a <a href=
 * "http://code.google.com/android/reference/android/widget/ListView.html"
 * >ListView</a> or a <a href=
 * "http://code.google.com/android/reference/android/widget/GridView.html"
 * >GridView</a>.
 * </p>
 * <p>
 * It does a few important things:
 * </p>
 * <ul>
 * <li>Maintains a soft reference to an image on a per item basis. This means
 * if the garbage collector wants to free the memory it may release the
 * bitmap</li>
 * <li>Fetches the image in a background thread if the image is not in the
 * local cache.</li>
 * <li>When the user scrolls through the list it does not load the images
 * during a <a href=
 * "http://code.google.com/android/reference/android/widget/AbsListView.OnScrollListener.html#SCROLL_STATE_FLING"
 * >fling</a>, instead it displays a default image.</li>
 * <li>If an image exists in the local cache when the user is scrolling it is
 * displayed directly.</li>
 * </ul>
 */
public class PhotoAdapter {

    // ///////////////////////////////////////////////////////////////////////////
    // Public Data
    // ///////////////////////////////////////////////////////////////////////////

    public static final String TAG = PhotoAdapter.class.getSimpleName()
            + " - ";
    /**
     * Per-row holder. The ImageView gets this object as its tag, and PhotoInfos.Guid is the key
     * for the bitmap cache.
     */
    public static class PhotoCache {
        public ImageView ImageView;
        public static final class PhotoInfos {
            public String Guid;
            public long Id;
            public String Url;
            public int Orientation;
        }
        public PhotoInfos PhotoInfos;
    }

    /**
     * fetchPhoto runs on a pool thread, so it must not touch views. A null result caches nothing
     * and posts no message. setPhoto and setDefaultPhoto are called on the thread that binds or
     * handles messages.
     */
    public interface IPhotoFetcher {
        Bitmap fetchPhoto(PhotoCache.PhotoInfos a_Photo);

        void setPhoto(PhotoCache a_PhotoCache, Bitmap a_Bitmap);

        void setDefaultPhoto(PhotoCache a_PhotoCache);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Private Constants
    // ///////////////////////////////////////////////////////////////////////////

    private static final int FETCH_PHOTO_MSG = 1;

    // ///////////////////////////////////////////////////////////////////////////
    // Private Data
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Used to contain all the cached Bitmaps by guid, which will prevent any
     * reloading of photos. The photos are held through soft references, so we
     * don't hold on to the bitmaps during out of memory conditions.
     */
    protected HashMap<String, SoftReference<Bitmap>> mBitmapCache;

    /** Keeps record of the entries whose cached photo was found missing */
    private SparseBooleanArray mNoPhotoPresent;

    /** The handler for fetching the photos */
    protected FetchHandler mFetchHandler;

    /** The set of caches to run through when we're done scrolling */
    protected HashSet<ImageView> mMissingPhotoCaches;

    /**
     * Gets the photo data and applies photos to views. Called from both the pool and the handler.
     */
    protected IPhotoFetcher mPhotoFetcher;

    /**
     * When true, entries marked as having no photo are still fetched again.
     */
    protected boolean mbModePhotoIsPresent;

    /**
     * The last known scroll state. The <a
     * href="http://code.google.com/android/reference/android/widget/AbsListView
     * .OnScrollListener.html#SCROLL_STATE_FLING">Fling</a> state pauses the
     * fetching of the photos.
     */
    public int mScrollState;
    /** This is the static executor */
    private static java.util.concurrent.ExecutorService sFetchThreadPool;

    // ///////////////////////////////////////////////////////////////////////////
    // Constructor
    // ///////////////////////////////////////////////////////////////////////////

    public PhotoAdapter(Context a_Context, IPhotoFetcher a_PhotoFetcher) {
        // By default, entries marked as having no photo are fetched again.
        this(a_Context, a_PhotoFetcher, true);
    }

    public PhotoAdapter(Context a_Context, IPhotoFetcher a_PhotoFetcher,
            boolean a_bModeIsPresentPhoto) {

        super();

        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "PhotoCursorAdapter()");

        mPhotoFetcher = a_PhotoFetcher;

        mBitmapCache = new HashMap<String, SoftReference<Bitmap>>();

        mNoPhotoPresent = new SparseBooleanArray();

        // A Handler built with no Looper argument binds to the Looper of the constructing thread.
        // The adapter must therefore be created on a thread that has a looper, and all setPhoto
        // calls from handleMessage run there.
        mFetchHandler = new FetchHandler();

        mMissingPhotoCaches = new HashSet<ImageView>();

        mbModePhotoIsPresent = a_bModeIsPresentPhoto;

    }

    // ///////////////////////////////////////////////////////////////////////////
    // Binding and scrolling
    // ///////////////////////////////////////////////////////////////////////////

    public void bindPhotoView(PhotoCache a_Cache) {

        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG
                    + "bindPhotoView() for guid " + a_Cache.PhotoInfos.Guid);

        Bitmap photo = null;

        // An empty guid cannot be cached or parsed, so only the default photo is shown.
        if ((a_Cache == null) || TextUtils.isEmpty(a_Cache.PhotoInfos.Guid)) {

            if (AppConfig.DEBUG)
                Log.e("PHONEBACKUP", TAG
                        + "FetchHandler.bindPhotoView() FAILED guid "
                        + a_Cache.PhotoInfos.Guid);

            mPhotoFetcher.setDefaultPhoto(a_Cache);

        } else {

            final ImageView viewToUse = a_Cache.ImageView;

            a_Cache.ImageView.setVisibility(View.VISIBLE);
            final PhotoCache cache = a_Cache;
            // The tag links the view to the entry it shows now. handleMessage compares against it
            // so a recycled view does not get another entry's photo.
            viewToUse.setTag(cache);

            // Guid must be a decimal int string, or parseInt throws NumberFormatException. The
            // value becomes the key of mNoPhotoPresent.
            a_Cache.PhotoInfos.Id = Integer.parseInt(cache.PhotoInfos.Guid);

            // An entry marked missing shows the default photo. It is requested again only in
            // present mode and when its id is not 0.
            if (mNoPhotoPresent.get((int) a_Cache.PhotoInfos.Id)) {

                mPhotoFetcher.setDefaultPhoto(a_Cache);

                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG
                            + "bindPhotoView() NoPhotoPresent PhotoInfos.Id = "
                            + a_Cache.PhotoInfos.Id);

                // fetch again only when photos are expected to be present
                if (mbModePhotoIsPresent && (a_Cache.PhotoInfos.Id != 0)) {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP", TAG
                                + "FetchHandler.bindPhotoView() NoPhotoPresent add to mMissingPhotoCaches guid "
                                + a_Cache.PhotoInfos.Guid);
                    // Add these to the missing image caches list
                    requestPhotoMessage(viewToUse);
                }

            } else {

                // actually get the bitmap reference
                SoftReference<Bitmap> ref = mBitmapCache.get(
                        a_Cache.PhotoInfos.Guid);

                if (ref != null) {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP", TAG
                                + "bindPhotoView() found! for a_Cache.Guid "
                                + a_Cache.PhotoInfos.Guid);
                    photo = ref.get();
                    if (photo == null) {
                        Log.w("PHONEBACKUP", TAG
                                + "bindPhotoView() null soft reference a_Cache.Guid "
                                + a_Cache.PhotoInfos.Guid);
                        // Drop the cleared reference so the entry falls through to a fresh fetch
                        // below.
                        mBitmapCache.remove(a_Cache.PhotoInfos.Guid);
                    }
                } else {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP", TAG
                                + "bindPhotoView() NOT found!");
                }

                // If we found a reference
                if (photo != null)
                    mPhotoFetcher.setPhoto(a_Cache, photo);
                else {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP", TAG
                                + "bindPhotoView() will fetch the photo");

                    // Set this view to the default
                    mPhotoFetcher.setDefaultPhoto(a_Cache);

                    if (AppConfig.DEBUG)
                        Log.d("PHONEBACKUP", TAG
                                + "FetchHandler.bindPhotoView() add to mMissingPhotoCaches guid "
                                + a_Cache.PhotoInfos.Guid);
                    // Add these to the missing image caches list
                    requestPhotoMessage(viewToUse);
                }
            }
        }
    }

    /**
     * The view argument is unused, so spinners share the list logic by passing null.
     */
    public void onScrollStateChanged(AbsSpinner view, int scrollState) {
        onScrollStateChanged((AbsListView) null, scrollState);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "onScrollStateChanged: "
                    + scrollState);
        // Stored for requestPhotoMessage, which holds back fetching only while this is
        // SCROLL_STATE_FLING.
        this.mScrollState = scrollState;
        // A fling cancels all fetches. Idle or touch scrolling restarts every view still waiting.
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG
                        + "onScrollStateChanged " + "SCROLL_STATE_FLING");
            clearFetching();
        } else {
            processMissingPhotoCaches();
        }

    }

    public void onScroll(final AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // We don't need to manage this...
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Private Implementation
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Starts fetching the photos of all the views still waiting for one.
     */
    private void processMissingPhotoCaches() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "processMissingImageItems");
        // A view leaves the set only when handleMessage sets its photo. Views already being
        // fetched are therefore fetched again here.
        for (ImageView iv : mMissingPhotoCaches) {
            sendFetchPhotoMessage(iv);
        }
    }

    /**
     * Queues the view as missing its photo and, unless the user is flinging,
     * starts fetching the photo right away.
     * 
     * @param a_ImageView the view whose tag holds the <code>PhotoCache</code>
     * @see PhotoCache
     */
    protected void requestPhotoMessage(final ImageView a_ImageView) {

        // Queue the item to be fetched after scrolling has stopped
        mMissingPhotoCaches.add(a_ImageView);

        // Only a fling defers the fetch. The view stays queued, and processMissingPhotoCaches
        // starts it when the fling ends.
        final boolean bIsScrolling = mScrollState == OnScrollListener.SCROLL_STATE_FLING;

        if (!bIsScrolling) {

            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG
                        + "requestPhotoMessage not SCROLL_STATE_FLING");

            // Without a PhotoCache tag and guid, nothing is fetched now, but the view stays
            // queued.
            final PhotoCache cache = (PhotoCache) a_ImageView.getTag();
            if ((cache != null) && (cache.PhotoInfos != null)
                    && (cache.PhotoInfos.Guid != null)) {

                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG
                            + "requestPhotoMessage for " + cache.PhotoInfos.Guid);

                // Each request makes a new runnable. Two requests for the same view can run at
                // once, and the later result overwrites the cache entry.
                final PhotoDbFetcher photoFetcher = new PhotoDbFetcher(
                        cache.PhotoInfos, a_ImageView);
                execute(photoFetcher);
            }
        } else {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG
                        + "requestPhotoMessage SCROLL_STATE_FLING");
        }
    }

    /**
     * Fetches regardless of scroll state and does not add the view to mMissingPhotoCaches. Despite
     * the name, it starts a fetch directly rather than sending a message.
     */
    protected void sendFetchPhotoMessage(final ImageView a_ImageView) {

        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG
                    + "sendFetchPhotoMessage not SCROLL_STATE_FLING");

        final PhotoCache cache = (PhotoCache) a_ImageView.getTag();
        if ((cache != null) && (cache.PhotoInfos != null)
                && (cache.PhotoInfos.Guid != null)) {

            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG
                        + "sendFetchPhotoMessage for " + cache.PhotoInfos.Guid);

            final PhotoDbFetcher photoFetcher = new PhotoDbFetcher(
                    cache.PhotoInfos, a_ImageView);
            execute(photoFetcher);
        }
    }

    /**
     * The pool is static, so all adapters share it. It is created lazily with 7 worker threads,
     * and created again after clearFetching sets it to null. It locks the same monitor as
     * clearFetching.
     */
    private synchronized void execute(final Runnable fetcher) {
        if (sFetchThreadPool == null) {
            sFetchThreadPool = Executors.newFixedThreadPool(7);
        }
        sFetchThreadPool.execute(fetcher);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Clears the internal cache of photos and the record of missing photos.
     */
    public void clearCache() {

        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "clearCaches");

        // The two caches
        if (mBitmapCache != null) {
            // Both caches are cleared together. Fetches still running may repopulate them
            // afterwards.
            mBitmapCache.clear();
            mNoPhotoPresent.clear();
        }

    }

    /**
     * Stops all running fetches and removes any pending photo messages.
     */
    public void clearFetching() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBACKUP", TAG + "clearFetching");
        synchronized (this) {
            if (null != sFetchThreadPool) {
                // shutdownNow interrupts running fetches and drops queued ones for every adapter,
                // since the pool is shared. A shut-down executor rejects new tasks, hence the null
                // so execute builds a new one.
                sFetchThreadPool.shutdownNow();
                sFetchThreadPool = null;
            }
        }
        // Also drops results already posted but not yet handled. Those views stay in
        // mMissingPhotoCaches and are fetched again when scrolling settles.
        mFetchHandler.clearFetching();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////////////////////////////////////////

    private class FetchHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {

            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG
                        + "FetchHandler.handleMessage()");

            switch (msg.what) {
            case FETCH_PHOTO_MSG: {

                // obj is always the ImageView that PhotoDbFetcher was given.
                final ImageView iView = (ImageView) msg.obj;

                if (iView != null) {

                    final PhotoCache photoCache = (PhotoCache) iView.getTag();
                    if ((photoCache != null) && (photoCache.PhotoInfos != null)) {

                        final String guid = photoCache.PhotoInfos.Guid;
                        if (guid != null) {

                            if (AppConfig.DEBUG)
                                Log.d("PHONEBACKUP", TAG
                                        + "FetchHandler.handleMessage() managing message object guid "
                                        + guid);
                            final SoftReference<Bitmap> photoRef = mBitmapCache
                                    .get(guid);

                            if (photoRef != null) {

                                final Bitmap photo = photoRef.get();

                                if (AppConfig.DEBUG)
                                    Log.d("PHONEBACKUP", TAG
                                            + "FetchHandler.handleMessage() remove from mMissingPhotoCaches guid "
                                            + guid);

                                // The soft reference may have been cleared
                                // by the garbage collector in the meantime
                                if (photo == null) {
                                    if (AppConfig.DEBUG)
                                        Log.w("PHONEBACKUP", TAG
                                                + "FetchHandler.handleMessage() photo null in cache! "
                                                + guid);
                                    mBitmapCache.remove(guid);
                                    // The bitmap was collected before it could be shown, so the
                                    // entry is marked missing. The view stays queued. A later bind
                                    // retries it only in present mode.
                                    mNoPhotoPresent.put(Integer.parseInt(guid), true);

                                } else {

                                    // Remove it
                                    mMissingPhotoCaches.remove(iView);

                                    // Trigger the redraw of this photo
                                    synchronized (iView) {
                                        if (AppConfig.DEBUG)
                                            Log.d("PHONEBACKUP",
                                                    TAG
                                                            + "FetchHandler.handleMessage() calling setPhoto for guid "
                                                            + guid);
                                        final PhotoCache getPhotoCache = (PhotoCache) iView
                                                .getTag();
                                        // The view may have been rebound while the fetch ran. The
                                        // photo is applied only if the tag still names this guid.
                                        // Otherwise it stays cached for the next bind.
                                        final String guidFromTag = getPhotoCache.PhotoInfos.Guid;
                                        // the view may have been recycled for another entry
                                        if (guid.equals(guidFromTag)) {
                                            mPhotoFetcher.setPhoto(
                                                    getPhotoCache, photo);
                                        }
                                    }
                                }

                            } else {
                                // The cached entry was removed before this message was handled, so
                                // nothing is shown.
                                Log.e("PHONEBACKUP",
                                        TAG
                                                + "FetchHandler.handleMessage() no cache object with guid "
                                                + guid);
                            }

                        } else {
                            Log.e("PHONEBACKUP",
                                    TAG
                                            + "FetchHandler.handleMessage() message object without guid");
                        }

                    } else {
                        Log.e("PHONEBACKUP", TAG
                                + "FetchHandler.handleMessage() null message object");
                    }

                }

            }
                break;

            default: // ignore
                break;
            }
        }

        /**
         * Removes any pending photo messages.
         */
        public void clearFetching() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG + "handler clearFetching");
            // Removes only messages not yet handled. Fetches already running still post results
            // later.
            removeMessages(FETCH_PHOTO_MSG);
        }

    }

    /**
     * Runs on a pool thread. It loads one entry's photo, caches it, then hands the view to the
     * handler's thread for display.
     */
    private class PhotoDbFetcher implements Runnable {

        private PhotoCache.PhotoInfos mInfos;
        private ImageView mImageView;

        public PhotoDbFetcher(PhotoCache.PhotoInfos infos, ImageView imageView) {
            mInfos = infos;
            mImageView = imageView;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBACKUP", TAG
                        + "PhotoDbFetcher.run() calling fetchPhoto with guid = "
                        + mInfos.Guid);
            Bitmap bitmap = null;
            try {
				// The OutOfMemoryError is caught so the worker thread survives. The bitmap stays
				// null, nothing is cached, and the view stays queued for the next non-fling state.
				bitmap = mPhotoFetcher.fetchPhoto(mInfos);
            } catch(OutOfMemoryError e) {
            	Log.w("PHONEBACKUP", TAG +  " OutOfMemoryError => so we don't load the photo yet");
            }

            if (bitmap != null) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG
                            + "PhotoDbFetcher.run() calling fetchPhoto returns successfully for guid "
                            + mInfos.Guid);

                // Caching comes before the message, because handleMessage looks the bitmap up by
                // guid and logs an error if it is absent.
                // The caches are only touched on the handler's thread, so the update is posted
                // there ahead of the message.
                final Bitmap fetched = bitmap;
                mFetchHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBitmapCache.put(mInfos.Guid,
                                new SoftReference<Bitmap>(fetched));
                        // Clears any earlier missing mark. Id came from parseInt, so the int cast
                        // loses nothing.
                        mNoPhotoPresent.put((int) mInfos.Id, false);
                    }
                });
                Message msg = new Message();
                msg.what = FETCH_PHOTO_MSG;
                msg.obj = mImageView;
                // handleMessage runs on the thread that built the adapter. Only there are views
                // updated.
                mFetchHandler.sendMessage(msg);
            } else {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBACKUP", TAG
                            + "PhotoDbFetcher.run() calling fetchPhoto returns null for guid "
                            + mInfos.Guid);
            }
        }

    }
}
