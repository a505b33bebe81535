package com.dalvato.sync.client.media.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Contract of the media tables of MediaProvider.
 */
public final class MediaTables {

	public static final String AUTHORITY = BAbstractDatabaseComponent.AUTHORITY;

	private MediaTables() {
	}

	/**
	 * The local media files picked for a backup. _ID is the MediaStore id.
	 */
	public static final class Files implements BaseColumns {
		public static final String TABLE_NAME = "files";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MediaProvider.PROVIDER_ID + "/" + TABLE_NAME);
		/** File type: 4 photo, 2 video, 1 track (INTEGER) */
		public static final String TYPE = "_type";
		/** Upload status: 2 done, above 2 picked but not fully uploaded (INTEGER) */
		public static final String STATUS = "_status";
		/** Position in the current upload batch, from 1 (INTEGER) */
		public static final String SYNCING = "_syncing";
	}

	/**
	 * The remote folders.
	 */
	public static final class Albums implements BaseColumns {
		public static final String TABLE_NAME = "albums";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MediaProvider.PROVIDER_ID + "/" + TABLE_NAME);
		/** Server id of the folder (TEXT) */
		public static final String GUID = "_guid";
		/** Folder name (TEXT) */
		public static final String NAME = "_name";
	}

	/**
	 * Thumbnails kept by media id.
	 */
	public static final class Thumbnails implements BaseColumns {
		public static final String TABLE_NAME = "thumbnails";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MediaProvider.PROVIDER_ID + "/" + TABLE_NAME);
		/** 1 photo, 2 video, 3 remote, 4 track (INTEGER) */
		public static final String TYPE = "_type";
		/** Thumbnail image (BLOB) */
		public static final String THUMBNAIL = "_thumbnail";
		/** Screen-sized image (BLOB) */
		public static final String SCREEN = "_screen";
	}

	/**
	 * The remote items listed for a restore, by position.
	 */
	public static final class Browsing implements BaseColumns {
		public static final String TABLE_NAME = "browsing";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + MediaProvider.PROVIDER_ID + "/" + TABLE_NAME);
		/** Position in the remote list (INTEGER) */
		public static final String POS = "_pos";
		/** Media type: 1 photo, 2 video (INTEGER) */
		public static final String TYPE = "_type";
		/** Server id of the item (TEXT) */
		public static final String GUID = "_guid";
		/** Thumbnail URL (TEXT) */
		public static final String URL = "_url";
		/** Id of the downloaded thumbnail in the file cache, -1 if none (INTEGER) */
		public static final String TRANSAC_ID = "_transac_id";
	}
}
