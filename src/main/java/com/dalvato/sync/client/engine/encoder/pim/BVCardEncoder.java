/*
 * Turns a PIMItem into vCard 3.0 text and back, for the fields a BFields declares. encode walks
 * the fields in their declared order and writes one line per value, with TYPE parameters from the
 * attribute bits and a value formatted by the field's data type. decode unfolds the text, finds
 * each line's property through BFields.indexOf, rebuilds the attribute bits, and splits the value
 * on unescaped semicolons before adding it. escape and split are opposite steps for backslashes,
 * semicolons and newlines.
 */
package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.engine.pim.api.PIMItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns a contact into a vCard 3.0 and back, for the fields a BFields declares. The output is
 * always written in the same order, so equal contacts give equal vCards.
 */
public class BVCardEncoder {

    /**
     * Every line, including BEGIN and END, ends with CRLF.
     */
    private static final String CRLF = "\r\n";
    /** TYPE parameters of the attributes, in writing order */
    private static final String[] TYPES = {"HOME", "WORK", "CELL", "FAX", "PAGER", "PREF"};
    /**
     * ATTRIBUTES matches TYPES by position; encode and decode both rely on that pairing.
     */
    private static final int[] ATTRIBUTES = {PIMItem.ATTR_HOME, PIMItem.ATTR_WORK, PIMItem.ATTR_MOBILE, PIMItem.ATTR_FAX,
            PIMItem.ATTR_PAGER, PIMItem.ATTR_PREFERRED};

    private final BFields mFields;

    public BVCardEncoder(BFields a_Fields) {
        mFields = a_Fields;
    }

    public String encode(PIMItem a_Item) {
        StringBuilder vcard = new StringBuilder(256).append("BEGIN:VCARD").append(CRLF).append("VERSION:3.0").append(CRLF);
        for (int f = 0; f < mFields.size(); f++) {
            int field = mFields.getField(f);
            // Each value gets its own line, so a contact with two TEL values produces two TEL
            // lines.
            for (int i = 0; i < a_Item.countValues(field); i++) {
                vcard.append(mFields.getProperty(f));
                int attributes = a_Item.getAttributes(field, i);
                // For a value with the HOME and PREF bits, the line starts
                // "TEL;TYPE=HOME;TYPE=PREF:".
                for (int t = 0; t < TYPES.length; t++) {
                    if ((attributes & ATTRIBUTES[t]) != 0) {
                        vcard.append(";TYPE=").append(TYPES[t]);
                    }
                }
                vcard.append(':');
                if (mFields.getDataType(f) == PIMItem.STRING_ARRAY) {
                    // The parts are escaped before they are joined with ';', so a ';' inside a
                    // part becomes "\;" and split does not take it as a separator.
                    String[] values = a_Item.getStringArray(field, i);
                    for (int v = 0; v < values.length; v++) {
                        vcard.append(v > 0 ? ";" : "").append(escape(values[v]));
                    }
                } else if (mFields.getDataType(f) == PIMItem.DATE) {
                    // A date is written as yyyy-MM-dd, with the default time zone of
                    // SimpleDateFormat.
                    vcard.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date(a_Item.getDate(field, i))));
                } else {
                    vcard.append(escape(a_Item.getString(field, i)));
                }
                vcard.append(CRLF);
            }
        }
        return vcard.append("END:VCARD").append(CRLF).toString();
    }

    /** Fills an empty item from a vCard (2.1 or 3.0); unknown properties are left out. */
    public void decode(String a_VCard, PIMItem a_Item) {
        // CRLF is first turned into LF, then a line break followed by a space or tab is removed,
        // so "NOTE:ab\r\n cd" becomes "NOTE:abcd".
        String unfolded = a_VCard.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "");
        for (String line : unfolded.split("\n")) {
            int colon = line.indexOf(':');
            // Lines with no colon, or with one in the first position, are skipped.
            if (colon <= 0) {
                continue;
            }
            String[] params = line.substring(0, colon).split(";");
            int f = mFields.indexOf(params[0]);
            if (f < 0) {
                continue;
            }
            int attributes = 0;
            // Both "TYPE=HOME,WORK" (3.0) and a bare "HOME" (2.1) give attribute bits; type names
            // not in TYPES add nothing.
            for (int p = 1; p < params.length; p++) {
                String param = params[p].toUpperCase();
                if (param.startsWith("TYPE=")) {
                    param = param.substring(5);
                }
                for (String type : param.split(",")) {
                    for (int t = 0; t < TYPES.length; t++) {
                        if (TYPES[t].equals(type)) {
                            attributes |= ATTRIBUTES[t];
                        }
                    }
                }
            }
            List<String> values = split(line.substring(colon + 1));
            if (mFields.getDataType(f) == PIMItem.STRING_ARRAY) {
                // The array is padded with "" up to ADDR_SIZE or NAME_SIZE and is never cut, so
                // "N:Doe;John" fills the first two slots and leaves the rest empty.
                int size = mFields.getField(f) == PIMItem.ADDR ? PIMItem.ADDR_SIZE : PIMItem.NAME_SIZE;
                String[] array = new String[Math.max(size, values.size())];
                for (int v = 0; v < array.length; v++) {
                    array[v] = v < values.size() ? values.get(v) : "";
                }
                a_Item.addStringArray(mFields.getField(f), attributes, array);
            } else if (mFields.getDataType(f) == PIMItem.DATE) {
                try {
                    // yyyy-MM-dd or yyyyMMdd, a time of day after it is left out
                    Date date = new SimpleDateFormat("yyyyMMdd").parse(values.get(0).replace("-", ""));
                    a_Item.addDate(mFields.getField(f), attributes, date.getTime());
                } catch (ParseException e) {
                    // left out, like a date without its year
                }
            } else {
                // A single-string field joins the split parts back with ';', so "a;b" and "a\;b"
                // both store "a;b".
                String value = values.get(0);
                for (int v = 1; v < values.size(); v++) {
                    value += ";" + values.get(v);
                }
                a_Item.addString(mFields.getField(f), attributes, value);
            }
        }
    }

    private static String escape(String a_Value) {
        if (a_Value == null) {
            return "";
        }
        // Backslashes are doubled first, so the backslashes added for ';', ',' and newlines are
        // not doubled again; a null value gives "".
        return a_Value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
    }

    /** Splits a value on its unescaped ';' and unescapes the parts. */
    private static List<String> split(String a_Value) {
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < a_Value.length(); i++) {
            char c = a_Value.charAt(i);
            // "\n" or "\N" becomes a newline and any other escaped character is kept as itself; a
            // lone backslash at the end is kept.
            if (c == '\\' && i + 1 < a_Value.length()) {
                char next = a_Value.charAt(++i);
                part.append(next == 'n' || next == 'N' ? '\n' : next);
            } else if (c == ';') {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is always added, so an empty value gives one empty string and
        // values.get(0) exists.
        parts.add(part.toString());
        return parts;
    }
}
