package com.dalvato.utils;

import java.util.Map;

/**
 * The HTTP settings of the sync transport, read by the connection at send time.
 */
public interface ITransportParams {

    /** @return the User-Agent header value */
    String getUserAgent();

    /** @return the extra HTTP headers, read again before each request */
    Map getHeaders();

    /** @return true when the platform proxy may be used off Wi-Fi */
    boolean isProxyManagementEnabled();

    /** @return true when the cookie store is sent and updated */
    boolean areCookiesEnabled();

    /** @return the largest message (bytes) on a mobile network */
    int getMaxSize();

    /** @return the largest message (bytes) on Wi-Fi */
    int getMaxSizeWifi();

    /** @return how many times a request is sent again after a timeout or a server error */
    int getConnectionRetries();

    /** @return the connect and read timeout (ms) on a mobile network */
    int getConnectionTimeout();

    /** @return the connect and read timeout (ms) on Wi-Fi */
    int getConnectionTimeoutWifi();

    /** @return the delay (ms) before a request is sent again */
    int getRetryDelay();

    /** @return true when every request is a PUT */
    boolean getForcePUT();

    /** @return true when a request without body is still a POST */
    boolean getForcePOST();

    /** @return true when a 2xx answer may have no body */
    boolean allowsEmptyResponse();

    /** Keeps the HTTP status of the last answer. */
    void setResponseCode(int a_Code);
}
