package com.dalvato.tools;

import android.net.Uri;
import android.provider.BaseColumns;

public class PreferencesTables {
	public static final class PreferencesData implements BaseColumns {
		   // Preferences URI
		   public static final Uri CONTENT_URI = Uri.parse("content://" + PreferencesProvider.PROVIDER_AUTHORITIES + "/" + PreferencesProvider.PROVIDER_ID + "/"
		         + PreferencesData.TABLE_NAME);

		   // Table name
		   public static final String TABLE_NAME = "preferences";

		   // Table name for SQL
		   public static final String DATABASE_TABLE = "preferences";

		   // Columns of table
		   public static final String MAIN_KEY = "_mainkey";
		   public static final String KEY = "_key";
		   public static final String VALUE = "_value";

		   // Index of Columns in the preferences table
		   public static final int ID_COLUMN_INDEX = 0;
		   public static final int MAINKEY_COLUMN_INDEX = 1;
		   public static final int KEY_COLUMN_INDEX = 2;
		   public static final int VALUE_COLUMN_INDEX = 3;

		   // Default sort order
		   public static final String DEFAULT_SORT_ORDER = "";

		   // Database create statement
		   public static final String DATABASE_CREATE = "create table IF NOT EXISTS preferences " + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		         + MAIN_KEY + " TEXT, " + KEY + " TEXT, " + VALUE + " TEXT" + ");";

		   // Pending status
		   public static final int STATUS_PENDING = 0;

		   // List of table columns for preferences table
		   public static final String[] PROJECTION = new String[] { _ID, MAIN_KEY, KEY, VALUE };

		}
}
