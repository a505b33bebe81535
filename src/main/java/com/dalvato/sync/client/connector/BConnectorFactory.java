/*
 * Declares the databases of the sync component's configuration and maps database ids to
 * connectors. The constructor hands each "database" section to the base class's declare().
 * newConnectorParameter turns an id into the parameter object that newConnector then needs.
 * newConnector matches both the id and the parameter's runtime type, so it only builds a connector
 * when the two agree. The file, get-file and browsing-cache ids get no parameter here and need one
 * built elsewhere before newConnector can serve them.
 */
package com.dalvato.sync.client.connector;

import android.content.Context;

import com.dalvato.service.ServiceParserConfig;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.BBrowsingCacheConnector;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.conversation.TConversationConnectorParameters;
import com.dalvato.sync.client.connector.conversationsmsbrowsing.sms.TSmsCacheConnectorParameters;
import com.dalvato.sync.client.connector.pim.BEventConnector;
import com.dalvato.sync.client.connector.pim.BPimConnector;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.connector.sms.BSmsConnector;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.IConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.media.connector.file.BFileConnector;
import com.dalvato.sync.client.media.connector.file.TFileParams;
import com.dalvato.sync.client.media.connector.getFile.BGetFileConnector;
import com.dalvato.sync.client.media.connector.getFile.TGetParameters;

import java.util.List;
import java.util.Map;

/**
 * The databases declared in the sync component's parameters (&lt;database id=".." name=".."
 * type=".."/&gt;) and their connectors.
 */
public class BConnectorFactory extends BConnectorFactoryBase {

    public BConnectorFactory(ServiceParserConfig.TServiceParameters a_Config) {
        // A configuration with no "database" section yields null here, and then nothing is
        // declared.
        List<ServiceParserConfig.TServiceParameters> databases = a_Config._sections.get("database");
        if (databases != null) {
            for (ServiceParserConfig.TServiceParameters database : databases) {
                declare(database);
            }
        }
    }

    /**
     * Builds the connector parameter of a database.
     * @param a_Flag for contacts (2) and events (2048): delete the device's items once exported;
     *        for the other databases: their first sync
     * @return the parameter, or null when no connector of the device takes one
     */
    public static Object newConnectorParameter(int a_DbId, Context a_Context, Object a_Param, boolean a_Flag,
            Map<String, String> a_XmlParameters) {
        // Example: id 2048 with a_Flag true gives a TPimConnectorParameters with DeleteOnExport
        // true. Id 64 gives the Context itself, and any other id, such as 4, gives null.
        switch (a_DbId) {
            case 2:
            case 2048:
                TPimConnectorParameters param = new TPimConnectorParameters(a_Context, a_Param, a_XmlParameters);
                param.DeleteOnExport = a_Flag;
                return param;
            case 64:
                // The SMS connector takes the context
                return a_Context;
            default:
                return null;
        }
    }

    public IConnector newConnector(int a_DbId, Object a_ConnectorParam) throws SyncException {
        // The checks run in order and each needs both a matching id and a matching parameter type.
        // For example, id 2 with a Context matches no branch and ends with null.
        if (a_DbId == 2 && a_ConnectorParam instanceof TPimConnectorParameters) {
            return new BPimConnector(a_DbId, (TPimConnectorParameters) a_ConnectorParam);
        }
        if ((a_DbId == 4 || a_DbId == 4096 || a_DbId == 8192) && a_ConnectorParam instanceof TFileParams) {
            return new BFileConnector(a_DbId, (TFileParams) a_ConnectorParam);
        }
        if ((a_DbId == 16 || a_DbId == 16384 || a_DbId == 32768) && a_ConnectorParam instanceof TGetParameters) {
            return new BGetFileConnector((TGetParameters) a_ConnectorParam);
        }
        if (a_DbId == 2048 && a_ConnectorParam instanceof TPimConnectorParameters) {
            return new BEventConnector((TPimConnectorParameters) a_ConnectorParam);
        }
        if (a_DbId == 64 && a_ConnectorParam instanceof Context) {
            // The SMS connector also gets the XML parameters the base class holds for this id.
            return new BSmsConnector((Context) a_ConnectorParam, getXmlParameters(a_DbId));
        }
        // This check and the next ignore the id and go by the parameter type alone. The "type"
        // entry of the id's XML parameters becomes the connector type, and a null entry makes the
        // connector use its own default.
        if (a_ConnectorParam instanceof TConversationConnectorParameters) {
            return new BBrowsingCacheConnector((TConversationConnectorParameters) a_ConnectorParam, getXmlParameters(a_DbId).get("type"));
        }
        if (a_ConnectorParam instanceof TSmsCacheConnectorParameters) {
            return new BBrowsingCacheConnector((TSmsCacheConnectorParameters) a_ConnectorParam, getXmlParameters(a_DbId).get("type"));
        }
        // Reached when no id and parameter pairing matched.
        return null;
    }
}
