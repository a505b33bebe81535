package com.dalvato.sync.client.engine.engineclient;

import java.util.Map;

/**
 * The databases the engine knows: their ids, server names, declarations and connectors.
 */
public interface IConnectorFactory {

    /** @return the declaration of the database (id, name, type...), never null */
    Map<String, String> getXmlParameters(int a_DbId);

    int[] getDeclaredDbIds();

    /** @return the database's name on the server */
    String getDatabaseName(int a_DbId);

    /** @return the id of a database's server name, -1 when unknown */
    int getDatabaseId(String a_Name);

    /**
     * @param a_ConnectorParam the parameter built for the database
     * @return the database's connector, or null when the device has none for it
     */
    IConnector newConnector(int a_DbId, Object a_ConnectorParam) throws SyncException;
}
