package com.dalvato.sync.client.ab_provider;

import android.os.Bundle;

/**
 * What the platform's sync adapter calls to run and stop the contacts sync.
 */
public interface IABSyncLauncher {

    /**
     * @param a_Account the account the platform syncs
     * @param a_Extras the request's extras ("syncmode", "force", "upload")
     */
    void startSync(String a_Account, Bundle a_Extras);

    int stopSync();
}
