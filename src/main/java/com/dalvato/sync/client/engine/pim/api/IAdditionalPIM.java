package com.dalvato.sync.client.engine.pim.api;

import android.database.Cursor;

import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.SyncException;

/**
 * A plug-in that adds its own fields to the items of a PIM list: it declares them, loads and saves
 * their values with the item, and answers for them by field.
 */
public interface IAdditionalPIM {

    void init(Object a_Context);

    /** @return the field this plug-in handles */
    int getType();

    int supportedFieldsCount();

    boolean isSupported(int a_Field, int a_Attributes);

    /** Declares its fields to the encoder. */
    void getFields(BFields a_Fields);

    /** Writes the fields that have values from a_Pos on. @return the next position */
    int getFilledFields(int[] a_Fields, int a_Pos);

    int countValues(int a_Field);

    void load(PIMItem a_Item);

    void save(PIMItem a_Item, boolean a_Update);

    void delete(PIMItem a_Item);

    void delete(String a_Id) throws SyncException;

    long getDate(int a_Field, int a_Index);

    void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value);

    String getString(int a_Field, int a_Index);

    void setString(int a_Field, int a_Index, int a_Attributes, String a_Value);

    String[] getStringArray(int a_Field, int a_Index);

    void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values);

    /** @return the data type of the field, or less than 0 when it is not this plug-in's */
    int getFieldDataType(int a_Field);

    /** @return the attributes of a value, or less than 0 when it is not this plug-in's */
    int getAttributes(int a_Field, int a_Index);

    /** @return the size of the field's arrays, or less than 0 when it is not this plug-in's */
    int stringArraySize(int a_Field);

    boolean isCompound(int a_Field);

    /** @return true when the plug-in read what it needs from the cursor of a fast sync */
    boolean preLoadInFastSync(Cursor a_Cursor);
}
