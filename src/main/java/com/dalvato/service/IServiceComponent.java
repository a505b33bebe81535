package com.dalvato.service;

import java.util.Map;

/**
 * A component of the background service, declared in servicefactory.xml.
 */
public interface IServiceComponent extends IDatabaseProviderComponent {

    /**
     * Called once when the service creates the component.
     * @param a_Manager the hosting service
     * @param a_Parameters the component's parameters (never null)
     * @param a_ShareObjects the share objects of the components created before this one, by name
     */
    void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects);

    /**
     * @param a_Params a Bundle or null
     */
    void onStart(Object a_Params);

    void onUpgrade(int a_OldVersion, int a_NewVersion);

    void onDestroy();

    /**
     * @return false while the service must still call onStart
     */
    boolean isStarted();

    /**
     * @return the object shared with the other components, or null
     */
    ShareObject getShareObject();

    /**
     * @param a_Intent the Intent given to the service's onBind
     * @return an IBinder or null
     */
    Object onBind(Object a_Intent);

    int getServiceVersion();
}
