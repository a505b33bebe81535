/*
 * Sends one sync request over HTTP or HTTPS through the Apache client and keeps the reply bytes.
 * The constructor builds the shared parameters (proxy, timeouts, HTTP/1.1, UTF-8), an initially
 * empty scheme registry and a thread-safe connection manager behind a BHttpClient. On each call,
 * send registers the target's scheme and port in that registry, picks PUT, POST or GET, runs the
 * request and maps non-2xx codes to SyncException codes. The object installs itself as redirect
 * handler and response interceptor, so redirects are not followed but their Location is captured
 * for send to raise. The reply lands in mBuffer, read back through getResult.
 */
package com.dalvato.sync.client.connection.android;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.HttpRedirectException;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.tools.BHttpClient;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;
import com.dalvato.utils.ITransportParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Reads and updates fields inherited from BConnectionManager (_syncInfos, _httpParams, _syncEvent,
 * _stop, _sizeSent, _sizeReceived).
 */
public class BHttpConnection extends BConnectionManager implements RedirectHandler, HttpResponseInterceptor {

    private static final String REDIRECT_HEADER = "Location";

    /**
     * Filled by parse from four comma-separated integers, and 0 until parse runs.
     */
    private int _offset;
    private int _packageCount;
    private int _packagePos;
    private int _size;

    /**
     * Non-null only while send runs, because its finally block clears it, so closeHttpConnection
     * can abort the request in progress.
     */
    private HttpRequestBase _post;

    private BHttpClient mClient;

    /**
     * Caller-supplied receive buffer, possibly null; send fills it in place when the body fits,
     * otherwise replaces it with a new array, so the caller's original array may no longer be the
     * result.
     */
    private byte[] mBuffer;
    /**
     * Built once in the constructor; send registers schemes into _registry on each call, replacing
     * any earlier entry with the same name.
     */
    private SSLSocketFactory _socketFactory;
    private SchemeRegistry _registry;
    /**
     * Reset to null before each request and set by process from the Location header.
     */
    private String mRedirectUrl;

    public BHttpConnection(BSyncInfos a_SyncInfos,
	           byte[] a_Buffer,
	           ISyncEvent a_SyncEvent,
                         ITransportParams a_HttpParams){
		super(a_SyncInfos,
		      a_SyncEvent,
		      a_HttpParams);
		mBuffer = a_Buffer;

    	// One parameter set shared by the connection manager and the client.
    	HttpParams a_httpParams= new BasicHttpParams();
    	
    	if (_syncInfos != null){
    	    // A proxy is used only off Wi-Fi with proxy management enabled, and only if the system
    	    // default host is non-empty and its port positive.
    	    if (!_syncInfos.isWifi() && _syncInfos.getHttpParams() != null
    		    && _syncInfos.getHttpParams().isProxyManagementEnabled()) {
    		String proxyHost = Proxy.getDefaultHost();
    		int proxyport = Proxy.getDefaultPort();
    		if (!TextUtils.isEmpty(proxyHost) && proxyport > 0) {
    		    if (AppConfig.DEBUG)
    			AndroidDBLogger.debug("BHttpConnection use proxy : " + proxyHost
    				+ " proxy port " + proxyport);
    		    HttpHost proxy = new HttpHost(proxyHost, proxyport);
    		    a_httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    		}
    	    }
	    // The same value serves as connect and read timeout; without sync infos both fall back to
	    // 60,000 ms.
	    HttpConnectionParams.setConnectionTimeout(a_httpParams, _syncInfos.getConnectionTimeout());
	    HttpConnectionParams.setSoTimeout(a_httpParams, _syncInfos.getConnectionTimeout());	   
	}
	else {
	    HttpConnectionParams.setConnectionTimeout(a_httpParams, 60 * 1000);
	    HttpConnectionParams.setSoTimeout(a_httpParams, 60 * 1000);
	}

	KeyStore trustStore;
	try {
	    // An empty keystore (load with null stream) only satisfies the superclass constructor;
	    // trust decisions come from EasySSLSocketFactory's own TLS context.
	    trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	    trustStore.load(null, null);
	    _socketFactory = new EasySSLSocketFactory(trustStore);
	    _socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    HttpProtocolParams.setVersion(a_httpParams, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(a_httpParams, "UTF-8");
	    // Without Expect: 100-continue, request bodies are sent at once instead of waiting for an
	    // interim reply.
	    a_httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	    _registry = new SchemeRegistry();
	    // The registry is still empty here; send adds schemes before each request.
	    ClientConnectionManager ccm = new ThreadSafeClientConnManager(a_httpParams, _registry);
	    if (_syncInfos != null){
		boolean manageCookies = false;
		if (_syncInfos.getHttpParams() != null){
		    manageCookies = _syncInfos.getHttpParams().areCookiesEnabled();
		}
		mClient = new BHttpClient((Context)_syncInfos.getContext(), manageCookies, ccm, a_httpParams);
            } else {
                mClient = new BHttpClient(null, false, ccm, a_httpParams);
            }
	} catch (KeyStoreException e) {
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	} catch (CertificateException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (KeyManagementException e) {
	    e.printStackTrace();
	} catch (UnrecoverableKeyException e) {
	    e.printStackTrace();
	}
    }

    /**
     * May be a different array from the one passed to the constructor once send has replaced it.
     */
    public byte[] getResult(){
    	return mBuffer;
    }

    /**
     * Aborts the request only while send is running; otherwise _post is null and nothing happens.
     */
    public void closeHttpConnection(){
	if (_post != null)
	    _post.abort();
    }

    // Set the header fields
    protected void addHTTPHeaderField(Object a_Connection, String a_Name, String a_Value){
		// a_Connection must be an HttpRequestBase; setHeader overwrites an existing header of the
		// same name.
		HttpRequestBase conn = (HttpRequestBase)a_Connection;
		conn.setHeader(a_Name, a_Value);
    }

    // fait le call en http/https avec envoi donne et recoit un InputStream pour la reponse
    protected int send(String a_Url, byte[] a_Data) throws IOException, SyncException {
        // Returns the number of body bytes read into mBuffer, or 0 if stopped.
        int sizeSend = 0;
        StatusLine status = null;
	InputStream inputStream = null; 
	int bytesRead = 0;
	int size = 0;
	try {
	    // Stop is checked before any request is built.
	    if (_stop)
			return 0;
	    
	    if (a_Data != null && a_Data.length > 0) {
		sizeSend = a_Data.length;
	    }

	    // A forced PUT wins; otherwise POST when there is data or POST is forced; otherwise GET.
	    // Example: an empty array with forcePOST gives a POST with no entity and sizeSend 0.
	    if (_httpParams != null && _httpParams.getForcePUT()) {
		_post = new HttpPut(a_Url);
	    } else if (sizeSend > 0 || (_httpParams != null && _httpParams.getForcePOST())){
	    	_post = new HttpPost(a_Url);
	    } else {
		sizeSend = 0;
		_post = new HttpGet(a_Url);
	    } 
	    
	    if (_syncInfos != null) {
	    	// Per-request read timeout overriding the client default.
	    	_post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, new Integer(_syncInfos.getConnectionTimeout()));
	    }
	    else {
	    	_post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
	    }

	    setHTTPHeaderFields(_post, sizeSend);
	    // Bytes are counted before execution, so failed requests are counted too.
	    _sizeSent += sizeSend;

	    // Data implies PUT or POST here, since GET is only chosen with sizeSend 0, so the cast
	    // holds.
	    if (sizeSend > 0){
	    	((HttpEntityEnclosingRequestBase)_post).setEntity(new ByteArrayEntity(a_Data));
	    }
	    
	    HttpResponse response;
	    try {
	    	// Cleared so a Location from an earlier call cannot be reported for this one.
	    	mRedirectUrl = null;
	    	mClient.addResponseInterceptor(this);
	    	mClient.setRedirectHandler(this);

	    	URI uri = _post.getURI();
	    	int port = uri.getPort();
	    	String scheme = uri.getScheme();
	    	
	    	// HTTPS defaults to port 443 and registers both https and http with that port; the
	    	// request runs against an explicit host built from URI host, port and scheme.
	    	if (scheme.equalsIgnoreCase("https")) {
	    	    if (port == -1) {
	    		port = 443;
	    	    }
	    	    _registry.register(new Scheme("https", _socketFactory, port));
	    	    _registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
	    	    
	    	    if(AppConfig.DEBUG){
	    		Log.d("PHONEBACKUP", "send scheme & port => " + scheme + " : " + port);
	    	    }
	    	    HttpHost targetpost = new HttpHost(uri.getHost(), port, scheme);
	    	    response = mClient.executeWithCookies(targetpost, _post);
	    	    
	    	} else {
	    	    if (port == -1) {
	    		port = 80;
	    	    }
	    	    _registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
	    	    response = mClient.executeWithCookies(_post);
	    	}
	    } catch (SSLException e) {
	    	Log.e("PHONEBACKUP_SRV", "send() SSLException.", e);
	    	throw new SyncException(28, e.toString());
	    } catch (Exception e) {
	    	if (AppConfig.DEBUG)
	    	    AndroidDBLogger.error(e);
	    	throw new SyncException(16, e.toString());
	    }

	    // Stopped during execution: abort and return 0 without reading the body.
	    if (_stop) {
	    	_post.abort();
	    	return 0;
	    }

	    status = response.getStatusLine();
	    
	    // Verify retcode
	    int ret = -2;
	    
	    // With no status line the code checks are skipped and the body is read as for a success.
	    if (status != null){
		ret = status.getStatusCode();
		if (AppConfig.DEBUG) {
		    AndroidDBLogger.debug("Response code has been get = " + ret);
		}
		// Every status, including errors, is passed to the transport params.
		if (_httpParams != null){
		    _httpParams.setResponseCode(ret);
		}
		// Any non-2xx code aborts and throws. 301/302/307 give HttpRedirectException 24 only if
		// process captured a Location, else 16. 401 gives 25, 403 gives 26, 500/502/503/504 give
		// 27, and others give 16 with the code, e.g. "(404)".
		if (ret < 200 || ret >= 300) {
		    _post.abort();
		    
		    if (AppConfig.DEBUG) {
			AndroidDBLogger.debug("Http retcode : " + ret);
		    }
		    
		    if (mRedirectUrl != null && (ret == 307 || ret == 302 || ret == 301)) {
			throw new HttpRedirectException(24, mRedirectUrl);
		    } else if (ret == 401) {
			throw new SyncException(25, "Bad credentials (401)");
		    } else if (ret == 403) {
			throw new SyncException(26, "Forbidden (403)");
		    } else if (ret == 500 || ret == 502 || ret == 503 || ret == 504) {
			throw new SyncException(27, "Forbidden (500, 502, 503, 504)");
		    } else if (ret == 403) {
			throw new SyncException(26, "Forbidden (403)");
		    } else {
			throw new SyncException(16, "Commnunication error: (" + ret + ")");
		    }
		}
	    }
	    // Si vient jusque ici, appel du listener
	    if (_syncEvent != null) {
		// The field is cleared after the first successful response, so the event fires at most
		// once per connection object.
		_syncEvent.event(2, 0, null);
		_syncEvent = null;
	    }

	    // Without an entity, inputStream stays null and size 0.
	    HttpEntity entity = response.getEntity(); 
	    if (entity != null) {
	    	inputStream = entity.getContent();
	    	// getContentLength returns -1 when the length is unknown.
	    	size = (int)entity.getContentLength();
	    }
	    else if (AppConfig.DEBUG) {
	    	AndroidDBLogger.debug("httpResponse has no entity");
	    }
	    
	    // Unknown content length: fall back to the "contentSize" header
	    if (size == -1) {
            // A non-numeric header value throws NumberFormatException, caught below as code 16.
            Header headerTemp = response.getFirstHeader("contentSize");
            String temp;
            if (headerTemp != null) {
            	if ((temp = headerTemp.getValue()) != null) {
            		size = Integer.parseInt(temp);
            	}
            }
	    }
	    int temp = 0;
	    bytesRead = 0;
	    
	    // Reads exactly size bytes into the caller's buffer when it fits; an early end of stream
	    // leaves bytesRead below size, and bytes past bytesRead keep older content.
	    if (size > 0) {
		if (mBuffer != null && size <= mBuffer.length) {
		    while (bytesRead != size) {
                        temp = inputStream.read(mBuffer, bytesRead, size - bytesRead);
                        if (temp == -1) {
                            break;
                        } else {
                            bytesRead += temp;
                        }
		    }
		} else {
		    // Grow with the data actually received rather than the announced size
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    // Each read is capped at the bytes still due, so size 2500 reads 1024, 1024, then 452.
		    byte[] buf = new byte[1024];
		    while (bytesRead != size) {
                        temp = inputStream.read(buf, 0, Math.min(buf.length, size - bytesRead));
                        if (temp == -1) {
                            break;
                        } else {
                            bos.write(buf, 0, temp);
                            bytesRead += temp;
                        }
		    }
		    mBuffer = bos.toByteArray();
		}
		// Adds the announced size.
		_sizeReceived += size;
	    } else {

		// With unknown or zero length, reads to end of stream into a new array; bytesRead stays 0,
		// so send returns 0 and the length is that of getResult().
		if (inputStream != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			try {
				for (int n; (n = inputStream.read(buf)) != -1; ) {
					bos.write(buf, 0, n);
				}
			} finally {
				inputStream.close();
			}

			mBuffer = bos.toByteArray();
			size = mBuffer.length;
		}

		// An empty body is error 16 unless the params allow empty responses.
		if (size <= 0){
			if (AppConfig.DEBUG)
				AndroidDBLogger.debug("We receive no data");
			boolean allowsEmptyResponse = false;
			if (_httpParams != null)
	    		allowsEmptyResponse = _httpParams.allowsEmptyResponse();
			if (!allowsEmptyResponse)
	    		throw new SyncException(16, "No data");
		}
	    }
	    if (inputStream != null) {
		inputStream.close();
	    }

	} catch (SyncException se) {
	    // Rethrown unchanged so the handlers below do not rewrap its code as 23 or 16.
	    throw se;
        } catch (IOException e) {
            if (AppConfig.DEBUG) {
         	    AndroidDBLogger.debug("IOException : ");
         	    AndroidDBLogger.debug(e);
         	}
	    // Read or close failures map to code 23.
	    throw new SyncException(23, e.toString());
        } catch (Throwable ee) {
            if (AppConfig.DEBUG) {
        	    AndroidDBLogger.debug("UnknownException : ");
        	    AndroidDBLogger.debug(ee);
        	}
            // Anything else, such as a parse or cast failure, maps to code 16.
            throw new SyncException(16, ee.toString());
        } finally {

	    if (AppConfig.DEBUG) {
            	AndroidDBLogger.debug("BHttpConnection.send(): size received = "
						                         + size
						                         + ", bytesRead = "
						                         + bytesRead);
	    }
	        if (inputStream != null){
	            try {
                	inputStream.close();
	            }
	            catch (IOException ioe){
	                if (AppConfig.DEBUG) {
        	                AndroidDBLogger.debug("IOException on inputStream.close() : ");
        	                AndroidDBLogger.debug(ioe);
    	        	}
	            }
	        }
            // Cleared so closeHttpConnection has nothing to abort once send returns.
            _post = null;
	}
	return bytesRead;
    }

    /**
     * A class for Hostname Verifier TrustManager and SocketFactory.
     */
    public class EasySSLSocketFactory extends SSLSocketFactory {
    	
    	/**
    	 * TLS context initialised in the constructor; sockets come from it rather than from the
    	 * superclass.
    	 */
    	SSLContext sslContext = SSLContext.getInstance("TLS");
    	
    	/**
    	 * The truststore goes only to the superclass constructor.
    	 */
    	public EasySSLSocketFactory(KeyStore truststore)
    		throws NoSuchAlgorithmException, KeyManagementException,
    	    KeyStoreException, UnrecoverableKeyException {
    	    	
    	    super(truststore);

    	    // Certificate checks are delegated to the platform's default trust manager
    	    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    	    // A null keystore selects the platform's default CA store; the first manager is cast
    	    // to X509TrustManager.
    	    tmf.init((KeyStore) null);
    	    final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
    	    
    	    // Each method logs, then delegates, so it accepts exactly what the default manager
    	    // accepts.
    	    TrustManager tm = new X509TrustManager() {

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					if(AppConfig.DEBUG)
						 AndroidDBLogger.debug("checkClientTrusted");
					if(chain != null && !TextUtils.isEmpty(authType)){
						if(AppConfig.DEBUG)
							 AndroidDBLogger.debug("checkClientTrusted chain " + chain.toString()
								  + " authType " + authType);
					}
					defaultTrustManager.checkClientTrusted(chain, authType);
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					if(AppConfig.DEBUG)
						 AndroidDBLogger.debug("checkServerTrusted");
					if(chain != null && !TextUtils.isEmpty(authType)){
						if(AppConfig.DEBUG)
							 AndroidDBLogger.debug("checkServerTrusted chain " + chain.toString()
								  + " authType " + authType);
					}
					defaultTrustManager.checkServerTrusted(chain, authType);
				}

				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				    if(AppConfig.DEBUG)
						 AndroidDBLogger.debug("getAcceptedIssuers ");
				    return defaultTrustManager.getAcceptedIssuers();
				}
    	    };
    	    
    	    // No key managers, so no client certificate; null randomness source selects the
    	    // default.
    	    sslContext.init(null, new TrustManager[] { tm }, null);
    	}
    	
	/**
	 * Writes the given name into the address's private hostName field by reflection; any failure
	 * is ignored and the socket is used unchanged.
	 */
	private void injectHostname(Socket socket, String hostname) {
		try {
			Field field = InetAddress.class.getDeclaredField("hostName");
			field.setAccessible(true);
			field.set(socket.getInetAddress(), hostname);
		}
		catch(Exception ignored){ }
	}

    	@Override
    	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
    		throws IOException, UnknownHostException {
    		
		// SDK is a string, parsed to compare against level 14.
		if (Integer.parseInt(Build.VERSION.SDK) < 14) { // It's Build.VERSION_CODES.ICE_CREAM_SANDWICH
			injectHostname(socket, host);
		}
		// Layers TLS over the existing plain socket, then verify runs the handshake and throws
		// SSLException if the certificate does not match host under the browser-compatible rule
		// set in the constructor.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
    	}
    	
    	@Override
    	public Socket createSocket() throws IOException {
    		// Unconnected socket from the same TLS context.
    		return sslContext.getSocketFactory().createSocket();
    	}
    }

		/**
		 * Not consulted while isRedirectRequested returns false.
		 */
		public URI getLocationURI(HttpResponse response, HttpContext context)
				throws ProtocolException {
			if(AppConfig.VERBOSE) BSyncDBLogger.debug("BHttpConnection getLocationURI return null");
			return null;
		}

		/**
		 * Returning false hands a 3xx response back to send, which turns it into
		 * HttpRedirectException.
		 */
		public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			if(AppConfig.VERBOSE) BSyncDBLogger.debug("BHttpConnection isRedirectRequested return false");
			return false;
		}

		/**
		 * Runs on each response before send sees it, keeping the Location of 301/302/307; without
		 * that header mRedirectUrl stays null and send reports 16.
		 */
		public void process(HttpResponse response, HttpContext context)
				throws HttpException, IOException {
			if(AppConfig.VERBOSE) BSyncDBLogger.debug("BHttpConnection process response");
			int status = response.getStatusLine().getStatusCode();
			if(status == 307 || status == 302 || status == 301) {
				if(AppConfig.DEBUG) BSyncDBLogger.debug("BHttpConnection process redirect response");
				Header a_LocationHeader = response.getFirstHeader(REDIRECT_HEADER);
				if (a_LocationHeader != null) {
	    	    	mRedirectUrl = a_LocationHeader.getValue();
	    	    	if(AppConfig.DEBUG) BSyncDBLogger.debug("BHttpConnection process redirect url is " + mRedirectUrl);
				}
			}
		}

    /**
     * These getters return parse's values, -1 after a malformed header.
     */
    protected int getOffset(){
        return _offset;
    }

    protected int getSize(){
        return _size;
    }

    protected int getPacketCount(){
        return _packageCount;
    }

    protected int getPacketPos(){
        return _packagePos;
    }

    /**
     * Expects "count,pos,offset,size", so "3,1,2048,1024" gives count 3, pos 1, offset 2048, size
     * 1024. A non-numeric token throws NumberFormatException after the earlier fields are already
     * set.
     */
    private void parse(String a_HeaderPkg){
        String[] s_Tokens = BUtils.split(a_HeaderPkg, ',', false);
        if ((s_Tokens != null) && (s_Tokens.length == 4)){
            _packageCount = Integer.parseInt(s_Tokens[0]);
            _packagePos   = Integer.parseInt(s_Tokens[1]);
            _offset       = Integer.parseInt(s_Tokens[2]);
            _size         = Integer.parseInt(s_Tokens[3]);
        } else {
            _packageCount = -1;
            _packagePos   = -1;
            _offset       = -1;
            _size         = -1;
        }
    }
}
