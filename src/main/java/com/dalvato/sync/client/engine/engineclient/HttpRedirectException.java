/*
 * Keeps the address a server redirect names, so the sender can resend the same message there; the
 * code and text go to SyncException.
 */
package com.dalvato.sync.client.engine.engineclient;

/**
 * The server moved: its answer named another address.
 */
public class HttpRedirectException extends SyncException {

    private static final long serialVersionUID = 1L;

    private final String mUrl;

    public HttpRedirectException(int a_Code, String a_Url) {
        super(a_Code, "Redirected to " + a_Url);
        mUrl = a_Url;
    }

    public String getUrl() {
        return mUrl;
    }
}
