/*
 * Exposes the device's raw contacts as a PIM list: items gives the ids of non-deleted raw contacts
 * that pass the account selection, and getItem reads one raw contact's data rows into a PIMItem.
 * Data rows of eight kinds, plus birthday events, are handled. commit on an existing item deletes
 * all its data rows of those kinds and reinserts them from the item, so rows of other kinds
 * survive. A new item first gets a raw contact in the device's default account. When a device
 * object is given, it filters fields through supportField and converts birthdays; without one
 * every field is read and birthdays are left untouched. The additional PIM, if any, loads, saves
 * and deletes its own data after each step.
 */
package com.dalvato.sync.client.pim20;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAccountPIM;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

/**
 * The device's contacts (ContactsContract raw contacts and their data rows) as a PIM list,
 * restricted to the accounts the account PIMs select. New contacts go to the device's default
 * account.
 */
public class BContactList implements PIMList {

    /** The data rows of this list's kinds, the birthday aside */
    private static final String KINDS_BUT_BIRTHDAY = Data.RAW_CONTACT_ID + "=? AND (" + Data.MIMETYPE + " IN (?,?,?,?,?,?,?,?)";
    /** The data rows this list reads and rewrites: its kinds, and of the events the birthday */
    private static final String KINDS = KINDS_BUT_BIRTHDAY + " OR " + Data.MIMETYPE + "=? AND " + Event.TYPE + "=?)";

    /** Phone types and the attributes they travel with */
    private static final int[][] PHONE_TYPES = {{Phone.TYPE_MOBILE, PIMItem.ATTR_MOBILE}, {Phone.TYPE_HOME, PIMItem.ATTR_HOME},
            {Phone.TYPE_WORK, PIMItem.ATTR_WORK}, {Phone.TYPE_FAX_HOME, PIMItem.ATTR_FAX | PIMItem.ATTR_HOME},
            {Phone.TYPE_FAX_WORK, PIMItem.ATTR_FAX | PIMItem.ATTR_WORK}, {Phone.TYPE_PAGER, PIMItem.ATTR_PAGER},
            {Phone.TYPE_OTHER, PIMItem.ATTR_NONE}};
    /**
     * Like PHONE_TYPES, each row pairs a kind's TYPE value with PIM attributes; attributes() maps
     * TYPE to attributes by the first row with that type, and type() maps back by the first row
     * with exactly those attributes.
     */
    private static final int[][] EMAIL_TYPES = {{Email.TYPE_HOME, PIMItem.ATTR_HOME}, {Email.TYPE_WORK, PIMItem.ATTR_WORK},
            {Email.TYPE_OTHER, PIMItem.ATTR_NONE}};
    private static final int[][] POSTAL_TYPES = {{StructuredPostal.TYPE_HOME, PIMItem.ATTR_HOME},
            {StructuredPostal.TYPE_WORK, PIMItem.ATTR_WORK}, {StructuredPostal.TYPE_OTHER, PIMItem.ATTR_NONE}};
    private static final int[][] WEBSITE_TYPES = {{Website.TYPE_HOME, PIMItem.ATTR_HOME}, {Website.TYPE_WORK, PIMItem.ATTR_WORK},
            {Website.TYPE_OTHER, PIMItem.ATTR_NONE}};
    /** The postal address columns of the ADDR elements, in their order */
    private static final String[] ADDR_COLUMNS = {StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD, StructuredPostal.STREET,
            StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.COUNTRY};

    private final ContentResolver mResolver;
    private final IAndroidDevice mDevice;
    private final ListIAdditionalPIM mAdditionalPIM;
    /**
     * Used by items and getItem, and so by removeItem: non-deleted raw contacts, narrowed by the
     * account part when one is given.
     */
    private final String mSelection;

    /**
     * @param a_Device the device's specifics, or null
     * @param a_AccountPIM the accounts to keep, or null for all
     */
    public BContactList(int a_DbId, Object a_Context, Map<String, String> a_XmlParameters, IAndroidDevice a_Device,
            ListIAdditionalPIM a_AdditionalPIM, ListIAccountPIM a_AccountPIM) throws IOException {
        // The context must be an Android Context; anything else fails this cast with a
        // ClassCastException.
        Context context = (Context) a_Context;
        mResolver = context.getContentResolver();
        mDevice = a_Device;
        mAdditionalPIM = a_AdditionalPIM;
        // A null account PIM or a null selection part leaves no account filter, so all non-deleted
        // raw contacts are listed.
        String accounts = a_AccountPIM != null ? a_AccountPIM.getQuerySelection(context) : null;
        // The account PIMs give selection parts to append (" AND (...)")
        mSelection = RawContacts.DELETED + "=0" + (accounts != null ? accounts : "");
    }

    public Enumeration items() throws IOException {
        Vector ids = new Vector();
        // Ids are read as strings in ascending _ID order.
        Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID}, mSelection, null, RawContacts._ID);
        // A null cursor is reported as an IOException rather than as an empty list.
        if (cursor == null) {
            throw new IOException("No contacts provider");
        }
        while (cursor.moveToNext()) {
            ids.addElement(cursor.getString(0));
        }
        cursor.close();
        // The ids are copied into the Vector and the cursor closed first, so the enumeration holds
        // no open cursor.
        return ids.elements();
    }

    public PIMItem getItem(String a_Id) throws IOException {
        // The same selection is checked here, so an id that is deleted or outside the selected
        // accounts gives null rather than an item.
        Cursor cursor = mResolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts._ID + "=? AND " + mSelection, new String[] {a_Id}, null);
        if (cursor == null) {
            throw new IOException("No contacts provider");
        }
        boolean exists = cursor.moveToFirst();
        cursor.close();
        if (!exists) {
            return null;
        }
        PIMItem item = new PIMItem();
        item.setId(a_Id);
        // The projection is the mimetype and DATA1..DATA10 at indexes 0..10, and each index means
        // something different per kind. For StructuredName, 1 is the display name, 2 given, 3
        // family, 4 prefix, 5 middle and 6 suffix. Ordering by _ID keeps multi-valued fields in
        // row order.
        cursor = mResolver.query(Data.CONTENT_URI, new String[] {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4,
                Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9, Data.DATA10}, KINDS, kinds(a_Id), Data._ID);
        while (cursor != null && cursor.moveToNext()) {
            String kind = cursor.getString(0);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(kind)) {
                add(item, PIMItem.FORMATTED_NAME, 0, cursor.getString(1));
                // Null name parts become empty strings, and the name array is added even when
                // every part is empty, unlike the fields add() skips when empty.
                String[] name = new String[PIMItem.NAME_SIZE];
                name[PIMItem.NAME_FAMILY] = value(cursor.getString(3));
                name[PIMItem.NAME_GIVEN] = value(cursor.getString(2));
                name[PIMItem.NAME_OTHER] = value(cursor.getString(5));
                name[PIMItem.NAME_PREFIX] = value(cursor.getString(4));
                name[PIMItem.NAME_SUFFIX] = value(cursor.getString(6));
                if (supported(PIMItem.NAME)) {
                    item.addStringArray(PIMItem.NAME, 0, name);
                }
            } else if (Phone.CONTENT_ITEM_TYPE.equals(kind)) {
                // Index 2 is DATA2, the TYPE column; a type missing from PHONE_TYPES reads as
                // ATTR_NONE, and on commit it is written back as TYPE_OTHER.
                add(item, PIMItem.TEL, attributes(PHONE_TYPES, cursor.getInt(2)), cursor.getString(1));
            } else if (Email.CONTENT_ITEM_TYPE.equals(kind)) {
                add(item, PIMItem.EMAIL, attributes(EMAIL_TYPES, cursor.getInt(2)), cursor.getString(1));
            } else if (Organization.CONTENT_ITEM_TYPE.equals(kind)) {
                // For Organization, DATA1 is the company and DATA4 the title.
                add(item, PIMItem.ORG, 0, cursor.getString(1));
                add(item, PIMItem.TITLE, 0, cursor.getString(4));
            } else if (Note.CONTENT_ITEM_TYPE.equals(kind)) {
                add(item, PIMItem.NOTE, 0, cursor.getString(1));
            } else if (Nickname.CONTENT_ITEM_TYPE.equals(kind)) {
                add(item, PIMItem.NICKNAME, 0, cursor.getString(1));
            } else if (Website.CONTENT_ITEM_TYPE.equals(kind)) {
                add(item, PIMItem.URL, attributes(WEBSITE_TYPES, cursor.getInt(2)), cursor.getString(1));
            } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(kind) && supported(PIMItem.ADDR)) {
                String[] address = new String[PIMItem.ADDR_SIZE];
                for (int i = 0; i < address.length; i++) {
                    // The StructuredPostal column constants are names of data columns in the
                    // projection, so the lookup by name finds them.
                    address[i] = value(cursor.getString(cursor.getColumnIndexOrThrow(ADDR_COLUMNS[i])));
                }
                item.addStringArray(PIMItem.ADDR, attributes(POSTAL_TYPES, cursor.getInt(2)), address);
            } else if (Event.CONTENT_ITEM_TYPE.equals(kind) && mDevice != null && supported(PIMItem.BIRTHDAY)) {
                // 0: the device does not read the date
                long birthday = mDevice.birthdayFromDeviceFormat(cursor.getString(1));
                // Birthdays are read only when a device is given, and only those it can parse.
                if (birthday != 0) {
                    item.addDate(PIMItem.BIRTHDAY, 0, birthday);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (mAdditionalPIM != null) {
            mAdditionalPIM.load(item);
        }
        return item;
    }

    public PIMItem createItem() {
        return new PIMItem();
    }

    public void commit(PIMItem a_Item) throws IOException {
        // An item without an id is new; createItem gives items with none.
        boolean update = a_Item.getId() != null;
        if (update) {
            // The last two arguments of kinds() belong to the birthday clause, so without a device
            // KINDS_BUT_BIRTHDAY plus its closing parenthesis takes 9 of the 11 arguments.
            String[] kinds = kinds(a_Item.getId());
            // Without the device the birthday is neither read nor written, so its row stays
            mResolver.delete(Data.CONTENT_URI, mDevice != null ? KINDS : KINDS_BUT_BIRTHDAY + ")",
                    mDevice != null ? kinds : Arrays.copyOf(kinds, kinds.length - 2));
        } else {
            ContentValues values = new ContentValues();
            // Without a device, the account type and name are put as null.
            values.put(RawContacts.ACCOUNT_TYPE, mDevice != null ? mDevice.getDefaultAccountType() : null);
            values.put(RawContacts.ACCOUNT_NAME, mDevice != null ? mDevice.getDefaultAccountName() : null);
            Uri uri = mResolver.insert(RawContacts.CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Contact not created");
            }
            // The new raw contact's row id becomes the item's id, which the data rows below and
            // the additional PIM then use.
            a_Item.setId(Long.toString(ContentUris.parseId(uri)));
        }
        long id = Long.parseLong(a_Item.getId());
        // Formatted names and names share rows by index. With one formatted name and two names,
        // two rows are written and the second has no display name.
        for (int i = 0; i < a_Item.countValues(PIMItem.NAME) || i < a_Item.countValues(PIMItem.FORMATTED_NAME); i++) {
            ContentValues values = values(id, StructuredName.CONTENT_ITEM_TYPE);
            if (i < a_Item.countValues(PIMItem.FORMATTED_NAME)) {
                values.put(StructuredName.DISPLAY_NAME, a_Item.getString(PIMItem.FORMATTED_NAME, i));
            }
            if (i < a_Item.countValues(PIMItem.NAME)) {
                String[] name = a_Item.getStringArray(PIMItem.NAME, i);
                values.put(StructuredName.FAMILY_NAME, name[PIMItem.NAME_FAMILY]);
                values.put(StructuredName.GIVEN_NAME, name[PIMItem.NAME_GIVEN]);
                values.put(StructuredName.MIDDLE_NAME, name[PIMItem.NAME_OTHER]);
                values.put(StructuredName.PREFIX, name[PIMItem.NAME_PREFIX]);
                values.put(StructuredName.SUFFIX, name[PIMItem.NAME_SUFFIX]);
            }
            mResolver.insert(Data.CONTENT_URI, values);
        }
        insert(id, a_Item, PIMItem.TEL, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, PHONE_TYPES, Phone.TYPE_OTHER);
        insert(id, a_Item, PIMItem.EMAIL, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, EMAIL_TYPES, Email.TYPE_OTHER);
        // Companies and titles are paired by index in the same way, one Organization row for each.
        for (int i = 0; i < a_Item.countValues(PIMItem.ORG) || i < a_Item.countValues(PIMItem.TITLE); i++) {
            ContentValues values = values(id, Organization.CONTENT_ITEM_TYPE);
            if (i < a_Item.countValues(PIMItem.ORG)) {
                values.put(Organization.COMPANY, a_Item.getString(PIMItem.ORG, i));
            }
            if (i < a_Item.countValues(PIMItem.TITLE)) {
                values.put(Organization.TITLE, a_Item.getString(PIMItem.TITLE, i));
            }
            mResolver.insert(Data.CONTENT_URI, values);
        }
        // Notes and nicknames have no TYPE, so null types writes no DATA2.
        insert(id, a_Item, PIMItem.NOTE, Note.CONTENT_ITEM_TYPE, Note.NOTE, null, 0);
        insert(id, a_Item, PIMItem.NICKNAME, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, null, 0);
        insert(id, a_Item, PIMItem.URL, Website.CONTENT_ITEM_TYPE, Website.URL, WEBSITE_TYPES, Website.TYPE_OTHER);
        for (int i = 0; i < a_Item.countValues(PIMItem.ADDR); i++) {
            ContentValues values = values(id, StructuredPostal.CONTENT_ITEM_TYPE);
            String[] address = a_Item.getStringArray(PIMItem.ADDR, i);
            for (int e = 0; e < ADDR_COLUMNS.length; e++) {
                values.put(ADDR_COLUMNS[e], address[e]);
            }
            // The address type comes from its attributes, with the preferred flag ignored, and
            // unknown combinations are written as TYPE_OTHER.
            values.put(StructuredPostal.TYPE, type(POSTAL_TYPES, a_Item.getAttributes(PIMItem.ADDR, i), StructuredPostal.TYPE_OTHER));
            mResolver.insert(Data.CONTENT_URI, values);
        }
        // Without a device no birthday row is written; on update the delete above also left the
        // old one in place.
        for (int i = 0; mDevice != null && i < a_Item.countValues(PIMItem.BIRTHDAY); i++) {
            ContentValues values = values(id, Event.CONTENT_ITEM_TYPE);
            values.put(Event.START_DATE, mDevice.birthdayToDeviceFormat(a_Item.getDate(PIMItem.BIRTHDAY, i)));
            values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            mResolver.insert(Data.CONTENT_URI, values);
        }
        if (mAdditionalPIM != null) {
            // The flag tells the additional PIM whether the contact existed before this commit.
            mAdditionalPIM.save(a_Item, update);
        }
    }

    public boolean removeItem(String a_Id) throws IOException {
        // Existence is checked through getItem, so ids that are deleted or outside the selected
        // accounts give false, and nothing is deleted.
        if (getItem(a_Id) == null) {
            return false;
        }
        mResolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(a_Id)), null, null);
        if (mAdditionalPIM != null) {
            try {
                mAdditionalPIM.delete(a_Id);
            } catch (Exception e) {
                // Any failure of the additional PIM is rethrown as an IOException; by then the raw
                // contact's delete has already been sent.
                throw new IOException(e.toString());
            }
        }
        return true;
    }

    public void close() {
    }

    private boolean supported(int a_Field) {
        // Without a device every field is treated as supported.
        return mDevice == null || mDevice.supportField(a_Field);
    }

    private void add(PIMItem a_Item, int a_Field, int a_Attributes, String a_Value) {
        // Null and empty values are skipped, so no empty field reaches the item.
        if (!TextUtils.isEmpty(a_Value) && supported(a_Field)) {
            a_Item.addString(a_Field, a_Attributes, a_Value);
        }
    }

    /**
     * Inserts each value of a field as a data row of a kind.
     * @param a_Types the kind's types and their attributes, or null when the kind has none
     * @param a_OtherType the kind's type of the attributes a_Types does not give
     */
    private void insert(long a_RawContactId, PIMItem a_Item, int a_Field, String a_Kind, String a_Column, int[][] a_Types,
            int a_OtherType) {
        for (int i = 0; i < a_Item.countValues(a_Field); i++) {
            ContentValues values = values(a_RawContactId, a_Kind);
            values.put(a_Column, a_Item.getString(a_Field, i));
            if (a_Types != null) {
                // the TYPE column of the typed kinds
                values.put(Data.DATA2, type(a_Types, a_Item.getAttributes(a_Field, i), a_OtherType));
            }
            mResolver.insert(Data.CONTENT_URI, values);
        }
    }

    /** @return the arguments of KINDS for a raw contact */
    private static String[] kinds(String a_Id) {
        // The order matches KINDS' placeholders: the raw contact id, the eight kinds of the IN
        // list, then the Event mimetype and the birthday type.
        return new String[] {a_Id, StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
                Organization.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE,
                StructuredPostal.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE, Integer.toString(Event.TYPE_BIRTHDAY)};
    }

    private static String value(String a_Value) {
        return a_Value != null ? a_Value : "";
    }

    private static ContentValues values(long a_RawContactId, String a_Kind) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, a_RawContactId);
        values.put(Data.MIMETYPE, a_Kind);
        return values;
    }

    /**
     * Returns the attributes of the first row whose type matches, and ATTR_NONE for any other
     * type.
     */
    private static int attributes(int[][] a_Types, int a_Type) {
        for (int[] type : a_Types) {
            if (type[0] == a_Type) {
                return type[1];
            }
        }
        return PIMItem.ATTR_NONE;
    }

    private static int type(int[][] a_Types, int a_Attributes, int a_Default) {
        // The preferred flag is removed before matching, so ATTR_MOBILE with ATTR_PREFERRED gives
        // TYPE_MOBILE. A combination not in the table, such as ATTR_HOME with ATTR_WORK, falls to
        // a_Default.
        int attributes = a_Attributes & ~PIMItem.ATTR_PREFERRED;
        for (int[] type : a_Types) {
            if (type[1] == attributes) {
                return type[0];
            }
        }
        return a_Default;
    }
}
