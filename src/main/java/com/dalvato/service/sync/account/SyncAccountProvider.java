/*
 * Declares the SQLite table that stores synced contact accounts, registered under the provider id
 * sync_accounts at version 2. onCreate builds the full table, onUpgrade brings a version 1 table
 * up to the same columns, and getTables names the single table.
 */
package com.dalvato.service.sync.account;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Account Provider to save the account information into database
 */
public class SyncAccountProvider extends BAbstractDatabaseComponent {

	/**
	 * Tag for logging
	 */
	private static final String TAG = SyncAccountProvider.class.getSimpleName() + " - ";


    public static final String PROVIDER_ID = "sync_accounts";
    /**
     * The columns that onCreate declares match this version, and onUpgrade only handles the move
     * from version 1.
     */
    public static int PROVIDER_VERSION = 2;

	public SyncAccountProvider() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvato.service.impl.BAbstractDatabaseComponent#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	public void onCreate(SQLiteDatabase db){
	    try {
	        if (AppConfig.DEBUG) {  Log.d("PHONEBACKUP", TAG + "onCreate syncaccount table"); }
            // IF NOT EXISTS lets this run against a database that already holds the table without
            // failing. A SQL error is logged and swallowed, so a creation failure does not reach
            // the caller.
            db.execSQL("create table IF NOT EXISTS syncaccount ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "_type TEXT, _name TEXT, _manufacturer TEXT, _displayname TEXT, _readonly INTEGER, _excluded INTEGER, _hidden INTEGER, _namevisible INTEGER);");
        } catch (SQLException e) {
            Log.e("PHONEBACKUP_SRV", TAG, e);
        }
	}

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.impl.BAbstractDatabaseComponent#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){

        if (AppConfig.DEBUG) Log.d("PHONEBACKUP",TAG + "Upgrading database from version "
                                    + oldVersion + " to "
                                    + newVersion);

        int upgradeTo = oldVersion;

        // Only an old version of 1 has work to do: it gains _hidden and _namevisible, the two
        // columns that onCreate includes at version 2. Any other old version leaves the table
        // unchanged.
        switch(upgradeTo) {
            case 1:
                db.execSQL("ALTER TABLE syncaccount ADD COLUMN _hidden INTEGER");
                db.execSQL("ALTER TABLE syncaccount ADD COLUMN _namevisible INTEGER");
                ++upgradeTo;
        }
    }


    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IDatabaseComponent#getProviderId()
     */
    public String getProviderId(){
        return PROVIDER_ID;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.IDatabaseComponent#getProviderVersion()
     */
    public int getProviderVersion(){
        return PROVIDER_VERSION;
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.impl.BAbstractDatabaseComponent#getTables()
     */
    protected String[] getTables() {
        return new String[] { "syncaccount" };
    }

}
