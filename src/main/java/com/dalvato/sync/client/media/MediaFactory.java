/*
 * Builds the image and video thumbnail makers as anonymous classes that hand each request directly
 * to MediaStore's thumbnail methods, passing no decoding options.
 */
package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Creates the thumbnail makers of the local media, built on MediaStore.
 */
public class MediaFactory {

	public static IImageThumbnail createThumbnailGenerator() {
		return new IImageThumbnail() {
			public Bitmap getThumbnail(final ContentResolver a_ContentResolver, final long a_Id, final int a_Kind) {
				return MediaStore.Images.Thumbnails.getThumbnail(a_ContentResolver, a_Id, a_Kind, null);
			}
		};
	}

	public static IVideoThumbnail createVideoThumbnailGenerator() {
		return new IVideoThumbnail() {
			public Bitmap getThumbnail(final ContentResolver a_ContentResolver, final long a_Id) {
				// Video thumbnails are always the micro kind, since this interface takes no kind.
				return MediaStore.Video.Thumbnails.getThumbnail(a_ContentResolver, a_Id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}
		};
	}
}
