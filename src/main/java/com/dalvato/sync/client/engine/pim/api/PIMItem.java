/*
 * Holds one item's values as a flat list in insertion order, each tagged with its field and
 * attributes, plus an id set from outside. The add methods append, countValues counts a field's
 * entries, and the getters find a value by its position among the values of the same field, so the
 * order of adds fixes each value's index. A lookup past the last value of a field throws
 * IndexOutOfBoundsException.
 */
package com.dalvato.sync.client.engine.pim.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact: its fields, each with values and their attributes (JSR-75 style).
 */
public class PIMItem {

    /** Fields */
    public static final int ADDR = 100;
    public static final int BIRTHDAY = 101;
    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NICKNAME = 107;
    public static final int NOTE = 108;
    public static final int ORG = 110;
    public static final int TEL = 115;
    public static final int TITLE = 116;
    public static final int URL = 118;

    /** Elements of NAME */
    public static final int NAME_FAMILY = 0;
    public static final int NAME_GIVEN = 1;
    public static final int NAME_OTHER = 2;
    public static final int NAME_PREFIX = 3;
    public static final int NAME_SUFFIX = 4;
    /**
     * Equals the number of element indexes above, 0 to 4.
     */
    public static final int NAME_SIZE = 5;

    /** Elements of ADDR, in the order of a vCard's ADR */
    public static final int ADDR_POBOX = 0;
    public static final int ADDR_EXTRA = 1;
    public static final int ADDR_STREET = 2;
    public static final int ADDR_LOCALITY = 3;
    public static final int ADDR_REGION = 4;
    public static final int ADDR_POSTALCODE = 5;
    public static final int ADDR_COUNTRY = 6;
    /**
     * Equals the number of element indexes above, 0 to 6.
     */
    public static final int ADDR_SIZE = 7;

    /** Attributes */
    public static final int ATTR_NONE = 0;
    public static final int ATTR_FAX = 4;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_PAGER = 64;
    public static final int ATTR_PREFERRED = 128;
    /**
     * Each attribute above is a single distinct bit.
     */
    public static final int ATTR_WORK = 512;

    /** Data types */
    public static final int DATE = 2;
    public static final int STRING = 4;
    public static final int STRING_ARRAY = 5;

    /**
     * One stored value; mValue holds a String, String[] or Long, depending on which add method
     * stored it.
     */
    private static class TValue {
        int mField;
        int mAttributes;
        Object mValue;
    }

    private final List<TValue> mValues = new ArrayList<TValue>();
    private String mId;

    /** @return the id of the item in its list, null before it is stored */
    public String getId() {
        return mId;
    }

    public void setId(String a_Id) {
        mId = a_Id;
    }

    public int countValues(int a_Field) {
        int count = 0;
        for (TValue value : mValues) {
            if (value.mField == a_Field) {
                count++;
            }
        }
        return count;
    }

    public String getString(int a_Field, int a_Index) {
        return (String) get(a_Field, a_Index).mValue;
    }

    public String[] getStringArray(int a_Field, int a_Index) {
        return (String[]) get(a_Field, a_Index).mValue;
    }

    /** @return a DATE value: a time in ms */
    public long getDate(int a_Field, int a_Index) {
        // The Long stored by addDate is unboxed here; a value stored by another add method fails
        // this cast.
        return (Long) get(a_Field, a_Index).mValue;
    }

    public int getAttributes(int a_Field, int a_Index) {
        return get(a_Field, a_Index).mAttributes;
    }

    public void addString(int a_Field, int a_Attributes, String a_Value) {
        add(a_Field, a_Attributes, a_Value);
    }

    public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
        add(a_Field, a_Attributes, a_Value);
    }

    public void addDate(int a_Field, int a_Attributes, long a_Value) {
        add(a_Field, a_Attributes, a_Value);
    }

    private void add(int a_Field, int a_Attributes, Object a_Value) {
        TValue value = new TValue();
        value.mField = a_Field;
        value.mAttributes = a_Attributes;
        value.mValue = a_Value;
        mValues.add(value);
    }

    private TValue get(int a_Field, int a_Index) {
        int index = 0;
        for (TValue value : mValues) {
            // The index counter moves only on values of the asked field, since && skips the
            // increment otherwise: with TEL a, EMAIL b, TEL c, get(TEL, 1) passes a, skips b and
            // returns c.
            if (value.mField == a_Field && index++ == a_Index) {
                return value;
            }
        }
        // Reached on an empty list, on a field with no values, or on an index at or past
        // countValues.
        throw new IndexOutOfBoundsException("field " + a_Field + " index " + a_Index);
    }
}
