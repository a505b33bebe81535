package com.dalvato.sync.client.engine.engineclient;

/**
 * A connector whose items are files, each with a name and a MIME type. The engine reads a file
 * only when it sends it, in base64; it sends every file the connector lists and deletes none on
 * the server; a refresh from the server adds files and leaves the device's other files; it tells
 * the connector the name and type of each file it receives.
 */
public interface IFileConnector extends IServerIdConnector {

    /** @return the size of an item in bytes, found without reading it; -1 when it is gone */
    long getItemSize(String a_Id);

    /** @return the file name and the MIME type of an item */
    String[] getItemFile(String a_Id);

    /** Tells the file name and the MIME type of the item that the next addItem or replaceItem stores. */
    void setItemFile(String a_Name, String a_Type);
}
