package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.utils.ITransportParams;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * The transport of a sync session: one request and its answer per message. Subclasses send over a
 * given network stack; this class sets the headers, counts the bytes, sends again after a timeout
 * or a server error, and stops.
 */
public abstract class BConnectionManager {

    /** The MIME type of the messages (SyncML in XML) */
    public static final String CONTENT_TYPE = "application/vnd.syncml+xml";

    protected BSyncInfos _syncInfos;
    protected ISyncEvent _syncEvent;
    protected ITransportParams _httpParams;
    /** Set by stop(): send() returns 0 without reading anything */
    protected volatile boolean _stop;
    protected long _sizeSent;
    protected long _sizeReceived;

    protected BConnectionManager(BSyncInfos a_SyncInfos, ISyncEvent a_SyncEvent, ITransportParams a_HttpParams) {
        _syncInfos = a_SyncInfos;
        _syncEvent = a_SyncEvent;
        _httpParams = a_HttpParams;
    }

    /**
     * Sets the headers of a request: User-Agent, Content-Type when there is a body, and the
     * headers of the transport params as they are now.
     */
    protected void setHTTPHeaderFields(Object a_Connection, int a_BodySize) {
        if (_httpParams == null) {
            return;
        }
        if (_httpParams.getUserAgent() != null) {
            addHTTPHeaderField(a_Connection, "User-Agent", _httpParams.getUserAgent());
        }
        if (a_BodySize > 0) {
            addHTTPHeaderField(a_Connection, "Content-Type", CONTENT_TYPE);
        }
        Map headers = _httpParams.getHeaders();
        if (headers != null) {
            for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
                Map.Entry header = (Map.Entry) it.next();
                if (header.getValue() != null) {
                    addHTTPHeaderField(a_Connection, header.getKey().toString(), header.getValue().toString());
                }
            }
        }
    }

    protected abstract void addHTTPHeaderField(Object a_Connection, String a_Name, String a_Value);

    /** @return the bytes read, or 0 when the length was not known or the session was stopped */
    protected abstract int send(String a_Url, byte[] a_Data) throws IOException, SyncException;

    /** @return the answer's body */
    public abstract byte[] getResult();

    /** Aborts the request in flight. */
    public abstract void closeHttpConnection();

    /**
     * Sends a message and returns the answer. A timeout, a lost connection or a server error (5xx)
     * sends it again, up to the retries of the transport params, after their delay.
     * @return the answer, or null when the session was stopped
     * @throws SyncException the transport error (16, 23, 24, 25, 26, 27, 28)
     */
    public byte[] exchange(String a_Url, byte[] a_Data) throws SyncException {
        int retries = _httpParams != null ? _httpParams.getConnectionRetries() : 0;
        for (int attempt = 0;; attempt++) {
            try {
                int read = send(a_Url, a_Data);
                if (_stop) {
                    return null;
                }
                byte[] result = getResult();
                if (read > 0 && result != null && read < result.length) {
                    byte[] body = new byte[read];
                    System.arraycopy(result, 0, body, 0, read);
                    result = body;
                }
                return result;
            } catch (IOException e) {
                if (_stop || attempt >= retries) {
                    throw new SyncException(23, e.toString());
                }
            } catch (SyncException e) {
                int code = e.getCode();
                if (_stop || attempt >= retries || (code != 16 && code != 23 && code != 27)) {
                    throw e;
                }
            }
            AndroidDBLogger.debug("BConnectionManager - exchange retry " + (attempt + 1));
            try {
                Thread.sleep(_httpParams.getRetryDelay());
            } catch (InterruptedException e) {
                throw new SyncException(23, e.toString());
            }
        }
    }

    /** Stops the session: the request in flight is aborted and no other is sent. */
    public void stop() {
        _stop = true;
        closeHttpConnection();
    }

    /** @return the bytes sent and received by this connection */
    public long getSizeExchanged() {
        return _sizeSent + _sizeReceived;
    }
}
