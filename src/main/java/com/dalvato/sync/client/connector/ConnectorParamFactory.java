package com.dalvato.sync.client.connector;

import android.content.Context;

/**
 * Settings the connectors keep between sessions.
 */
public class ConnectorParamFactory {

    private static ConnectorParamFactory sInstance;

    public static synchronized ConnectorParamFactory getInstance(Context a_Context) {
        if (sInstance == null) {
            sInstance = new ConnectorParamFactory();
        }
        return sInstance;
    }

    /** Makes the next session send the device information again: this engine sends none, so nothing is kept. */
    public void forceDevInfExchange(Context a_Context) {
    }
}
