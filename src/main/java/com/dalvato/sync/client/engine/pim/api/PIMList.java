package com.dalvato.sync.client.engine.pim.api;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A store of PIM items (JSR-75 style) that the engine reads and writes.
 */
public interface PIMList {

    /** @return the ids (String) of the items of the list */
    Enumeration items() throws IOException;

    /** @return the item with that id, or null */
    PIMItem getItem(String a_Id) throws IOException;

    /** @return a new empty item, stored by commit() */
    PIMItem createItem();

    /** Stores an item: a new one gets its id, an existing one is replaced. */
    void commit(PIMItem a_Item) throws IOException;

    /** Removes the item with that id. @return false when there is none */
    boolean removeItem(String a_Id) throws IOException;

    void close();
}
