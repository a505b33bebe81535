package com.dalvato.sync.client.engine.engineclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the connector factories: the declared databases with their server names, falling back
 * on the default names.
 */
public abstract class BConnectorFactoryBase implements IConnectorFactory {

    private final List<Integer> mDbIds = new ArrayList<Integer>();
    private final Map<Integer, Map<String, String>> mDeclarations = new HashMap<Integer, Map<String, String>>();

    /**
     * @return the default server name of a database
     */
    public static String getVoxDefaultDataBaseName(int a_DbId) {
        switch (a_DbId) {
            case 2:
                return "contacts";
            case 64:
                return "sms";
            case 2048:
                return "events";
            default:
                return Integer.toString(a_DbId);
        }
    }

    /** Declares a database (its "id" and "name" entries, and the others the connector reads). */
    protected void declare(Map<String, String> a_Declaration) {
        int dbId = Integer.parseInt(a_Declaration.get("id"));
        if (!mDbIds.contains(dbId)) {
            mDbIds.add(dbId);
        }
        mDeclarations.put(dbId, a_Declaration);
    }

    public Map<String, String> getXmlParameters(int a_DbId) {
        Map<String, String> declaration = mDeclarations.get(a_DbId);
        return declaration != null ? declaration : new HashMap<String, String>();
    }

    public int[] getDeclaredDbIds() {
        int[] dbIds = new int[mDbIds.size()];
        for (int i = 0; i < dbIds.length; i++) {
            dbIds[i] = mDbIds.get(i);
        }
        return dbIds;
    }

    public String getDatabaseName(int a_DbId) {
        String name = getXmlParameters(a_DbId).get("name");
        return name != null ? name : getVoxDefaultDataBaseName(a_DbId);
    }

    /** @return the database a name gives, also in the server's URI form (./contacts?param=value), or -1 */
    public int getDatabaseId(String a_Name) {
        String name = a_Name.startsWith("./") ? a_Name.substring(2) : a_Name;
        if (name.indexOf('?') >= 0) {
            name = name.substring(0, name.indexOf('?'));
        }
        for (Integer dbId : mDbIds) {
            if (getDatabaseName(dbId).equalsIgnoreCase(name)) {
                return dbId;
            }
        }
        return -1;
    }
}
