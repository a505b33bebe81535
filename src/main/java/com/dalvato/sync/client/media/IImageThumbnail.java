package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Makes the thumbnail of a MediaStore image.
 */
public interface IImageThumbnail {

	/**
	 * @param a_ContentResolver the resolver of MediaStore
	 * @param a_Id the MediaStore id of the image
	 * @param a_Kind MediaStore.Images.Thumbnails.MINI_KIND or MICRO_KIND
	 * @return the thumbnail, null if none
	 */
	Bitmap getThumbnail(ContentResolver a_ContentResolver, long a_Id, int a_Kind);
}
