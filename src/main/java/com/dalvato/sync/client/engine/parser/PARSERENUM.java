package com.dalvato.sync.client.engine.parser;

/**
 * Values of the SyncML protocol the engine reads and writes.
 */
public class PARSERENUM {

    /** Alert codes of the sync modes */
    public static class SyncMode {
        public static final int TWO_WAY = 200;
        public static final int SLOW = 201;
        public static final int ONE_WAY_FROM_CLIENT = 202;
        public static final int REFRESH_FROM_CLIENT = 203;
        public static final int REFRESH_FROM_SERVER = 205;
        /** Alert asking the other side for the next message of its package */
        public static final int NEXT_MESSAGE = 222;

        /** @return true when the mode brings the server's data to the device */
        public static boolean isImportMode(int a_Mode) {
            return a_Mode == 204 || a_Mode == 205 || a_Mode == 209 || a_Mode == 210;
        }

        /** @return true when the mode only sends the device's data to the server */
        public static boolean isExportMode(int a_Mode) {
            return a_Mode == 202 || a_Mode == 203 || a_Mode == 207 || a_Mode == 208;
        }
    }

    /** Status codes */
    public static class Status {
        public static final int OK = 200;
        public static final int ITEM_ADDED = 201;
        public static final int ITEM_NOT_DELETED = 211;
        public static final int INVALID_CREDENTIALS = 401;
        public static final int NOT_FOUND = 404;
        public static final int MISSING_CREDENTIALS = 407;
        public static final int COMMAND_FAILED = 500;
        public static final int REFRESH_REQUIRED = 508;
    }
}
