package com.dalvato.sync.client.engine.engineclient;

/**
 * The result of one database in a sync session.
 */
public class TDataBaseParameters {

    /** Rows of ResultsValues */
    public static final int SERVER = 0, SERVER_TOTAL = 1, CLIENT = 2, CLIENT_TOTAL = 3;
    /** Columns of ResultsValues */
    public static final int ADDED = 0, DELETED = 1, MODIFIED = 2;

    /** The database id */
    public int DbId;
    /** 0, or the error of this database (8225 partial, 8212 client full, 8224 server full, ...) */
    public int LastError;
    /** The sync mode used (200 to 210) */
    public int nSyncTask;
    /** Changes applied, by row (server, server total, client, client total) and column (added, deleted, modified) */
    public int[][] ResultsValues = new int[4][3];

    public TDataBaseParameters() {
    }

    public TDataBaseParameters(int a_DbId, int a_SyncMode) {
        DbId = a_DbId;
        nSyncTask = a_SyncMode;
    }
}
