package com.dalvato.sync.client.connector;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A text item of the SMS, events and cache databases: one "NAME:value" line per field, where a
 * value writes its backslashes and line breaks as \\, \n and \r.
 */
public class BTextItem {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Map<String, String> mFields = new LinkedHashMap<String, String>();

    public BTextItem() {
    }

    /** Reads an item. */
    public BTextItem(byte[] a_Data) {
        for (String line : new String(a_Data, UTF8).split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                StringBuilder value = new StringBuilder();
                for (int i = colon + 1; i < line.length(); i++) {
                    char c = line.charAt(i);
                    if (c == '\\' && i + 1 < line.length()) {
                        c = line.charAt(++i);
                        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                    }
                    value.append(c);
                }
                mFields.put(line.substring(0, colon), value.toString());
            }
        }
    }

    /** Adds a field; a null value is left out. @return this item */
    public BTextItem put(String a_Name, Object a_Value) {
        if (a_Value != null) {
            mFields.put(a_Name, a_Value.toString());
        }
        return this;
    }

    /** @return the value of a field, or null */
    public String get(String a_Name) {
        return mFields.get(a_Name);
    }

    /** @return the number a field holds, or 0 */
    public long getLong(String a_Name) {
        String value = mFields.get(a_Name);
        return value != null ? Long.parseLong(value) : 0;
    }

    public byte[] getBytes() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            text.append(text.length() > 0 ? "\n" : "").append(field.getKey()).append(':')
                    .append(field.getValue().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
        }
        return text.toString().getBytes(UTF8);
    }
}
