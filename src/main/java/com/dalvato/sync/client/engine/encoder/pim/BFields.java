package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.engine.pim.api.PIMItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields the vCard encoder knows: each field with its vCard property and data type, in the
 * order they are written. The standard fields come first; additional PIMs add theirs.
 */
public class BFields {

    private final List<Integer> mFields = new ArrayList<Integer>();
    private final List<String> mProperties = new ArrayList<String>();
    private final List<Integer> mDataTypes = new ArrayList<Integer>();

    /** @return the standard contact fields */
    public static BFields newContactFields() {
        BFields fields = new BFields();
        fields.add(PIMItem.NAME, "N", PIMItem.STRING_ARRAY);
        fields.add(PIMItem.FORMATTED_NAME, "FN", PIMItem.STRING);
        fields.add(PIMItem.TEL, "TEL", PIMItem.STRING);
        fields.add(PIMItem.EMAIL, "EMAIL", PIMItem.STRING);
        fields.add(PIMItem.ORG, "ORG", PIMItem.STRING);
        fields.add(PIMItem.TITLE, "TITLE", PIMItem.STRING);
        fields.add(PIMItem.NOTE, "NOTE", PIMItem.STRING);
        fields.add(PIMItem.NICKNAME, "NICKNAME", PIMItem.STRING);
        fields.add(PIMItem.ADDR, "ADR", PIMItem.STRING_ARRAY);
        fields.add(PIMItem.URL, "URL", PIMItem.STRING);
        fields.add(PIMItem.BIRTHDAY, "BDAY", PIMItem.DATE);
        return fields;
    }

    /** Declares a field. */
    public void add(int a_Field, String a_Property, int a_DataType) {
        mFields.add(a_Field);
        mProperties.add(a_Property);
        mDataTypes.add(a_DataType);
    }

    public int size() {
        return mFields.size();
    }

    public int getField(int a_Index) {
        return mFields.get(a_Index);
    }

    public String getProperty(int a_Index) {
        return mProperties.get(a_Index);
    }

    public int getDataType(int a_Index) {
        return mDataTypes.get(a_Index);
    }

    /** @return the index of a vCard property, or -1 */
    public int indexOf(String a_Property) {
        for (int i = 0; i < mProperties.size(); i++) {
            if (mProperties.get(i).equalsIgnoreCase(a_Property)) {
                return i;
            }
        }
        return -1;
    }
}
