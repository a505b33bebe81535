/*
 * SQLiteOpenHelper at schema version 5 that creates no tables itself and instead forwards each
 * open of the database to every registered component, passing the component's declared version
 * info and whether the file was just created. setComponents must be called before the database is
 * first opened, because onOpen walks that map to reach the components. SQLiteOpenHelper calls
 * onCreate before onOpen on a fresh file, which is how the reset flag reaches the components.
 */
package com.dalvato.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.Map;

public class CoreDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "CoreDatabaseHelper - ";

    private static final int DATABASE_VERSION = 5;

    private Context mContext;
    private Map mComponentsVersions;
    private boolean _resetProvidersVersion;

    public CoreDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        mContext = context;
    }

    public void setComponents(Map componentsInfos) {
        mComponentsVersions = componentsInfos;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Set only when the database file is created, and never cleared, so every later onOpen on
        // this helper instance also passes true.
        _resetProvidersVersion = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (AppConfig.DEBUG)  Log.d("PHONEBACKUP", TAG + "Opening all content providers.") ;

        super.onOpen(db);
        for (Iterator it = mComponentsVersions.keySet().iterator(); it.hasNext();) {
            IDatabaseComponent component = (IDatabaseComponent)it.next();
            if (AppConfig.DEBUG)  Log.d("PHONEBACKUP", TAG + "onOpen, providerId = " + component.getProviderId()) ;
            ServiceParserConfig.TDatabaseComponentClass dbversion = (ServiceParserConfig.TDatabaseComponentClass)mComponentsVersions.get(component);
            try {
                // An SQLException from one component is logged and the loop goes on, so the
                // remaining components are still opened.
                component.onOpen(db, dbversion, _resetProvidersVersion);
            }
            catch (SQLException e) {
                Log.e("PHONEBACKUP", TAG, e) ;
            }
        }
    }
}
