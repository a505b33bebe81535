package com.dalvato.sync.client.engine.engineclient;

/**
 * The device side of one database in a session: its items, read and written as the bytes that
 * travel (e.g. vCards).
 */
public interface IConnector {

    /** @return the MIME type of the items */
    String getType();

    /** @return the ids of the items in the connector's scope */
    String[] getItemIds() throws SyncException;

    /** @return the item's content, or null when it is gone */
    byte[] getItem(String a_Id) throws SyncException;

    /** @return a name of the item to show, or null */
    String getItemName(byte[] a_Item);

    /** Stores a new item. @return its id */
    String addItem(byte[] a_Item) throws SyncException;

    /** Replaces an item. @return false when there is none with that id */
    boolean replaceItem(String a_Id, byte[] a_Item) throws SyncException;

    /** Removes an item. @return false when there is none with that id */
    boolean deleteItem(String a_Id) throws SyncException;

    /** @return true when items sent by an export session are removed from the device afterwards */
    boolean deleteOnExport();

    void close();
}
