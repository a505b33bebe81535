package com.dalvato.sync.client.engine.engineclient;

/**
 * Listener of the transport: it is told when the server has answered.
 */
public interface ISyncEvent {

    /**
     * @param a_State the session state (2: authenticating, the server answered)
     * @param a_DbId the database concerned, 0 for the session
     * @param a_Param a text of the state, or null
     */
    void event(int a_State, int a_DbId, String a_Param);
}
