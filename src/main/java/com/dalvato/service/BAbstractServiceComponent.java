/*
 * Gives components default behaviour so subclasses override only what they need: onCreate keeps
 * the manager, the parameters and the share map for later use, onStart and onDestroy set and clear
 * the flag that isStarted reports, and the other hooks return null or do nothing. A subclass
 * overriding onStart or onDestroy without calling super leaves isStarted unchanged.
 */
package com.dalvato.service;

import java.util.List;
import java.util.Map;

/**
 * Base of the service components: keeps the manager, the parameters and the share objects.
 */
public abstract class BAbstractServiceComponent implements IServiceComponent {

    /**
     * Every component reports this value unless it overrides getServiceVersion.
     */
    protected static final int SERVICE_VERSION = 5000;

    protected IServiceManager mServiceManager;
    protected ServiceParserConfig.TServiceParameters mParameters;
    protected Map mShareObjects;
    private boolean mComponentStarted;

    public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects) {
        mServiceManager = a_Manager;
        mParameters = a_Parameters;
        mShareObjects = a_ShareObjects;
    }

    public void onStart(Object a_Params) {
        mComponentStarted = true;
    }

    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    public void onDestroy() {
        mComponentStarted = false;
    }

    public boolean isStarted() {
        return mComponentStarted;
    }

    public ShareObject getShareObject() {
        return null;
    }

    public Object onBind(Object a_Intent) {
        return null;
    }

    public int getServiceVersion() {
        return SERVICE_VERSION;
    }

    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }
}
