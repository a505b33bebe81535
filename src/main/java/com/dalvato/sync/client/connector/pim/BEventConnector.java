/*
 * Reads and writes the rows of the events table at TEvent.CONTENT_URI as BTextItem records of nine
 * fields, for the sync engine's IConnector calls. getItemIds lists the row ids, and getItem copies
 * each column of COLUMNS into the field at the same position in FIELDS. addItem and replaceItem
 * both build their row through values(), which adds the contact found for the record's MSISDN and
 * the id of a matching SMS to the record's own fields. The item type and the delete-on-export flag
 * come from the TPimConnectorParameters given to the constructor.
 */
package com.dalvato.sync.client.connector.pim;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.event.TEvent;
import com.dalvato.sync.client.connector.BTextItem;
import com.dalvato.sync.client.engine.engineclient.IConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.SmsTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The connector of the events database (2048): the records of the SMS journal (TEvent rows), one
 * text item each. A stored record finds again its contact and its SMS on this phone.
 */
public class BEventConnector implements IConnector {

    /** The columns an item carries, and its field names */
    private static final String[] COLUMNS = {"type", "status", "read", "priority", "msisdn", "data", "begin", "modified", "created"};
    /**
     * FIELDS matches COLUMNS index by index: getItem puts cursor column i into FIELDS[i], and
     * values() writes FIELDS[i] into COLUMNS[i], so both arrays must keep the same length and
     * order.
     */
    private static final String[] FIELDS = {"TYPE", "STATUS", "READ", "PRIORITY", "MSISDN", "DATA", "BEGIN", "MODIFIED", "CREATED"};

    private final Context mContext;
    private final ContentResolver mResolver;
    private final String mType;
    private final boolean mDeleteOnExport;

    public BEventConnector(TPimConnectorParameters a_Param) {
        mContext = a_Param.Context;
        mResolver = a_Param.Context.getContentResolver();
        // The type falls back to "text/x-event" when there is no XML parameter map or it has no
        // "type" entry.
        String type = a_Param.XmlParameters != null ? a_Param.XmlParameters.get("type") : null;
        mType = type != null ? type : "text/x-event";
        mDeleteOnExport = a_Param.DeleteOnExport;
    }

    public String getType() {
        return mType;
    }

    public String[] getItemIds() throws SyncException {
        // A null cursor means the provider gave no table, which the engine receives as a
        // SyncException with code 500.
        Cursor cursor = mResolver.query(TEvent.CONTENT_URI, new String[] {"_id"}, null, null, "_id");
        if (cursor == null) {
            throw new SyncException(500, "No events table");
        }
        List<String> ids = new ArrayList<String>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids.toArray(new String[ids.size()]);
    }

    public byte[] getItem(String a_Id) {
        // COLUMNS is the projection, so cursor index i lines up with FIELDS[i]; null is returned
        // when there is no cursor or no row has that id.
        Cursor cursor = mResolver.query(TEvent.CONTENT_URI, COLUMNS, "_id=?", new String[] {a_Id}, null);
        if (cursor == null) {
            return null;
        }
        byte[] item = null;
        if (cursor.moveToFirst()) {
            BTextItem text = new BTextItem();
            for (int i = 0; i < FIELDS.length; i++) {
                text.put(FIELDS[i], cursor.getString(i));
            }
            item = text.getBytes();
        }
        cursor.close();
        return item;
    }

    /**
     * A record is named by its MSISDN field.
     */
    public String getItemName(byte[] a_Item) {
        return new BTextItem(a_Item).get("MSISDN");
    }

    public String addItem(byte[] a_Item) throws SyncException {
        // The id of the new row is the last segment of the returned URI, so a URI ending in "/42"
        // gives the id "42".
        Uri uri = mResolver.insert(TEvent.CONTENT_URI, values(a_Item));
        if (uri == null) {
            throw new SyncException(500, "Event not stored");
        }
        return uri.getLastPathSegment();
    }

    public boolean replaceItem(String a_Id, byte[] a_Item) {
        // True only when at least one row with that id was updated.
        return mResolver.update(TEvent.CONTENT_URI, values(a_Item), "_id=?", new String[] {a_Id}) > 0;
    }

    public boolean deleteItem(String a_Id) {
        return mResolver.delete(TEvent.CONTENT_URI, "_id=?", new String[] {a_Id}) > 0;
    }

    public boolean deleteOnExport() {
        return mDeleteOnExport;
    }

    public void close() {
    }

    /** @return the row of a record: its fields, the contact of its number and the id of its SMS here (ex_id, 0 when none) */
    private ContentValues values(byte[] a_Item) {
        BTextItem item = new BTextItem(a_Item);
        ContentValues values = new ContentValues();
        for (int i = 0; i < FIELDS.length; i++) {
            values.put(COLUMNS[i], item.get(FIELDS[i]));
        }
        String msisdn = item.get("MSISDN");
        // The contact found for the record's number supplies the contact id, raw contact id and
        // lookup key, and also the merge id built by TEvent.createMergeId.
        ContactHandle contact = ContactAccessFactory.create(mContext).getContactHandleWithPhoneNumber(msisdn);
        values.put("contact_id", contact.ContactId);
        values.put("raw_contact_id", contact.RawContactId);
        values.put("lookup_key", contact.LookupKey);
        values.put("merge_id", TEvent.createMergeId(contact.ContactId, msisdn));
        long smsId = 0;
        // The SMS must have the same address and a date equal to the record's BEGIN; the first
        // match's _id becomes ex_id. A missing MSISDN is passed as the text "null" by
        // String.valueOf.
        Cursor sms = mResolver.query(SmsTools.SMS_URI, new String[] {"_id"}, "address=? AND date=?",
                new String[] {String.valueOf(msisdn), Long.toString(item.getLong("BEGIN"))}, null);
        if (sms != null) {
            if (sms.moveToFirst()) {
                smsId = sms.getLong(0);
            }
            sms.close();
        }
        values.put("ex_id", smsId);
        return values;
    }
}
