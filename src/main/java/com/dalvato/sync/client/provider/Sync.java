package com.dalvato.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for one content provider: each nested class names the columns of one table and gives
 * its URI. The string values are the stored column names, so changing one breaks existing rows and
 * every query built from the constant.
 */
public class Sync {
	/**
	 * Implements BaseColumns, so _ID and _COUNT are usable next to these columns. DEFAULT is
	 * stored as column "selected", not "default"; queries must go through the constant.
	 */
	public static final class Account implements BaseColumns {
	    /**
	     * Account server
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String SERVER_3G = "server";
	    /**
	     * Account server wifi
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String SERVER_WIFI = "serverWifi";
	    /**
	     * Account username
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String USERNAME = "username";
	    /**
	     * Account password
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String PASSWORD = "password";
	    /**
	     * Account autosync
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String AUTO_SYNC = "autosync";
	    /**
	     * Is account syncing.
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SYNCING = "syncing";
	    /**
	     * Is account default.
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String DEFAULT = "selected";
	    /**
	     * Generic i-parameter.
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String IPARAM = "iparam";
	    /**
	     * Account msisdn
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String MSISDN = "msisdn";
	    /**
	     * Account OCC
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String OCC_3G = "occ";
	    /**
	     * Account OCC for WiFi
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String OCC_WIFI = "occWifi";
	    /**
	     * Account synced database
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String DATABASE = "database";
	    /**
	     * Account roaming
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String ROAMING = "roaming";
	    /**
	     * Account wifi
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String WIFI = "wifi";
	    /**
	     * Account type 
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String TYPE = "type";
	    /**
	     * Account label
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String LABEL = "label";
	    /**
	     * Icon.
	     * <P>
	     * Type: BLOB
	     * </P>
	     */
		public static final String ICON = "icon";
		/**
		 * All tables share one authority. The last path segment ("account") picks the table, so
		 * the provider's URI matching must use the same segment.
		 */
		public static final Uri CONTENT_URI =
		        Uri.parse("content://com.dalvato.phonebackup.provider/sync/account");
	    /**
	     * An empty sort order asks for no particular ordering; rows come back in whatever order
	     * the store yields.
	     */
	    public static final String DEFAULT_SORT_ORDER = "";
	}
	
	/**
	 * Per-database sync timestamps. Both times are LONG, and DB_ID ties a row to the database it
	 * describes.
	 */
	public static final class LastSyncInf implements BaseColumns {
	    /**
	     * The last start sync
	     * <P>
	     * Type: LONG
	     * </P>
	     */
		public static final String LAST_START_SYNC = "lastStartSync";
	    /**
	     * The last end sync
	     * <P>
	     * Type: LONG
	     * </P>
	     */
		public static final String LAST_END_SYNC = "lastEndSync";
	    /**
	     * Database id
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String DB_ID = "dbId";
		/**
		 * The path segment is "syncinf", which differs from the class name.
		 */
		public static final Uri CONTENT_URI =
		        Uri.parse("content://com.dalvato.phonebackup.provider/sync/syncinf");
	    public static final String DEFAULT_SORT_ORDER = "";
	}
	
	/**
	 * Per-database counts of items added, updated and deleted on the server and client side, each
	 * with a matching *_TOTAL column. DATABASE uses the same column name as Account.DATABASE.
	 */
	public static final class DatabaseHistory implements BaseColumns {
	    /**
	     * Database id
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String DATABASE_ID = "databaseId";
	    /**
	     * Database
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String DATABASE = "database";
	    /**
	     * First.
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String FIRST = "first";
	    /**
	     * Status
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String STATUS = "status";
	    /**
	     * Sync mode
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SYNC_MODE = "syncMode";
	    /**
	     * Server added
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SERVER_ADDED = "serverAdded";
	    /**
	     * Server updated
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SERVER_UPDATED = "serverUpdated";
	    /**
	     * Server deleted.
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SERVER_DELETED = "serverDeleted";
	    /**
	     * Server added total.
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SERVER_ADDED_TOTAL = "serverAddedTotal";
	    /**
	     * Server updated total
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SERVER_UPDATED_TOTAL = "serverUpdatedTotal";
	    /**
	     * Server deleted total
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SERVER_DELETED_TOTAL = "serverDeletedTotal";
	    /**
	     * Client added
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String CLIENT_ADDED = "clientAdded";
	    /**
	     * Client updated
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String CLIENT_UPDATED = "clientUpdated";
	    /**
	     * Client deleted.
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String CLIENT_DELETED = "clientDeleted";
	    /**
	     * Client added total.
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String CLIENT_ADDED_TOTAL = "clientAddedTotal";
	    /**
	     * Client updated total
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String CLIENT_UPDATED_TOTAL = "clientUpdatedTotal";
	    /**
	     * Client deleted total
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String CLIENT_DELETED_TOTAL = "clientDeletedTotal";
	    /**
	     * Sync id
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SYNC_ID = "syncId";
		/**
		 * The path segment is "databasehistory".
		 */
		public static final Uri CONTENT_URI =
		        Uri.parse("content://com.dalvato.phonebackup.provider/sync/databasehistory");
	    public static final String DEFAULT_SORT_ORDER = "";
	}

	/**
	 * One row per recorded sync. DATE is LONG while DURATION and SIZE are INTEGER, and DB_ID uses
	 * the same column name as in LastSyncInf.
	 */
	public static final class History implements BaseColumns {
	    /**
	     * Date
	     * <P>
	     * Type: LONG
	     * </P>
	     */
		public static final String DATE = "date";
	    /**
	     * Status
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String STATUS = "status";
	    /**
	     * Duration
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String DURATION = "duration";
	    /**
	     * Size
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SIZE = "size";
	    /**
	     * Type
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String TYPE = "type";
	    /**
	     * Auto
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String AUTO = "auto";
	    /**
	     * Database id
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String DB_ID = "dbId";
		public static final Uri CONTENT_URI =
		        Uri.parse("content://com.dalvato.phonebackup.provider/sync/history");
	    public static final String DEFAULT_SORT_ORDER = "";
	}
	
	/**
	 * Links item ids to sync ids per database. ITEMID is TEXT while SYNCID is INTEGER, and SYNCID
	 * uses the column name "syncId" also used by DatabaseHistory.SYNC_ID.
	 */
	public static final class Ids implements BaseColumns {
	    /**
	     * Database id
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String DB_ID = "dbId";
	    /**
	     * Item id
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String ITEMID = "itemId";
	    /**
	     * Sync id
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SYNCID = "syncId";
	    /**
	     * Hash Code
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String HASHCODE = "hashcode";
	    /**
	     * Sync Date
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String SYNC_DATE = "syncDate";
	    /**
	     * Status
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String STATUS = "status";
	    /**
	     * Extra string parameter
	     * <P>
	     * Type: STRING
	     * </P>
	     */
		public static final String EXTRA_SPARAM = "extraSParam";
	    /**
	     * Extra long parameter
	     * <P>
	     * Type: LONG
	     * </P>
	     */
		public static final String EXTRA_LPARAM = "extraLParam";
		/**
		 * The path segment is "syncids", which is plural, unlike the class name.
		 */
		public static final Uri CONTENT_URI =
		        Uri.parse("content://com.dalvato.phonebackup.provider/sync/syncids");
	    public static final String DEFAULT_SORT_ORDER = "";
	}
	
	/**
	 * Per-service server status, held separately for 3G and WiFi like the server and OCC columns
	 * of Account.
	 */
	public static final class SettingsServiceInfo implements BaseColumns {
	    /**
	     * Status Server for 3G
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String SERVERAPPSTATUS_3G = "appstatus";
	    /**
	     * Status Server for WiFi
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String SERVERAPPSTATUS_WIFI = "appstatuswifi";
	    /**
	     * Other values specific to the service.
	     * <P>
	     * Type: TEXT
	     * </P>
	     */
		public static final String DATA1 = "data1";
		public static final Uri CONTENT_URI =
		        Uri.parse("content://com.dalvato.phonebackup.provider/sync/settingsserviceinfo");
	    public static final String DEFAULT_SORT_ORDER = "";
	}

	/**
	 * Revision records keyed by raw contact id and version.
	 */
	public static final class ContactRevision implements BaseColumns {
	    /**
	     * Contact id
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String RAW_CONTACT_ID = "rawcontactid";
	    /**
	     * Contact version
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String RAW_CONTACT_VERSION = "rawcontactversion";
	    /**
	     * Contact revision
	     * <P>
	     * Type: INTEGER
	     * </P>
	     */
		public static final String REVISION = "revision";
		/**
		 * The path segment is "contactrevision".
		 */
		public static final Uri CONTENT_URI =
		        Uri.parse("content://com.dalvato.phonebackup.provider/sync/contactrevision");
	    public static final String DEFAULT_SORT_ORDER = "";
	}
}
