package com.dalvato.sync.client.engine.engineclient;

/**
 * An error of a sync session, with its code.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mCode;

    public SyncException(int a_Code, String a_Message) {
        super(a_Message);
        mCode = a_Code;
    }

    public int getCode() {
        return mCode;
    }
}
