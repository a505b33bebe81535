package com.dalvato.tools;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images, retrying at a smaller scale when memory runs out.
 */
public class ImageTools {

	private static final String TAG = "ImageTools - ";

	/** Number of decodings tried: full size, then 1/2, 1/4 and 1/8 */
	private static final int MAX_TRIES = 4;

	/**
	 * @return the decoded image, null if the data is not an image or memory runs out at every scale
	 */
	public static Bitmap retryDecodeByteArray(final byte[] a_Data, final int a_Offset, final int a_Length) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		for (int i = 0; i < MAX_TRIES; i++) {
			try {
				return BitmapFactory.decodeByteArray(a_Data, a_Offset, a_Length, options);
			} catch (final OutOfMemoryError e) {
				if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "retryDecodeByteArray out of memory at 1/" + options.inSampleSize);
				options.inSampleSize *= 2;
			}
		}
		return null;
	}

	/**
	 * @return the decoded image, null if the content is not an image or memory runs out at every scale
	 * @throws FileNotFoundException if the content cannot be opened
	 */
	public static Bitmap retryDecodeUri(final ContentResolver a_ContentResolver, final Uri a_Uri) throws FileNotFoundException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		for (int i = 0; i < MAX_TRIES; i++) {
			final InputStream in = a_ContentResolver.openInputStream(a_Uri);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} catch (final OutOfMemoryError e) {
				if (AppConfig.DEBUG) Log.w("PHONEBACKUP", TAG + "retryDecodeUri out of memory at 1/" + options.inSampleSize);
				options.inSampleSize *= 2;
			} finally {
				try {
					in.close();
				} catch (final IOException e) {
					Log.e("PHONEBACKUP", TAG + "retryDecodeUri", e);
				}
			}
		}
		return null;
	}
}
