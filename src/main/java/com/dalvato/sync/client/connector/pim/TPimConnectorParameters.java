package com.dalvato.sync.client.connector.pim;

import android.content.Context;

import com.dalvato.service.sync.account.SyncAccountPIM;
import com.dalvato.sync.client.pim.IListAdditionalPIMFactory;
import com.dalvato.sync.client.pim.ListIAccountPIM;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.util.Map;

/**
 * The parameter of a PIM connector: its context, its declaration, the plug-ins that add fields and
 * the accounts that restrict its items.
 */
public class TPimConnectorParameters implements IListAdditionalPIMFactory {

    public Context Context;
    public Object Param;
    public Map<String, String> XmlParameters;
    /** Delete the device's items once exported */
    public boolean DeleteOnExport;

    public TPimConnectorParameters(Context a_Context, Object a_Param, Map<String, String> a_XmlParameters) {
        Context = a_Context;
        Param = a_Param;
        XmlParameters = a_XmlParameters;
    }

    /** @return no additional PIM: none is declared */
    public ListIAdditionalPIM newListIAdditionalPIM() {
        return new ListIAdditionalPIM();
    }

    /** @return the accounts the user keeps in the sync */
    public ListIAccountPIM newListIAccountPIM() {
        ListIAccountPIM accounts = new ListIAccountPIM();
        accounts.add(new SyncAccountPIM());
        return accounts;
    }
}
