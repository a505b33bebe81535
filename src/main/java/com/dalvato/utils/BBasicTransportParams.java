/*
 * Holds the HTTP transport settings in fields behind getters and setters, with defaults set at
 * construction. The three request-shape flags are fixed at false and have no setter.
 */
package com.dalvato.utils;

import java.util.Map;

/**
 * Plain holder of the transport settings. The headers map is kept by reference: its owner refills
 * it before each session and the connection reads it at send time.
 */
public class BBasicTransportParams implements ITransportParams {

    private String mUserAgent;
    /**
     * Null until setHeaders is called.
     */
    private Map mHeaders;
    private boolean mProxyManagementEnabled;
    private boolean mCookiesEnabled;
    /**
     * Both size limits default to 10000 bytes until setMaxSize or setMaxSizeWifi changes them.
     */
    private int mMaxSize = 10000;
    private int mMaxSizeWifi = 10000;
    /**
     * By default a request is sent again once, after mRetryDelay, which is 500 ms.
     */
    private int mConnectionRetries = 1;
    /**
     * Timeouts are in milliseconds: by default 60 s on a mobile network and 180 s on Wi-Fi.
     */
    private int mConnectionTimeout = 60000;
    private int mConnectionTimeoutWifi = 180000;
    private int mRetryDelay = 500;
    /**
     * 0 until setResponseCode is called.
     */
    private int mResponseCode;

    public BBasicTransportParams() {
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String a_UserAgent) {
        mUserAgent = a_UserAgent;
    }

    public Map getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Map a_Headers) {
        mHeaders = a_Headers;
    }

    public boolean isProxyManagementEnabled() {
        return mProxyManagementEnabled;
    }

    public void setProxyManagementEnabled(boolean a_Enabled) {
        mProxyManagementEnabled = a_Enabled;
    }

    public boolean areCookiesEnabled() {
        return mCookiesEnabled;
    }

    public void setCookiesEnabled(boolean a_Enabled) {
        mCookiesEnabled = a_Enabled;
    }

    public int getMaxSize() {
        return mMaxSize;
    }

    public void setMaxSize(int a_MaxSize) {
        mMaxSize = a_MaxSize;
    }

    public int getMaxSizeWifi() {
        return mMaxSizeWifi;
    }

    public void setMaxSizeWifi(int a_MaxSize) {
        mMaxSizeWifi = a_MaxSize;
    }

    public int getConnectionRetries() {
        return mConnectionRetries;
    }

    public void setConnectionRetries(int a_Retries) {
        mConnectionRetries = a_Retries;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public void setConnectionTimeout(int a_Timeout) {
        mConnectionTimeout = a_Timeout;
    }

    public int getConnectionTimeoutWifi() {
        return mConnectionTimeoutWifi;
    }

    public void setConnectionTimeoutWifi(int a_Timeout) {
        mConnectionTimeoutWifi = a_Timeout;
    }

    public int getRetryDelay() {
        return mRetryDelay;
    }

    public void setRetryDelay(int a_Delay) {
        mRetryDelay = a_Delay;
    }

    /** @return false: the sync messages are posted */
    public boolean getForcePUT() {
        return false;
    }

    /** @return false: a request without body is a GET */
    public boolean getForcePOST() {
        return false;
    }

    /** @return false: every sync answer has a body */
    public boolean allowsEmptyResponse() {
        return false;
    }

    public void setResponseCode(int a_Code) {
        mResponseCode = a_Code;
    }
}
