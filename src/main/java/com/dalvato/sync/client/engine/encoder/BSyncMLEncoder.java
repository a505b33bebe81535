package com.dalvato.sync.client.engine.encoder;

import java.io.UnsupportedEncodingException;

/**
 * Writes one SyncML 1.2 message in XML: the header, then the commands of its body. Each command
 * takes the next CmdID; {@link #size()} tells how large the message already is.
 */
public class BSyncMLEncoder {

    private static final String METINF = " xmlns=\"syncml:metinf\"";

    private final StringBuilder mXml = new StringBuilder(2048);
    private int mCmdId;

    /**
     * Starts a message.
     * @param a_SourceName the user's name, or null
     * @param a_Cred the credentials (type, data) or null
     * @param a_MaxMsgSize the largest answer this side accepts
     */
    public BSyncMLEncoder(String a_SessionId, int a_MsgId, String a_Target, String a_Source, String a_SourceName, String[] a_Cred,
            int a_MaxMsgSize) {
        mXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr>")
                .append("<VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto>");
        element("SessionID", a_SessionId);
        element("MsgID", Integer.toString(a_MsgId));
        locUri("Target", a_Target);
        mXml.append("<Source>");
        element("LocURI", a_Source);
        if (a_SourceName != null) {
            element("LocName", a_SourceName);
        }
        mXml.append("</Source>");
        if (a_Cred != null) {
            mXml.append("<Cred><Meta><Format").append(METINF).append(">b64</Format><Type").append(METINF).append('>')
                    .append(a_Cred[0]).append("</Type></Meta>");
            element("Data", a_Cred[1]);
            mXml.append("</Cred>");
        }
        mXml.append("<Meta><MaxMsgSize").append(METINF).append('>').append(a_MaxMsgSize).append("</MaxMsgSize></Meta>");
        mXml.append("</SyncHdr><SyncBody>");
    }

    /**
     * An Alert of a database, with its anchors when given.
     * @return its CmdID
     */
    public int alert(int a_Code, String a_Target, String a_Source, String a_Last, String a_Next) {
        int cmdId = startCommand("Alert");
        element("Data", Integer.toString(a_Code));
        mXml.append("<Item>");
        locUri("Target", a_Target);
        locUri("Source", a_Source);
        if (a_Next != null) {
            mXml.append("<Meta><Anchor").append(METINF).append('>');
            if (a_Last != null) {
                element("Last", a_Last);
            }
            element("Next", a_Next);
            mXml.append("</Anchor></Meta>");
        }
        mXml.append("</Item></Alert>");
        return cmdId;
    }

    /**
     * A Status answering a command of the other side.
     */
    public void status(String a_MsgRef, String a_CmdRef, String a_Cmd, String a_TargetRef, String a_SourceRef, int a_Code) {
        startCommand("Status");
        element("MsgRef", a_MsgRef);
        element("CmdRef", a_CmdRef);
        element("Cmd", a_Cmd);
        if (a_TargetRef != null) {
            element("TargetRef", a_TargetRef);
        }
        if (a_SourceRef != null) {
            element("SourceRef", a_SourceRef);
        }
        element("Data", Integer.toString(a_Code));
        mXml.append("</Status>");
    }

    /** Opens the Sync of a database. */
    public void startSync(String a_Target, String a_Source, int a_NumberOfChanges) {
        startCommand("Sync");
        locUri("Target", a_Target);
        locUri("Source", a_Source);
        if (a_NumberOfChanges >= 0) {
            element("NumberOfChanges", Integer.toString(a_NumberOfChanges));
        }
    }

    public void endSync() {
        mXml.append("</Sync>");
    }

    /**
     * An Add, Replace or Delete of one item.
     * @return its CmdID
     */
    public int item(String a_Cmd, String a_Type, String a_Target, String a_Source, String a_Data) {
        return item(a_Cmd, a_Type, null, a_Target, a_Source, null, a_Data);
    }

    /**
     * An Add, Replace or Delete of one item.
     * @param a_Format "b64" when the data is in base64, or null
     * @param a_SourceName the item's name (e.g. a file name), or null
     * @return its CmdID
     */
    public int item(String a_Cmd, String a_Type, String a_Format, String a_Target, String a_Source, String a_SourceName,
            String a_Data) {
        int cmdId = startCommand(a_Cmd);
        if (a_Type != null) {
            mXml.append("<Meta><Type").append(METINF).append('>').append(a_Type).append("</Type>");
            if (a_Format != null) {
                mXml.append("<Format").append(METINF).append('>').append(a_Format).append("</Format>");
            }
            mXml.append("</Meta>");
        }
        mXml.append("<Item>");
        if (a_Target != null) {
            locUri("Target", a_Target);
        }
        if (a_Source != null) {
            mXml.append("<Source>");
            element("LocURI", a_Source);
            if (a_SourceName != null) {
                element("LocName", a_SourceName);
            }
            mXml.append("</Source>");
        }
        if (a_Data != null) {
            mXml.append("<Data><![CDATA[").append(a_Data.replace("]]>", "]]]]><![CDATA[>")).append("]]></Data>");
        }
        mXml.append("</Item></").append(a_Cmd).append('>');
        return cmdId;
    }

    /**
     * The Map of a database.
     * @param a_Items pairs (target, source): the other side's id, then this side's
     */
    public void map(String a_Target, String a_Source, String[][] a_Items) {
        startCommand("Map");
        locUri("Target", a_Target);
        locUri("Source", a_Source);
        for (String[] item : a_Items) {
            mXml.append("<MapItem>");
            locUri("Target", item[0]);
            locUri("Source", item[1]);
            mXml.append("</MapItem>");
        }
        mXml.append("</Map>");
    }

    public void setFinal() {
        mXml.append("<Final/>");
    }

    /** @return the size the message has now (bytes, roughly) */
    public int size() {
        return mXml.length();
    }

    /** Ends the message. */
    public byte[] getBytes() {
        mXml.append("</SyncBody></SyncML>");
        try {
            return mXml.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private int startCommand(String a_Name) {
        mXml.append('<').append(a_Name).append('>');
        element("CmdID", Integer.toString(++mCmdId));
        return mCmdId;
    }

    private void locUri(String a_Name, String a_Uri) {
        mXml.append('<').append(a_Name).append('>');
        element("LocURI", a_Uri);
        mXml.append("</").append(a_Name).append('>');
    }

    private void element(String a_Name, String a_Text) {
        mXml.append('<').append(a_Name).append('>').append(escape(a_Text)).append("</").append(a_Name).append('>');
    }

    private static String escape(String a_Text) {
        if (a_Text == null) {
            return "";
        }
        return a_Text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
