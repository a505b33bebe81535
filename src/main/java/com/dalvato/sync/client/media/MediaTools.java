package com.dalvato.sync.client.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferenceManagerSql;
import com.dalvato.tools.PreferencesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MediaTools {

	private static final String TAG = "MediaTools - ";

		/**
		 * Empties the Files, Albums and Thumbnails tables completely.
		 */
		public static void cleanMedia(final Context a_Context) {
			a_Context.getContentResolver().delete(MediaTables.Files.CONTENT_URI, null, null);
			a_Context.getContentResolver().delete(MediaTables.Albums.CONTENT_URI, null, null);
			a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, null, null);
		}

		/**
		 * Retrieve the path of the thumbnail of the image passed in parameter.
		 * @param a_Context The application Context.
		 * @param a_ImageId Image Id.
		 * @return The path of the thumbnail, or null if none is found.
		 */
		public static String getPhotoPath(final Context a_Context, final long a_ImageId) {
			Cursor cursor;
			String photoPath = null;

			cursor = a_Context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
									   new String[]{MediaStore.Images.Thumbnails.DATA},
									   MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
									   new String[]{Long.toString(a_ImageId)},
									   null);
			// If several thumbnails exist for the image, the first row returned is used.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					photoPath = cursor.getString(0);
					cursor.close();
				} else {
					cursor.close();
				}
			}
			return photoPath;
		}

		public static int getStatus(final Context a_Context, final long a_Id) {
			Cursor c;
			// Stays -1 when no row matches or the query returns no cursor.
			int status = -1;

			c = a_Context.getContentResolver().query(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id),
												 new String[]{"_status"}, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					status = c.getInt(0);
					c.close();
				} else {
					c.close();
				}
			}
			return status;
		}



		public static void updateStatus(final Context a_Context, final long a_Id, final int a_Type, final int a_NewStatus) {
			final ContentValues values;

			values = new ContentValues(1);
			values.put("_status", a_NewStatus);
			// The _type filter means nothing changes if the row's type differs from a_Type.
			a_Context.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), values, "_type=?", new String[]{Integer.toString(a_Type)});
		}

		public static void resetStatus(final Context a_Context) {
			final ContentValues values;

			values = new ContentValues(1);
			values.put("_status", 0);
			// Only positive statuses go back to 0; zero and negative values are left as they are.
			a_Context.getContentResolver().update(MediaTables.Files.CONTENT_URI, values, "_status>0", null);
		}

		public static void updateSyncAndStatus(final Context a_Context, final long a_Id, final int a_NewStatus, final int a_SyncPos) {
			final ContentValues values;

			values = new ContentValues(1);
			values.put("_status", a_NewStatus);
			values.put("_syncing", a_SyncPos);
			a_Context.getContentResolver().update(ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), values, null, null);
		}

		/**
		 * Retrieve the number of photos/videos that have still to be uploaded.
		 * @param a_Context The application Context.
		 * @return Number of photos/videos that have still to be uploaded.
		 */
		public static int getPhotosVideosNotYetUploadedCount(final Context a_Context) {

			final int infClientStatusDone = 2;
			Cursor cursor;
			int photoVideoCount = 0;

			// Select all medias which are not completed (status above DONE)
			// this means the the user has selected to backup them
			// but are not yet completely uploaded (partial or not)
			cursor = a_Context.getContentResolver().query(MediaTables.Files.CONTENT_URI,
										        new String[]{"_id"},
										        "_syncing>= 1 AND _status>" + Integer.toString(infClientStatusDone),
									            null,
									            null);
			if (cursor != null) {
				// If elements have been found
				if (cursor.moveToFirst()) {
					photoVideoCount = cursor.getCount();
					// Close the cursor
					cursor.close();
				} else {
					cursor.close();
				}
			}

			return photoVideoCount;
		}

		/**
		 * Retrieve the number of photos/videos that were added after the last sync.
		 * @param a_Context The application Context.
		 * @return Number of photos/videos that were added after the last sync.
		 */
		public static int getPhotosVideosModifiedCount(final Context a_Context) {
			Cursor cursor;
			long mostRecentModificationPhoto;
			long mostRecentModificationVideo;
			int photoVideosCount;

			a_Context.getSharedPreferences("preflastsync", Context.MODE_MULTI_PROCESS);
			// The stored values are in milliseconds. They are divided by 1000 because MediaStore
			// DATE_ADDED is in seconds.
			mostRecentModificationPhoto = PreferenceManagerSql.getLong(a_Context, PreferencesManager.PREFS_NAME,"photo", 0) / 1000L;
			mostRecentModificationVideo = PreferenceManagerSql.getLong(a_Context, PreferencesManager.PREFS_NAME,"video", 0) / 1000L;
			photoVideosCount = 0;

			// Retrieve Last time user pressed later
			// If user has more recently pressed later...
			final long latertime = a_Context.getSharedPreferences(PreferencesManager.PREFS_UI_NAME, Context.MODE_MULTI_PROCESS)
					.getLong("remindlatertime", 0) / 1000L;
			// The cutoff for each type is the later of its last sync and the last "remind later"
			// time. Media added before either is not counted.
			if (latertime > mostRecentModificationPhoto) {
				// Start the select from the second where he pressed on later
				mostRecentModificationPhoto = latertime;
			}
			if (latertime > mostRecentModificationVideo) {
				// Start the select from the second where he pressed on later
				mostRecentModificationVideo = latertime;
			}

			// Retrieve the count of the videos that were
			// added after the last media backup
			cursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									   new String[]{MediaStore.Video.Media._ID},
									   MediaStore.Video.Media.DATE_ADDED + "> ?",
									   new String[]{Long.toString(mostRecentModificationVideo)},
									   null);
			if (cursor != null) {
				//if some elements have been found
				if (cursor.moveToFirst()) {
					photoVideosCount = cursor.getCount();
				}
				cursor.close();
			}

			// Retrieve the count of the photos that were
			// added after the last media backup
			cursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									   new String[]{MediaStore.Images.Media._ID},
									   MediaStore.Images.Media.DATE_ADDED + "> ?",
									   new String[]{Long.toString(mostRecentModificationPhoto)},
									   null);
			if (cursor != null) {
				//if some elements have been found
				if (cursor.moveToFirst()) {
					photoVideosCount += cursor.getCount();
				}
				cursor.close();
			}

			return photoVideosCount;
		}

		/**
		 * Retrieve the last media backup date.
		 * @param a_Context The application Context.
		 * @param a_MediaType Media Type for which we want to know the last backup date.
		 * @return The last media backup date depending on media type.
		 */
		public static long getLastBackupDate(final Context a_Context, final int a_MediaType) {

			long lastBackupDate = 0;

			// 1 reads the photo date and 2 the video date; any other type returns 0. The value is
			// returned as stored, without dividing by 1000.
			switch(a_MediaType) {
				case 1:
					lastBackupDate = PreferenceManagerSql.getLong(a_Context, "preflastsync", "photo", 0);
					break;
				case 2:
					lastBackupDate = PreferenceManagerSql.getLong(a_Context, "preflastsync", "video", 0);
					break;
				default:
					break;
			}

			return lastBackupDate;
		}

	/**
	 * Retrieve the Photo count of all photos on the device (including those non synced).
	 * @return number of photos on the device
	 */
	public static int getPhotoCount(final Context a_Context) {
		int photoCount;
		Cursor cursor;

		photoCount = 0;

		// Run a query on MediaStore.Images.Media
		cursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								   new String[]{MediaStore.Images.Media._ID},
								   null,
								   null,
								   null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photoCount = cursor.getCount();
				// Close the cursor
				cursor.close();
			} else {
				cursor.close();
			}
		}

		return photoCount;
	}

	/**
	 * Retrieve the Videos count of all videos on the device (including those non synced)
	 * @return number of videos on the device
	 */
	public static int getVideoCount(final Context a_Context) {
		int videoCount;
		Cursor cursor;

		videoCount = 0;

		// Run a query on MediaStore.Video.Media
			cursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
										   new String[]{MediaStore.Video.Media._ID},
										   null,
										   null,
										   null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					videoCount = cursor.getCount();
					// Close the cursor
					cursor.close();
				} else {
					cursor.close();
				}
			}

		return videoCount;
	}

	public static void clearThumbnails(final Context a_Context){
		a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type=? or _type=? ",
				   new String[]{Integer.toString(1),Integer.toString(2)});
	}

	public static void clearTracks(final Context a_Context){
		a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, "_type=4", null);
	}

	public static Bitmap getThumbnail(final Context a_Context, final long a_IdMedia){
		Bitmap thumbnail;
		Cursor c;

		thumbnail = null;

		c = a_Context.getContentResolver().query(ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_IdMedia),
												 new String[]{"_thumbnail"},
												 null, null, null);

		// The cursor is closed before decoding. The result is null for a missing row, a null
		// column or bytes BitmapFactory cannot decode.
		if (c != null) {
			if (c.moveToFirst()) {
				if (!c.isNull(0)) {
					final byte[] data = c.getBlob(0);
					c.close();

					if (null != data) {
						thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				   } else {
					   c.close();
				   }
			} else {
				c.close();
			}
		}

		return thumbnail;
	}

	public static Bitmap getScreen(final Context a_Context, final long a_IdMedia){
		Bitmap thumbnail;

		Cursor c;

		thumbnail = null;

		c = a_Context.getContentResolver().query(ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_IdMedia),
												 new String[]{"_screen"},
												 null, null, null);

		// Same rules as getThumbnail, but reads the _screen column.
		if (c != null) {
			if (c.moveToFirst()) {
				if (!c.isNull(0)) {
					final byte[] data = c.getBlob(0);
					c.close();

					if (null != data) {
						thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				   } else {
					   c.close();
				   }
			} else {
				c.close();
			}
		}

		return thumbnail;
	}

	public static Bitmap getThumbnail(final Context a_Context, final String a_Path) {
		return null;
		}


		/* >> MediaTypes << */

	// Convert a FileType to a MediaType
	public static int convertToMediaType(final int a_FileType){
		int mediaType;

		mediaType = 0;

		// The mapping is 1→4, 2→2, 4→1 and is its own inverse, matching convertToFileType. Unknown
		// values give 0.
		switch(a_FileType) {
			case 1:
				mediaType = 4;
				break;
			case 2:
				mediaType = 2;
				break;
			case 4:
				mediaType = 1;
				break;
			default:
				break;
		}
		return mediaType;
	}

	// Convert a MediaType to a FileType
	public static int convertToFileType(final int a_MediaType){
		int fileType;

		fileType = 0;

		switch(a_MediaType) {
			case 1:
				fileType = 4;
				break;
			case 2:
				fileType = 2;
				break;
			case 4:
				fileType = 1;
				break;
			default:
				break;
		}
		return fileType;
	}

	public static Bitmap createThumbnailBitmap(final Context a_Context, final int a_Width, final int a_Height, final Uri a_Uri) throws FileNotFoundException {
		InputStream is = null;
		Bitmap bitmap;
		int w = 0;
		int h = 0;
		BitmapFactory.Options opt;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "createThumbnailBitmap, uri = " + a_Uri);
			}

				// get the dimensions
			try
			{
				is = a_Context.getContentResolver().openInputStream(a_Uri);
				opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opt);
				w = opt.outWidth;
				h = opt.outHeight;
			}
			catch(final FileNotFoundException e2)
			{
				Log.e("PHONEBACKUP", TAG + "createThumbnailBitmap" + e2.toString());

				throw e2;
			}
			finally
			{
				if ( is != null )
				{
					try
					{
						is.close();
					}
					catch(final IOException e)
					{
						Log.e( "PHONEBACKUP" , TAG + "createThumbnailBitmap", e );
					}
				}
			}

			// calculer un échantillonnage optimal
			// valeur 2 de la puissance 1 à ...
			if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP_SRV", TAG + "createThumbnailBitmap, width = " + w + ", height = " + h);
			}
			// old_s ends as the largest power of two that still leaves the shorter side above the
			// target. For example, w=1000, h=2000, a_Width=200 gives old_s=4, decoded 250x500.
			// Zero or negative sizes never enter the loop, so the sample size stays 1.
			int old_s = 1;
			int s = 1;

			if ( w < h )
			{
				while ( w / s > a_Width )
				{
					old_s = s;
					s *= 2;
				}
			}
			else
			{
				while ( h / s > a_Height )
				{
					old_s = s;
					s *= 2;
				}
			}

			if (AppConfig.DEBUG) {
				Log.v("PHONEBACKUP_SRV", TAG + "outWidth=" + (w/old_s) + " outHeight=" + (h/old_s));
			}

			opt = new BitmapFactory.Options();
			opt.inSampleSize = old_s;
			is = null;

			try
			{
				is = a_Context.getContentResolver().openInputStream(a_Uri);
				bitmap = BitmapFactory.decodeStream(is, null, opt);
			}
			catch(final FileNotFoundException e)
			{
				Log.e( "PHONEBACKUP", TAG + "createThumbnailBitmap" + e.toString() );

				throw e;
			}
			finally
			{
				if ( is != null )
				{
					try
					{
						is.close();
					}
					catch(final IOException e)
					{
						Log.e( "PHONEBACKUP" , TAG + "createThumbnailBitmap", e );
					}

				}
			}

			return bitmap;
		}

	public static String getStringSize(final long a_Size) {
		String ext;
		float fsize;
		String temp;
		int pos;

		ext = "Mo";
		// Below 1 MiB the size is shown in Ko. For example, 512 bytes gives "0.5Ko" and 1572864
		// bytes gives "1.5Mo".
		fsize = ((float)a_Size) / (1024 * 1024);

		if (fsize < 1){
			ext = "Ko";
			fsize = ((float)a_Size) / 1024;
		}

		temp = Float.toString(fsize);
		pos = temp.indexOf('.');
		// The text is cut, not rounded, to one digit after the point, so 1.99 becomes "1.9".
		if (pos == -1 || (pos + 2) >= temp.length()) {
			temp += ext;
		} else {
			temp = temp.substring(0, pos + 2) + ext;
		}

		return temp;
	}
}
