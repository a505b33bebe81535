package com.dalvato.service;

/**
 * The host of the service components. Components only ask it for the Android context.
 */
public interface IServiceManager {

    /**
     * @return the context of the hosting service (cast it to android.content.Context)
     */
    Object getContext();
}
