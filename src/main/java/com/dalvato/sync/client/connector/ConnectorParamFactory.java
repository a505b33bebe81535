package com.dalvato.sync.client.connector;

import android.content.Context;

import com.dalvato.tools.PreferencesManager;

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

    /** Makes the next session send the device information again. */
    public void forceDevInfExchange(Context a_Context) {
        PreferencesManager.setBoolean(a_Context, "syncinfos", "devinfsent", false);
    }
}
