/*
 * Exposes a contact list as vCard items encoded in UTF-8. The constructor creates the
 * additional-PIM and account lists from the parameters and initialises both with the context. It
 * then opens the PIMList through ContactFactory and builds the encoder from the standard contact
 * fields plus those the additional PIMs add. Added and replaced items are decoded into a PIMItem
 * and stored through commit(). Each IOException from the list becomes a SyncException with code
 * 500.
 */
package com.dalvato.sync.client.connector.pim;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.encoder.pim.BVCardEncoder;
import com.dalvato.sync.client.engine.engineclient.IConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ContactFactory;
import com.dalvato.sync.client.pim.ListIAccountPIM;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The connector of a PIM database: the device's contacts, as vCards.
 */
public class BPimConnector implements IConnector {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final PIMList mList;
    private final BVCardEncoder mEncoder;
    private final String mType;
    private final boolean mDeleteOnExport;

    public BPimConnector(int a_DbId, TPimConnectorParameters a_Param) throws SyncException {
        ListIAdditionalPIM additional = a_Param.newListIAdditionalPIM();
        // Both lists are initialised before getContactList and getFields use them.
        additional.init(a_Param.Context);
        ListIAccountPIM accounts = a_Param.newListIAccountPIM();
        accounts.init(a_Param.Context);
        try {
            mList = ContactFactory.getContactList(a_DbId, a_Param.Context, a_Param.XmlParameters, additional, accounts);
        } catch (IOException e) {
            throw new SyncException(500, e.toString());
        }
        // The field order, standard first and then additional, is the order in which encode writes
        // the vCard lines.
        BFields fields = BFields.newContactFields();
        additional.getFields(fields);
        mEncoder = new BVCardEncoder(fields);
        String type = a_Param.XmlParameters != null ? a_Param.XmlParameters.get("type") : null;
        mType = type != null ? type : "text/x-vcard";
        mDeleteOnExport = a_Param.DeleteOnExport;
    }

    public String getType() {
        return mType;
    }

    public String[] getItemIds() throws SyncException {
        List<String> ids = new ArrayList<String>();
        try {
            // The list's enumeration yields the item ids as Strings.
            for (Enumeration items = mList.items(); items.hasMoreElements();) {
                ids.add((String) items.nextElement());
            }
        } catch (IOException e) {
            throw new SyncException(500, e.toString());
        }
        return ids.toArray(new String[ids.size()]);
    }

    public byte[] getItem(String a_Id) throws SyncException {
        try {
            PIMItem item = mList.getItem(a_Id);
            // Null when the list holds no item with that id.
            return item != null ? mEncoder.encode(item).getBytes(UTF8) : null;
        } catch (IOException e) {
            throw new SyncException(500, e.toString());
        }
    }

    public String getItemName(byte[] a_Item) {
        // The vCard is decoded into a new PIMItem that is not added to the list; the name is its
        // first FN value, or null when it has none.
        PIMItem item = new PIMItem();
        mEncoder.decode(new String(a_Item, UTF8), item);
        return item.countValues(PIMItem.FORMATTED_NAME) > 0 ? item.getString(PIMItem.FORMATTED_NAME, 0) : null;
    }

    public String addItem(byte[] a_Item) throws SyncException {
        // The id is read only after the decoded item has been committed to the list.
        PIMItem item = mList.createItem();
        mEncoder.decode(new String(a_Item, UTF8), item);
        commit(item);
        return item.getId();
    }

    public boolean replaceItem(String a_Id, byte[] a_Item) throws SyncException {
        try {
            // Replacing an id the list no longer holds returns false instead of creating the item.
            if (mList.getItem(a_Id) == null) {
                return false;
            }
        } catch (IOException e) {
            throw new SyncException(500, e.toString());
        }
        // A new item is given the existing id and is filled only from the incoming vCard before
        // commit.
        PIMItem item = mList.createItem();
        item.setId(a_Id);
        mEncoder.decode(new String(a_Item, UTF8), item);
        commit(item);
        return true;
    }

    public boolean deleteItem(String a_Id) throws SyncException {
        try {
            return mList.removeItem(a_Id);
        } catch (IOException e) {
            throw new SyncException(500, e.toString());
        }
    }

    public boolean deleteOnExport() {
        return mDeleteOnExport;
    }

    public void close() {
        mList.close();
    }

    /**
     * Shared by add and replace, so both report a failed store the same way.
     */
    private void commit(PIMItem a_Item) throws SyncException {
        try {
            mList.commit(a_Item);
        } catch (IOException e) {
            throw new SyncException(500, e.toString());
        }
    }
}
