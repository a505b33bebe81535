package com.dalvato.sync.client.engine.pim.api;

import java.util.Map;

/**
 * Restricts a PIM list to some accounts of the device.
 */
public interface IAccountPIM {

    void init(Object a_Context);

    void configure(Map a_Config);

    /** @return a selection over the raw contacts' accounts, or null for no restriction */
    String getQuerySelection(Object a_Context);
}
