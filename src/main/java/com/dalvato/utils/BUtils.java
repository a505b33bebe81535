package com.dalvato.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers of the sync engine.
 */
public final class BUtils {

    private BUtils() {
    }

    /**
     * Splits a text on a separator.
     * @param a_Text the text, null gives null
     * @param a_Separator the separator
     * @param a_KeepEmpty keep the empty tokens
     */
    public static String[] split(String a_Text, char a_Separator, boolean a_KeepEmpty) {
        if (a_Text == null) {
            return null;
        }
        List<String> tokens = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= a_Text.length(); i++) {
            if (i == a_Text.length() || a_Text.charAt(i) == a_Separator) {
                String token = a_Text.substring(start, i);
                if (a_KeepEmpty || token.length() > 0) {
                    tokens.add(token);
                }
                start = i + 1;
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /**
     * Folds a hash code into an accumulated one.
     */
    public static int combineHash(int a_Hash, int a_Value) {
        return 31 * a_Hash + a_Value;
    }
}
