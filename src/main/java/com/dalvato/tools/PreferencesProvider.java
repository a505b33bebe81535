package com.dalvato.tools;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Map;

public class PreferencesProvider extends ContentProvider {
   
   // *********************************************************************
   // Constants
   // *********************************************************************
   /**
    * The Constant TAG.
    */
   private static final String TAG = "PreferencesProvider - ";

   public static final String NOTIFY_QUERY_PARAMETER = "notify";

   /**
    * The Constant PROVIDER_VERSION.
    */
   public final static int PROVIDER_VERSION = 1;

   /**
    * The Constant URL_MATCHER.
    */
   public static UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

   /**
    * The Constant PREFERENCES_DATA.
    */
   protected final static int PREFERENCES_DATA = 1;

   /**
    * The Constant PREFERENCES_DATA_ID.
    */
   protected final static int PREFERENCES_DATA_ID = 2;

   /**
    * Constant DATABASE_VERSION.
    */
   private static final int DATABASE_VERSION = 1;

   /**
    * Constant DATABASE_NAME.
    */
   public static final String DATABASE_NAME = "preferencesmanager.db";

   /**
    * The Constant PROVIDER_ID.
    */
   public static final String PROVIDER_ID = "preferences";

   /**
    * The Constant PROVIDER_AUTHORITIES.
    */
   public static final String PROVIDER_AUTHORITIES = "com.dalvato.phonebackup.preferencesprovider";

   /** The Underlying database. */
   private SQLiteOpenHelper _openHelper;

   private PreferenceMigrationTask mTask;

   // The set of static initializers
   static {
      // ************************************************************
      // Settings Data Table
      // ************************************************************
      // Create a UriMatcher to match the possible URL scenarios
      // For PREFERENCES_DATA and PREFERENCES_DATA_ID
      URL_MATCHER.addURI(PROVIDER_AUTHORITIES, PROVIDER_ID + "/" + PreferencesProvider.PROVIDER_ID,
            PREFERENCES_DATA);
      // For PREFERENCES_DATA with an ID
      URL_MATCHER.addURI(PROVIDER_AUTHORITIES, PreferencesProvider.PROVIDER_ID + "/"
            + PreferencesProvider.PROVIDER_ID + "/#", PREFERENCES_DATA_ID);
   }

   public boolean onCreate() {
      if (AppConfig.DEBUG) {
         Log.d("PHONEBACKUP_SRV", TAG + "onCreate");
      }

      _openHelper = new DatabaseHelper(getContext());
      if (_openHelper == null) {
         if (AppConfig.DEBUG) {
            Log.d("SettingsProvider", "onCreate FAILED");
         }
         return false;
      }

      // The older store is migrated once, into the database it creates
      if (!getContext().getDatabasePath(DATABASE_NAME).exists()) {
         mTask = new PreferenceMigrationTask();
         mTask.execute();
      }

      // success
      return true;

   }

   /**
    * Migrate data from shared preferences to the database.
    */
   private void migrateFromSharedPreferences(SQLiteDatabase db) {
      if (AppConfig.DEBUG) {
         Log.d("PHONEBACKUP", TAG + "migrateFromSharedPreferences");
      }
      try {
         migrate(db, PreferencesManager.PREFS_NAME);
      } catch (Exception e) {
         Log.e("PHONEBACKUP", TAG + "migrateFromSharedPreferences", e);
      }

   }

   /**
    * Take a SharedPreference setting (key, value in XML file ) and add it do the database.
    * 
    * @param db
    *           the database
    * @param a_PrefsName
    *           preference name to migrate
    */
   private void migrate(SQLiteDatabase db, String a_PrefsName) {
      Map<String, ?> prefMap = getContext().getSharedPreferences(a_PrefsName, 0).getAll();
      ContentValues values = new ContentValues(3);

      if (AppConfig.VERBOSE) {
         Log.v("PHONEBACKUP", TAG + "migrate - " + "PrefsName = " + a_PrefsName);
      }

      values.put(PreferencesTables.PreferencesData.MAIN_KEY, a_PrefsName);
      for (Map.Entry<String, ?> entry : prefMap.entrySet()) {

         values.put(PreferencesTables.PreferencesData.KEY, entry.getKey());
         Object value = entry.getValue();
         if (value != null) {
            values.put(PreferencesTables.PreferencesData.VALUE, value.toString());
            db.insert(PreferencesTables.PreferencesData.TABLE_NAME, null, values);
            if (AppConfig.DEBUG) {
               Log.v("PHONEBACKUP", TAG + "migrate - " + entry.getKey() + " = " + value);
            }
         } else {
            Log.w("PHONEBACKUP", TAG + "migrate - " + "value null for key " + entry.getKey());
         }
      }

      // If there is no terms validation value but the first launch is already done,
      // the terms were accepted: store the validation so the user is not asked again
      if (prefMap.containsKey("termsValidation") == false) {
         if (prefMap.containsKey("firstLaunch") == true) {

            Object firstLaunchValue = prefMap.get("firstLaunch");

            if (firstLaunchValue.equals(false) == true) {

               values.put(PreferencesTables.PreferencesData.KEY, "termsValidation");
               values.put(PreferencesTables.PreferencesData.VALUE, "true");
               db.insert(PreferencesTables.PreferencesData.TABLE_NAME, null, values);

               if (AppConfig.DEBUG) {
                  Log.v("PHONEBACKUP", TAG + "set terms preference");
               }
            }
         }
      }
   }

   /**
    * The Method Query.
    * 
    * @param a_Url
    *           the url
    * @param a_Projection
    *           the projection
    * @param a_Selection
    *           the selection
    * @param a_SelectionArgs
    *           the selection args
    * @param a_Sort
    *           the sort
    * @return the cursor
    */
   public Cursor dbQuery(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
      String orderBy;
      String groupBy = null;
      Cursor c = null;
      Uri notificationUri = null;

      // Generate the body of the query.
      int match = URL_MATCHER.match(a_Url);

      switch (match) {
      case PREFERENCES_DATA:
         qb.setTables(getTableName(a_Url));
         notificationUri = a_Url;
         break;

      case PREFERENCES_DATA_ID:
         qb.setTables(getTableName(a_Url));
         if (a_Url.getPathSegments().size() > 2) {
            qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
         } else {
            qb.appendWhere(BaseColumns._ID + "=" + a_Url.getPathSegments().get(1));
         }
         notificationUri = a_Url;
         break;
      default:
         // Assume default URL of table
         qb.setTables(getTableName(a_Url));
         notificationUri = a_Url;
         break;
      }

      if (TextUtils.isEmpty(a_Sort)) {
         orderBy = getDefaultSortOrder(a_Url);
      } else {
         orderBy = a_Sort;
      }

      // Wait for the first-run migration so the query sees the migrated settings.
      awaitMigration();

      // Get a database instance.
      SQLiteDatabase db = _openHelper.getReadableDatabase();

      // Perform the query.
      c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, groupBy, null, orderBy);

      // Tell the cursor lets us know of changes.
      if ((c != null) && (notificationUri != null)) {

         c.setNotificationUri(getContext().getContentResolver(), notificationUri);

      } else {
         if (AppConfig.DEBUG) {
            Log.e("ERROR", "UserProfileProvider dbQuery cursor NULL");
         }
      }

      return c;
   }

   private void awaitMigration() {
      PreferenceMigrationTask task = mTask;
      if (task != null) {
         try {
            task.get();
         } catch (Exception e) {
            Log.e("PHONEBACKUP", TAG + "awaitMigration", e);
         }
      }
   }

   class PreferenceMigrationTask extends AsyncTask<Void, Void, Void> {

      @Override
      protected Void doInBackground(Void... params) {
         if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "doInBackground");
         }

         migrateFromSharedPreferences(_openHelper.getWritableDatabase());

         return null;
      }

   }

   /**
    * Nested Class DatabaseHelper.
    */
   private static class DatabaseHelper extends SQLiteOpenHelper {

      /**
       * Instantiates a new database helper.
       * 
       * @param context
       *           the context
       */
      DatabaseHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      /*
       * (non-Javadoc)
       * 
       * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
       */
      @Override
      public void onCreate(SQLiteDatabase db) {
         try {
            // Create all of the tables
            if (AppConfig.DEBUG) {
               Log.d("PHONEBACKUP", TAG + "Create preferences table");
            }
            db.execSQL(PreferencesTables.PreferencesData.DATABASE_CREATE);
         } catch (SQLException e) {
            Log.e("ERROR", e.toString());
         }
      }

      /*
       * (non-Javadoc)
       * 
       * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
       */
      @Override
      public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion) {
         if (AppConfig.DEBUG) {
            Log.d("PHONEBACKUP", TAG + "Upgrading database from version " + a_oldVersion + " to " + a_newVersion
                  + ", which will destroy all old data");
         }
      }

   }

   /*
    * (non-Javadoc)
    * 
    * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
    */
   /**
    * The Method Delete.
    * 
    * @param a_Url
    *           the uri
    * @param a_Where
    *           the where
    * @param a_WhereArgs
    *           the where args
    * @return the int
    */
   public int delete(Uri a_Url, String a_Where, String[] a_WhereArgs) {
      int count;
      // Creates a writable database or retrieve a handle to one
      SQLiteDatabase db = _openHelper.getWritableDatabase();
      Uri notificationUri = null;

      if (AppConfig.DEBUG) {
         Log.d("PHONEBACKUP", TAG + "delete " + a_Url.toString());
      }

      int match = URL_MATCHER.match(a_Url);
      switch (match) {
      case PREFERENCES_DATA:
         notificationUri = a_Url;
         count = db.delete(getTableName(a_Url), a_Where, a_WhereArgs);
         break;

      case PREFERENCES_DATA_ID:
         String segment = a_Url.getLastPathSegment();
         notificationUri = a_Url;
         StringBuilder sb = new StringBuilder(BaseColumns._ID + "=").append(segment);
         if (!TextUtils.isEmpty(a_Where)) {
            sb.append(" AND (").append(a_Where).append(')');
         }
         count = db.delete(getTableName(a_Url), sb.toString(), a_WhereArgs);
         break;
      default:
         throw new IllegalArgumentException("Unknown URL " + a_Url);
      }

      // Notifies listeners of changes in the provider.
      sendNotify(notificationUri);

      return count;
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.content.ContentProvider#getType(android.net.Uri)
    */
   /**
    * The Method GetType.
    * 
    * @param a_Url
    *           the url
    * @return the type
    */
   public String getType(Uri a_Url) {
      String strRet = null;

      int match = URL_MATCHER.match(a_Url);
      switch (match) {

      case PREFERENCES_DATA:

      case PREFERENCES_DATA_ID:

         strRet = "vnd.com.dalvato.phonebackuppreferencesprovider.cursor.dir/vnd.preferencesprovider.preferencesdata";
         break;
      default:
         strRet = null;
         break;
      }

      return strRet;
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
    */
   /**
    * The Method Insert.
    * 
    * @param a_Url
    *           the url
    * @param a_InitialValues
    *           the initial values
    * @return the uri
    */
   public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
      Uri strRet = null;
      ContentValues values;
      Uri notificationUri = null;

      if (AppConfig.DEBUG) {
         Log.d("PHONEBACKUP", TAG + "insert " + a_Url.toString());
      }

      if (a_InitialValues != null) {
         values = a_InitialValues;
      } else {
         values = new ContentValues();
      }

      // Creates a writable database or retrieve a handle to one
      SQLiteDatabase db = _openHelper.getWritableDatabase();

      // Inserts a row into the table
      long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);

      // If the insert succeeded, the rowID exists.
      if (rowID > 0) {

         strRet = getContentUri(a_Url);
      }

      if (strRet == null) {
         throw new SQLException("Failed to insert row into " + a_Url);
      }

      strRet = Uri.withAppendedPath(strRet, Long.toString(rowID));

      // Notifies listeners of changes in the provider.
      notificationUri = a_Url;

      sendNotify(notificationUri);

      return strRet;
   }

   // *********************************************************************
   // Public Methods
   // *********************************************************************
   /*
    * (non-Javadoc)
    * 
    * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[],
    * java.lang.String)
    */
   /**
    * The Method Query.
    * 
    * @param a_Url
    *           the url
    * @param a_Projection
    *           the projection
    * @param a_Selection
    *           the selection
    * @param a_SelectionArgs
    *           the selection args
    * @param a_Sort
    *           the sort
    * @return the cursor
    */
   public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
      return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String,
    * java.lang.String[])
    */
   /**
    * The Method Update.
    * 
    * @param a_Url
    *           the url
    * @param a_Values
    *           the values
    * @param a_Where
    *           the where
    * @param a_WhereArgs
    *           the where args
    * @return the int
    */
   public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
      int count = 0;

      SQLiteDatabase db = _openHelper.getWritableDatabase();
      Uri notificationUri = null;

      if (AppConfig.DEBUG) {
         Log.d("PHONEBACKUP", TAG + "update" + a_Url.toString());
      }

      int match = URL_MATCHER.match(a_Url);
      switch (match) {

      case PREFERENCES_DATA:
         notificationUri = a_Url;
         try {
            count = db.update(getTableName(a_Url), a_Values, a_Where, a_WhereArgs);

         } catch (Exception e) {
            Log.e(TAG, e.getMessage());
         }

         // Notifies listeners of changes in the provider.
         sendNotify(notificationUri);
         break;

      case PREFERENCES_DATA_ID:
         String segment = a_Url.getLastPathSegment();
         notificationUri = a_Url;
         StringBuilder sb = new StringBuilder(BaseColumns._ID + "=").append(segment);
         if (!TextUtils.isEmpty(a_Where)) {
            sb.append(" AND (").append(a_Where).append(')');
         }
         try {
            count = db.update(getTableName(a_Url), a_Values, sb.toString(), a_WhereArgs);

         } catch (Exception e) {
            Log.e(TAG, e.getMessage());
         }

         // Notifies listeners of changes in the provider.
         sendNotify(notificationUri);
         break;

      default:
         throw new IllegalArgumentException("Unknown URL " + a_Url);
      }

      return count;
   }

   private void sendNotify(Uri uri) {
      // notify all listeners of changes unless the "notify" parameter disables it
      String notify = uri.getQueryParameter(NOTIFY_QUERY_PARAMETER);
      if (notify == null || "true".equals(notify)) {
         getContext().getContentResolver().notifyChange(uri, null);
         if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", "PreferencesProvider - notifying: " + uri);
         }
      } else {
         if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", "PreferencesProvider - notification suppressed: " + uri);
         }
      }
   }

   /**
    * Gets the table name.
    * 
    * @param a_Url
    *           the url
    * @return the table name
    */
   public String getTableName(Uri a_Url) {
      String strTableName = null;

      int match = URL_MATCHER.match(a_Url);

      switch (match) {
      case PREFERENCES_DATA:

      case PREFERENCES_DATA_ID:
         strTableName = PreferencesTables.PreferencesData.TABLE_NAME;
         break;
      default:
         throw new IllegalArgumentException("Unknown URL " + a_Url);

      }
      return strTableName;
   }

   // The default sort order evaluation
   /**
    * Gets the default sort order.
    * 
    * @param a_Url
    *           the url
    * @return the default sort order
    */
   public String getDefaultSortOrder(Uri a_Url) {
      String strRet = null;

      // What URL are we performing this on?
      int match = URL_MATCHER.match(a_Url);
      switch (match) {
      case PREFERENCES_DATA:

      case PREFERENCES_DATA_ID:
         strRet = PreferencesTables.PreferencesData.DEFAULT_SORT_ORDER;
         break;
      default:
         strRet = null;

         break;
      }
      return (strRet);
   }

   /**
    * Gets the content uri.
    * 
    * @param a_Url
    *           the url
    * @return the content uri
    */
   public Uri getContentUri(Uri a_Url) {

      // What URL are we performing this on?
      int nMatch = URL_MATCHER.match(a_Url);
      switch (nMatch) {
      case PREFERENCES_DATA:

      case PREFERENCES_DATA_ID:
         return (PreferencesTables.PreferencesData.CONTENT_URI);
      default:
         throw new IllegalArgumentException("Unknown URL " + a_Url);

      }

   }
}
