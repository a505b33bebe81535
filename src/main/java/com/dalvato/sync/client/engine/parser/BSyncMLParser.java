package com.dalvato.sync.client.engine.parser;

import android.util.Base64;

import com.dalvato.sync.client.engine.engineclient.SyncException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a SyncML 1.2 message in XML and gives its header values and body commands.
 */
public class BSyncMLParser {

    private final Element mHeader;
    private final Element mBody;

    /**
     * @throws SyncException 16 when the message is not SyncML
     */
    public BSyncMLParser(byte[] a_Message) throws SyncException {
        Element header = null;
        Element body = null;
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(a_Message));
            Element root = document.getDocumentElement();
            header = child(root, "SyncHdr");
            body = child(root, "SyncBody");
        } catch (Exception e) {
            throw new SyncException(16, "Bad message: " + e);
        }
        if (header == null || body == null) {
            throw new SyncException(16, "Bad message: no SyncHdr or SyncBody");
        }
        mHeader = header;
        mBody = body;
    }

    /** @return a value of the header, e.g. "MsgID" or "Source/LocURI" */
    public String getHeader(String a_Path) {
        return text(mHeader, a_Path);
    }

    /** @return the commands of the body, in order */
    public List<Element> getCommands() {
        return children(mBody, null);
    }

    /** @return true when the message ends its package */
    public boolean isFinal() {
        return child(mBody, "Final") != null;
    }

    /** @return the first child of the element with that name, or null */
    public static Element child(Element a_Element, String a_Name) {
        for (Node node = a_Element == null ? null : a_Element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && a_Name.equals(localName(node))) {
                return (Element) node;
            }
        }
        return null;
    }

    /** @return the element children, all of them when a_Name is null */
    public static List<Element> children(Element a_Element, String a_Name) {
        List<Element> list = new ArrayList<Element>();
        for (Node node = a_Element == null ? null : a_Element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (a_Name == null || a_Name.equals(localName(node)))) {
                list.add((Element) node);
            }
        }
        return list;
    }

    /** @return the text at a path of child names separated by '/', or null */
    public static String text(Element a_Element, String a_Path) {
        Element element = a_Element;
        for (String name : a_Path.split("/")) {
            element = child(element, name);
        }
        return element == null ? null : element.getTextContent().trim();
    }

    /** @return a Meta value of a command's item (e.g. "Type", "Format"): the item's own, else the command's */
    public static String meta(Element a_Command, String a_Name) {
        String value = text(a_Command, "Item/Meta/" + a_Name);
        return value != null ? value : text(a_Command, "Meta/" + a_Name);
    }

    /** @return the data of a command's item, decoded when its format is b64; null when it has none */
    public static byte[] data(Element a_Command) {
        String data = text(a_Command, "Item/Data");
        if (data == null) {
            return null;
        }
        return "b64".equals(meta(a_Command, "Format")) ? Base64.decode(data, Base64.DEFAULT) : data.getBytes(Charset.forName("UTF-8"));
    }

    /** @return the name of a command */
    public static String name(Element a_Element) {
        return localName(a_Element);
    }

    private static String localName(Node a_Node) {
        String name = a_Node.getNodeName();
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }
}
