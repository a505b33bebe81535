/*
 * Receives this app's own broadcasts for media work and runs it on the right thread. onCreate
 * takes the context and the shared download object, registers for the three actions and clears
 * thumbnail rows of `_type` 3. onReceive dispatches each action. A refresh scans one existing file
 * through its own MediaScan connection. The thumbnail and touch actions fetch files through the
 * download object on low-priority threads, and the fetches record each transaction id in the
 * Browsing table under a lock on this object. onDestroy and close unregister the receiver.
 */
package com.dalvato.sync.client.media;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.download.DownloadManager;
import com.dalvato.sync.client.media.connector.file.BFileConnector;
import com.dalvato.sync.client.media.provider.MediaProvider;
import com.dalvato.sync.client.media.provider.MediaTables;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MediaManager extends BroadcastReceiver implements IServiceComponent {

	private final static String TAG = "MediaManager - ";

	public static final String ACTION_REFRESH_MEDIA = "com.dalvato.phonebackup.ActionRefreshMedia";
	public static final String	ACTION_GET_REMOTE_THUMBNAILS = "com.dalvato.phonebackup.ActionGetRemoteThumbnails";
	public static final String ACTION_TOUCH_FILE = "com.dalvato.phonebackup.ActionTouchFile";
	public static final String PARAM_MEDIA_FILENAME = "MediaFilename";
	public static final String PARAM_MEDIA_CONTENT_TYPE = "MediaContentType";
	public static final String PARAM_URL = "Url";
	public static final String PARAM_GUID = "Guid";
	public static final String PARAM_START_POS = "StartPos";
	public static final String PARAM_COUNT = "Count";
	public static final String PARAM_TYPE = "Type";

	private static final int SERVICE_VERSION = 5000;

	private Context mContext;
	private boolean mReceiverRegistered;
	/**
	 * Taken from the share-object map under the key "DownloadShareObject" in onCreate. Both
	 * background paths call it, and it is set before registerReceiver, so no broadcast can reach
	 * it unset.
	 */
	private DownloadManager.DownloadShareObject mDownloadShareObject;

	@Override
	public int getServiceVersion() {
		return SERVICE_VERSION;
	}

	@Override
	public void onCreate(final IServiceManager a_ServiceManager, final ServiceParserConfig.TServiceParameters a_Params, final Map a_ShareObjects) {

		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "onCreate");
		}
		mContext = (Context) a_ServiceManager.getContext();
		mDownloadShareObject = (DownloadManager.DownloadShareObject) a_ShareObjects.get("DownloadShareObject");

		registerReceiver();
		// Runs at every creation, so rows of `_type` 3 in the Thumbnails table never survive a
		// restart of this component.
		clearAllThumbnails(mContext);
	}

	@Override
	public void onStart(final Object a_BundleParams) {
	}

	@Override
	public void onUpgrade(final int a_OldVersion, final int a_NewVersion) {
	}

	@Override
	public boolean isStarted() {
		// No started state is tracked; the component counts as started once constructed.
		return true;
	}

	@Override
	public void onDestroy() {
		close();
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public Object onBind(final Object a_Intent) {
		return null;
	}

	private void clearAllThumbnails(final Context a_Context){
		a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type= ?",
							   new String[]{Integer.toString(3)});
	}
	private void registerReceiver(){
		IntentFilter lFilter;

		lFilter = new IntentFilter(ACTION_REFRESH_MEDIA);
		lFilter.addAction(ACTION_GET_REMOTE_THUMBNAILS);
		lFilter.addAction(ACTION_TOUCH_FILE);
		// With RECEIVER_NOT_EXPORTED, Android delivers no broadcasts from other apps to this
		// receiver. The flag set next lets close run more than once.
		mContext.registerReceiver(this, lFilter, Context.RECEIVER_NOT_EXPORTED);
		mReceiverRegistered = true;
	}

	private void unregisterReceiver(){
		// Guard needed because unregisterReceiver throws IllegalArgumentException for a receiver
		// that is not registered, for example when close and onDestroy both run.
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(this);
			mReceiverRegistered = false;
		}
	}

	public void close(){
		unregisterReceiver();
	}

	/**
	 * Broadcast receiver and service component in one object, with a media-scanner client per
	 * refresh. onReceive runs on the main thread, so network work is handed to background threads.
	 */
	public void onReceive(final Context a_Context,final Intent a_Intent) {
		if (a_Intent.getAction().equalsIgnoreCase(ACTION_REFRESH_MEDIA)) {

			// Each refresh scans its own file on its own connection.
			final String filename = a_Intent.getStringExtra(PARAM_MEDIA_FILENAME);

			if (filename != null ) {
				final File file = new File(filename);
				// A missing extra or a path with no file behind it is dropped silently, with no
				// broadcast or log.
				if (file.exists()) {
					resfreshConnection(filename, a_Intent.getStringExtra(PARAM_MEDIA_CONTENT_TYPE));
				}
			}
		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_REMOTE_THUMBNAILS)) {

			Thread t;

			t = new Thread() {
				@Override
				public void run() {
					// With PARAM_URL present, one thumbnail is fetched by url and guid. Otherwise
					// a range is fetched, and since PARAM_COUNT defaults to 0, an intent without
					// it does nothing.
					final String url = a_Intent.getStringExtra(PARAM_URL);

					if (url != null) {
						getRemoteThumbnail(url, a_Intent.getStringExtra(PARAM_GUID));
					} else {
						getRemoteThumbnails(a_Intent.getIntExtra(PARAM_START_POS, 0),
											a_Intent.getIntExtra(PARAM_COUNT, 0),
											a_Intent.getIntExtra(PARAM_TYPE, 0));
					}

				}
			};
			// Fetches run at the lowest thread priority, off the main thread where onReceive is
			// called.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_TOUCH_FILE)) {
			Thread t;

			t = new Thread() {
				@Override
				public void run() {
					// Fetches by guid alone with a null url; the returned infos are ignored and no
					// transaction id is recorded.
					mDownloadShareObject.getFile(null, a_Intent.getStringExtra(PARAM_GUID));
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	public void resfreshConnection(final String a_Filename, final String a_ContentType) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "resfreshConnection");
		}
		// connect is asynchronous. The scan itself starts later, in onMediaScannerConnected, and
		// the connection holds the MediaScan as its client until then.
		new MediaScan(a_Filename, a_ContentType).mScanner.connect();
	}

	public ArrayList<IDatabaseComponent> getDatabaseComponents() {
		ArrayList<IDatabaseComponent> componentsList;

		componentsList = new ArrayList<IDatabaseComponent>(1);
		componentsList.add(new MediaProvider());
		return componentsList;
	}

	/**
	 * One refresh: its file, its type and its connection to the scanner.
	 */
	private class MediaScan implements MediaScannerConnection.MediaScannerConnectionClient {
		/**
		 * The field initializer runs before the constructor body and reads the outer mContext, so
		 * onCreate must have run first.
		 */
		private final MediaScannerConnection mScanner = new MediaScannerConnection(mContext, this);
		private final String mFilename;
		private final String mContentType;

		private MediaScan(final String a_Filename, final String a_ContentType) {
			mFilename = a_Filename;
			mContentType = a_ContentType;
		}

		public void onMediaScannerConnected() {
			new Thread() {
				@Override
				public void run() {

					if (AppConfig.DEBUG) {
						Log.d("PHONEBACKUP_SRV", TAG + "onMediaScannerConnected");
					}

					// Guard kept because resfreshConnection is public and can be called directly
					// with a null filename.
					if (mFilename != null) {
						mScanner.scanFile(mFilename, mContentType);
					}
				}
			}.start();
		}

		public void onScanCompleted(final String path, final Uri uri) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBACKUP_SRV", TAG + "onScanCompleted");
			}
			// Each connection serves a single file and is closed as soon as its scan reports back.
			// The path given by the scanner is then passed to BFileConnector.
			mScanner.disconnect();
			BFileConnector.mapAsMediaFile(mContext, path);
		}
	}

	private void getRemoteThumbnail(final String a_Url, final String a_Guid) {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBACKUP_SRV", TAG + "getRemoteThumbnail - a_Guid = " + a_Guid);
		}

		// If the file has been downloaded
		if (getFileAndUpdateTransacId(a_Url, a_Guid)){
			// An intent is sent to inform that a file has been downloaded
			final Intent intent = new Intent("com.dalvato.service.download.phonebackup.filedownloaded");
			// Sent only when getFileAndUpdateTransacId reports a completed download.
			mContext.sendBroadcast(intent);
		}
	}

	private void getRemoteThumbnails(final int a_StartPos, final int a_Count, final int a_Type) {

		Cursor c;
		boolean lFileDownloaded;

		// A count of 0 queries nothing. Example: start 10, count 5 and type 1 select rows with
		// `_pos` 10 to 14, `_type` 1 and a non-null url, in position order.
		if (a_Count != 0){
			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "getRemoteThumbnails - a_StartPos = "
									   + a_StartPos + " - a_Count = " + a_Count);
			}

			lFileDownloaded = false;
			c = mContext.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
					new String[]{"_id", "_url", "_guid"},
					"_pos>=? AND _pos<? AND _type=? AND _url NOT NULL",
					new String[]{Integer.toString(a_StartPos), Integer.toString(a_StartPos + a_Count), Integer.toString(a_Type)},
					"_pos ASC");
			if (c != null) {
				if (c.moveToFirst()) {
					do{
						// The non-short-circuit `|=` fetches every row even after one succeeds,
						// and one broadcast then covers the whole batch.
						lFileDownloaded |= getFileAndUpdateTransacId(c.getString(1), c.getString(2));
					} while(c.moveToNext());
				}

				if (lFileDownloaded) {
					mContext.sendBroadcast(new Intent("com.dalvato.service.download.phonebackup.filedownloaded"));
				}

				c.close();
			}
		}
	}

	private boolean getFileAndUpdateTransacId(final String a_Url, final String a_Guid){
		final ContentValues values;
		final DownloadManager.FileInfos fileInfos;
		Cursor c;

		values = new ContentValues(1);
		// The fetch runs outside the lock, so fetches from several threads can overlap; only the
		// table updates below are serialized.
		fileInfos = mDownloadShareObject.getFile(a_Url, a_Guid);

		// Serializes the clear-then-set sequence between the background threads of both receiver
		// paths, which all lock this same MediaManager.
		synchronized(this) {
			// Clear the TransacId on another row that already holds it
			c = mContext.getContentResolver().query(MediaTables.Browsing.CONTENT_URI,
						new String[]{"_id"},
						"_transac_id=? AND _guid<>?",
						new String[]{Long.toString(fileInfos.TransacId), a_Guid},
						null);

			if (null != c) {
				// Only the first other row returned with this TransacId is reset to -1.
				if (c.moveToNext()) {
					if (AppConfig.DEBUG) {
						Log.v("PHONEBACKUP_SRV", TAG + "getFileAndUpdateTransacId - fileInfos.TransacId = " + fileInfos.TransacId);
					}

					values.put("_transac_id", -1);
					mContext.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Browsing.CONTENT_URI,c.getLong(0)),
														 values, null, null);
				}
				c.close();
			}

			values.clear();
			// Every row whose `_guid` matches then takes the new TransacId.
			values.put("_transac_id", fileInfos.TransacId);
			mContext.getContentResolver().update(MediaTables.Browsing.CONTENT_URI,
												 values, "_guid=?", new String[]{a_Guid});

		}
		// The Downloaded flag is what decides whether callers send the filedownloaded broadcast.
		return fileInfos.Downloaded;
	}
}
