package com.dalvato.sync.client.engine.engineclient;

/**
 * A connector whose database the server addresses with parameters, and whose items keep the
 * server's ids (e.g. a listing of the server's files).
 */
public interface IServerIdConnector extends IConnector {

    /** @return the parameters appended to the database's target URI ("?name=value&amp;..."), or null */
    String getTargetParameters();

    /** Tells the server's id of the item that the next addItem or replaceItem stores. */
    void setServerId(String a_Guid);
}
