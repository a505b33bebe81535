/*
 * ContentProvider that reads a configuration resource at startup, builds one shared
 * CoreDatabaseHelper, and creates the declared database components, each registered under its
 * provider id. Every insert, query, update, delete and getType call is routed by the first path
 * segment of the URI to the component with that id. An unknown or missing id is logged and
 * answered with 0 or null rather than an exception. The map of components to declared versions is
 * built here and handed to the helper, which later opens each component.
 */
package com.dalvato.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoreDatabaseProvider extends ContentProvider {

    private static final String TAG = "CoreDatabaseProvider - ";

    private CoreDatabaseHelper mOpenHelper;
    private HashMap<String, IDatabaseComponent> mComponents = new HashMap<String, IDatabaseComponent>();

    @Override
    public boolean onCreate() {
        if (AppConfig.DEBUG)  Log.d("PHONEBACKUP", TAG + "onCreate") ;

        // Get the database declared components dbname, version, ...
        DeviceServiceParserConfig configLoader = new DeviceServiceParserConfig();
        // Keyed by component object, not by id, so it keeps each opened component along with the
        // configuration entry it came from.
        HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> databasesVersions = new HashMap<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass>();
        // Parse the configuration
        configLoader.loadAndParse(getContext().getResources());
        // Get the component list
        List<ServiceParserConfig.TDatabaseComponentClass> components = configLoader.getDatabaseComponents();
        List<ServiceParserConfig.TDatabaseComponentClass> simpleComponents = configLoader.getDatabases();
        // Nothing is set up unless at least one list is non-empty; in that case mOpenHelper stays
        // null and mComponents stays empty.
        if ((components != null && !components.isEmpty()) || (simpleComponents != null && !simpleComponents.isEmpty())) {
            // Get the database name
            String databaseName = configLoader.getDatabaseName();
            if (!TextUtils.isEmpty(databaseName)) {
                mOpenHelper = new CoreDatabaseHelper(getContext(), databaseName);

                // Replaces the field's initial empty map, sized from the provider-component list.
                mComponents = new HashMap<String, IDatabaseComponent>(components.size());

                // Import simples database components
                for (ServiceParserConfig.TDatabaseComponentClass dbinfo : simpleComponents) {
                    // Create the database component
                    IDatabaseComponent database = DeviceService.newDatabaseComponent(dbinfo._class);
                    // A simple component is paired with its own configuration entry.
                    openContentProvider(databasesVersions, dbinfo, database);
                }

                // Create and open the database components
                for (ServiceParserConfig.TDatabaseComponentClass dbinfo : components) {
                    // Create the database component provider
                    IDatabaseProviderComponent provider = DeviceService.newDatabaseProviderComponent(dbinfo._class);
                    if (provider != null) {
                        // Get all sub-components
                        List<IDatabaseComponent> databases = provider.getDatabaseComponents();
                        if (databases != null) {
                            for (IDatabaseComponent database : databases) {
                                // Every sub-component of one provider component is paired with
                                // that provider's single configuration entry, so all of them
                                // receive the same version info when the helper opens them.
                                openContentProvider(databasesVersions, dbinfo, database);
                            }
                        }
                        else {
                            Log.e("PHONEBACKUP", TAG + "onCreate, the component : " + dbinfo + " have no IDatabaseComponent interface") ;
                        }
                    }
                    else {
                        Log.e("PHONEBACKUP", TAG + "onCreate, impossible to create the component : " + dbinfo) ;
                    }
                }
            }
            else {
                Log.e("PHONEBACKUP", TAG + "onCreate, no database name.") ;
            }
            // Called only after every component has been opened with the helper, so the helper
            // receives the full map.
            if (mOpenHelper != null) mOpenHelper.setComponents(databasesVersions);
        }
        // Returns true even when setup found no components or no database name; requests then find
        // no matching id and get the default answers.
        return true;
    }

    /**
     * Open a content provider
     * @param componentsInfos the databasesVersion to add to
     * @param dbInfo the declared info
     * @param provider the IDatabaseComponent
     */
    protected void openContentProvider(Map<IDatabaseComponent, ServiceParserConfig.TDatabaseComponentClass> componentsInfos, ServiceParserConfig.TDatabaseComponentClass dbInfo, IDatabaseComponent provider) {
        if (provider != null) {
            String id = provider.getProviderId();
            if (AppConfig.DEBUG)  Log.d("PHONEBACKUP", TAG + "onCreate, new providerId = " + id) ;
            // The component receives the helper before the helper has the component map. If two
            // components return the same id, the later put replaces the earlier one in
            // mComponents, while both remain in componentsInfos.
            provider.open(getContext(), mOpenHelper);
            componentsInfos.put(provider, dbInfo);
            mComponents.put(id, provider);
        }
        else {
            Log.e("PHONEBACKUP", TAG + "onCreate, impossible to create the component: " + dbInfo) ;
        }
    }


    private String getFirstPathSegment(Uri uri) {
        String ret = null;
        List<String> l = uri.getPathSegments();
        if (l != null && l.size() > 0) {
            ret = l.get(0);
        }
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "getFirstPathSegment, return " + ret);
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "delete, uri = " + uri + ", where = " + where);
        }
        // Same routing as the other operations: a null id or an unregistered id makes the method
        // return 0 with nothing deleted.
        String id = getFirstPathSegment(uri);
        if (id != null) {
            IDatabaseComponent provider = mComponents.get(id);
            if (provider != null) {
                return provider.delete(uri, where, whereArgs);
            }
            else {
                Log.e("PHONEBACKUP", TAG + "delete, unknown provider-id = " + id);
            }
        }
        else {
            Log.e("PHONEBACKUP", TAG + "delete, no provider-id");
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "getType, uri = " + uri);
        }
        String id = getFirstPathSegment(uri);
        if (id != null) {
            IDatabaseComponent provider = mComponents.get(id);
            if (provider != null) {
                // Returns null for a URI whose first segment names no registered component.
                return provider.getType(uri);
            }
            else {
                Log.e("PHONEBACKUP", TAG + "getType, unknown provider-id = " + id);
            }
        }
        else {
            Log.e("PHONEBACKUP", TAG + "getType, no provider-id");
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "insert, uri = " + uri);
        }
        String id = getFirstPathSegment(uri);
        if (id != null) {
            IDatabaseComponent provider = mComponents.get(id);
            if (provider != null) {
                // Only insert catches SQLException, turning a failed insert into a null result;
                // the other operations let it reach the caller.
                try {
                    return provider.insert(uri, values);
                }
                catch (SQLException e) {
                    Log.e("PHONEBACKUP", TAG + "insert failed due to exception, unknown provider-id = " + id);
                }
            }
            else {
                Log.e("PHONEBACKUP", TAG + "insert, unknown provider-id = " + id);
            }
        }
        else {
            Log.e("PHONEBACKUP", TAG + "insert, no provider-id");
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "query, uri = " + uri);
        }
        String id = getFirstPathSegment(uri);
        if (id != null) {
            IDatabaseComponent provider = mComponents.get(id);
            if (provider != null) {
                // The cursor comes straight from the component; null is returned only when no
                // component matches.
                return provider.query(uri, projection, selection, selectionArgs, sortOrder);
            }
            else {
                Log.e("PHONEBACKUP", TAG + "query, unknown provider-id = " + id);
            }
        }
        else {
            Log.e("PHONEBACKUP", TAG + "query, no provider-id");
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (AppConfig.VERBOSE) {
            Log.v("PHONEBACKUP", TAG + "update, uri = " + uri + ", where = " + selection);
        }
        String id = getFirstPathSegment(uri);
        if (id != null) {
            IDatabaseComponent provider = mComponents.get(id);
            if (provider != null) {
                return provider.update(uri, values, selection, selectionArgs);
            }
            else {
                Log.e("PHONEBACKUP", TAG + "update, unknown provider-id = " + id);
            }
        }
        else {
            Log.e("PHONEBACKUP", TAG + "update, no provider-id");
        }
        // Zero rows is also the answer when the URI names no registered component.
        return 0;
    }
}
