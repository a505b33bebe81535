package com.dalvato.sync.client.engine.engineclient;

/**
 * The result of one database in a sync session.
 */
public class TDataBaseParameters {

    /** Row of ResultsValues: the changes the server accepted */
    public static final int SERVER = 0;
    /** Row of ResultsValues: the changes sent to the server */
    public static final int SERVER_TOTAL = 1;
    /** Row of ResultsValues: the changes the device applied */
    public static final int CLIENT = 2;
    /** Row of ResultsValues: the changes received from the server */
    public static final int CLIENT_TOTAL = 3;
    /** Column of ResultsValues: items added */
    public static final int ADDED = 0;
    /** Column of ResultsValues: items deleted */
    public static final int DELETED = 1;
    /** Column of ResultsValues: items modified */
    public static final int MODIFIED = 2;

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
