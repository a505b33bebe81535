/*
 * Creates the four media tables of the core database and hands their names to the base database
 * component through getTables, under the provider id "media" at version 1. Inserts into the
 * browsing table skip the base insert and use SQLite's conflict-ignore mode. A second row for the
 * same position and type, which the table's UNIQUE (_pos, _type) rule forbids, is then dropped
 * instead of failing, and the existing row gets its guid and URL by a later update. Inserts into
 * the other tables go through the base insert.
 */
package com.dalvato.sync.client.media.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * The media tables of the core database (contract MediaTables).
 */
public class MediaProvider extends BAbstractDatabaseComponent {

	private static final String TAG = "MediaProvider - ";

	public static final String PROVIDER_ID = "media";
	public static final int PROVIDER_VERSION = 1;

	public MediaProvider() {
		super();
	}

	@Override
	public void onCreate(final SQLiteDatabase a_Db) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "onCreate media tables");
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY, _type INTEGER, _status INTEGER DEFAULT 0,"
				+ " _syncing INTEGER DEFAULT 0);");
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, _guid TEXT, _name TEXT);");
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS thumbnails (_id INTEGER PRIMARY KEY, _type INTEGER, _thumbnail BLOB, _screen BLOB);");
		// The UNIQUE (_pos, _type) rule is what insert's CONFLICT_IGNORE depends on; dropping it
		// would let duplicate places pile up.
		a_Db.execSQL("CREATE TABLE IF NOT EXISTS browsing (_id INTEGER PRIMARY KEY AUTOINCREMENT, _pos INTEGER, _type INTEGER,"
				+ " _guid TEXT, _url TEXT, _transac_id INTEGER DEFAULT -1, UNIQUE (_pos, _type));");
	}

	/**
	 * A browsing row is kept once per place and type: the listing and the screen's placeholders
	 * both add it, in either order.
	 */
	@Override
	public Uri insert(final Uri a_Uri, final ContentValues a_Values) {
		// Only URIs whose path has a "browsing" segment take the conflict-ignoring path below.
		if (!a_Uri.getPathSegments().contains(MediaTables.Browsing.TABLE_NAME)) {
			return super.insert(a_Uri, a_Values);
		}
		mOpenHelper.getWritableDatabase().insertWithOnConflict(MediaTables.Browsing.TABLE_NAME, null, a_Values,
				SQLiteDatabase.CONFLICT_IGNORE);
		mContext.getContentResolver().notifyChange(a_Uri, null);
		// The given URI is returned, not one with a row id, since an ignored insert creates no new
		// row.
		return a_Uri;
	}

	@Override
	public void onUpgrade(final SQLiteDatabase a_Db, final int a_OldVersion, final int a_NewVersion) {
	}

	public String getProviderId() {
		return PROVIDER_ID;
	}

	public int getProviderVersion() {
		return PROVIDER_VERSION;
	}

	@Override
	protected String[] getTables() {
		return new String[] {MediaTables.Files.TABLE_NAME, MediaTables.Albums.TABLE_NAME,
				MediaTables.Thumbnails.TABLE_NAME, MediaTables.Browsing.TABLE_NAME};
	}
}
