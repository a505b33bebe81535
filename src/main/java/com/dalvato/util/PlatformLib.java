package com.dalvato.util;

/**
 * Stand-ins for platform helpers that the sync client does not take from java.lang.
 */
public final class PlatformLib {

    private PlatformLib() {
    }

    public static final class Boolean {

        private Boolean() {
        }

        /**
         * @return true when the text is "true", ignoring case; false for any other text or null
         */
        public static boolean parseBoolean(String a_Value) {
            return a_Value != null && a_Value.trim().equalsIgnoreCase("true");
        }
    }
}
