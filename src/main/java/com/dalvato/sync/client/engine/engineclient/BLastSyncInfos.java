package com.dalvato.sync.client.engine.engineclient;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of the last session: its type, its error and one TDataBaseParameters per database.
 */
public class BLastSyncInfos {

    private int mLastSyncError;
    private int mLastSyncType;
    private final List<TDataBaseParameters> mDatabases = new ArrayList<TDataBaseParameters>();

    /** @return 0, or the error of a database (404, 500, 8225...) */
    public int getLastSyncError() {
        return mLastSyncError;
    }

    public void setLastSyncError(int a_Error) {
        mLastSyncError = a_Error;
    }

    /** @return 0 backup, 1 restore or browsing, 2 sync */
    public int getLastSyncType() {
        return mLastSyncType;
    }

    public void setLastSyncType(int a_Type) {
        mLastSyncType = a_Type;
    }

    public int getNbDatabases() {
        return mDatabases.size();
    }

    public TDataBaseParameters getDatabase(int a_Index) {
        return mDatabases.get(a_Index);
    }

    /** @return the databases of the last session, as an ArrayList */
    public ArrayList<TDataBaseParameters> getDatabases() {
        return new ArrayList<TDataBaseParameters>(mDatabases);
    }

    /**
     * @return the mode the database was synced with (the server may have asked for another one)
     * @throws SyncException when the database was not in the last session
     */
    public int getSyncMode(int a_DbId) throws SyncException {
        for (TDataBaseParameters db : mDatabases) {
            if (db.DbId == a_DbId) {
                return db.nSyncTask;
            }
        }
        throw new SyncException(8194, "Database " + a_DbId + " not in the last session");
    }

    /** @return the error of a database in the last session (0 when it went well), -1 when it was not in it */
    public int getLastError(int a_DbId) {
        for (TDataBaseParameters db : mDatabases) {
            if (db.DbId == a_DbId) {
                return db.LastError;
            }
        }
        return -1;
    }

    /** Starts a new result, keeping the type. */
    void reset() {
        mLastSyncError = 0;
        mDatabases.clear();
    }

    void add(TDataBaseParameters a_Database) {
        mDatabases.add(a_Database);
    }
}
