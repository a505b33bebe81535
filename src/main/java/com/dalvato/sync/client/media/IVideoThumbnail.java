package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Makes the thumbnail of a MediaStore video.
 */
public interface IVideoThumbnail {

	/**
	 * @param a_ContentResolver the resolver of MediaStore
	 * @param a_Id the MediaStore id of the video
	 * @return the thumbnail, null if none
	 */
	Bitmap getThumbnail(ContentResolver a_ContentResolver, long a_Id);
}
