/*
 * Extends the Apache HTTP client so its cookies survive restarts. When cookies are enabled, each
 * constructor loads saved cookies from a private app file, and the executeWithCookies methods
 * rewrite that file whenever a response carries Set-Cookie headers. Cookies are written through an
 * inner serializable wrapper that stores their fields one by one, and are read back as basic
 * client cookies, dropping any that have already expired. A cookie whose name matches the excluded
 * name is kept in memory but never written. makeRequest sends GET requests carrying a header built
 * from stored cookies named wassup.
 */
package com.dalvato.tools;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.sync.SyncManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;

public class BHttpClient extends DefaultHttpClient
{
    private static final String TAG = "BHttpClient - ";

    /** Cookie saving file name */
    public static final String FILENAME_COOKIE_STORE = "cookiestore";
    
    /** Context */
    private Context mContext = null;

    /** Are cookies supported. */
    private boolean mCookiesEnabled = false;

    /** the cookie to exclude in cookie persistence */
    private String mExcludedCookie;

    /**
     * Constructor.
     * 
     * @param a_Context the context to use for cookie persistence
     * @param a_CookiesEnabled are cookies supported
     */
    public BHttpClient(Context a_Context, boolean a_CookiesEnabled)
    {
        super();
        // A null context makes every later load and save do nothing, since both methods check it
        // first.
        mContext = a_Context;
        mCookiesEnabled = a_CookiesEnabled;
        
        // Saved cookies are loaded only here, at construction; turning cookies on later through
        // setCookieEnable does not load them.
        if (mCookiesEnabled == true)
        {
            deserializeCookies();
        }
    }
    
    /**
     * Constructor.
     * 
     * @param a_Context the context to use for cookie persistence
     * @param a_CookiesEnabled are cookies supported
     */
    public BHttpClient(Context a_Context, boolean a_CookiesEnabled, ClientConnectionManager a_Conman, HttpParams a_HttpParams)
    {
        super(a_Conman, a_HttpParams);
        // mExcludedCookie stays null in this constructor, so every cookie is persisted.
        mContext = a_Context;
        mCookiesEnabled = a_CookiesEnabled;

        if (mCookiesEnabled == true)
        {
            deserializeCookies();
        }
    }
    
    /**
     * Constructor
     * @param a_Context the context to use for cookie persistence
     * @param a_CookiesEnabled 
     * @param a_HttpParams HTTP parameters to use
     * @param a_ExcludedCookie do not persist this cookie
     */
    public BHttpClient(Context a_Context, boolean a_CookiesEnabled, HttpParams a_HttpParams, String a_ExcludedCookie)
    {
        super(a_HttpParams);
        mContext = a_Context;
        mCookiesEnabled = a_CookiesEnabled;
        // Matched without regard to case when saving; when null, nothing is excluded.
        mExcludedCookie = a_ExcludedCookie;

        if (mCookiesEnabled == true)
        {
            deserializeCookies();
        }
    }

    /**
     * @param a_Host
     * @param a_Request
     * @return the response to use
     * @throws ClientProtocolException
     * @throws IOException
     * @see org.apache.http.impl.client.AbstractHttpClient#execute(org.apache.http.HttpHost, org.apache.http.HttpRequest)
     */
    public HttpResponse executeWithCookies(HttpHost a_Host, HttpUriRequest a_Request) throws ClientProtocolException, IOException
    {
    	// t0 stays 0 unless DEBUG is set, and only the DEBUG log reads it.
    	long t0 = 0;
    	if (AppConfig.DEBUG)
    	{
    		t0 = System.currentTimeMillis();
    		Log.d("PHONEBACKUP", "PERFS BHttpClient.executeWithCookies() BEGIN (send data to server)");
    	}
    	
        // The default client applies the response's Set-Cookie headers to its cookie store during
        // execute, so the store already holds the new cookies when they are saved below.
        HttpResponse response = super.execute(a_Host, a_Request);
        
    	if (AppConfig.DEBUG)
    	{
    		Log.d("PHONEBACKUP", "PERFS BHttpClient.executeWithCookies() END (receive response from server) duration = "+(System.currentTimeMillis()-t0));
    	}
        
        if (mCookiesEnabled == true)
        {
            Header[] cookies = response.getHeaders("Set-Cookie");
            
            // Only a response that sets a cookie triggers a rewrite, and then the whole store is
            // written, not just the new cookies.
            if ((cookies != null) && 
                    (cookies.length > 0))
            {
                serializeCookies();
            }
        }
        
        return response;
    }

    /**
     * Executes the given method and saves the cookies if the response sets any.
     * 
     * @param a_Request the method to be executed.
     * @return the response given by the HTTP engine.
     * @throws ClientProtocolException
     * @throws IOException
     */
    public HttpResponse executeWithCookies(HttpUriRequest a_Request) throws ClientProtocolException, IOException
    {
    	long t0 = 0;
    	if (AppConfig.DEBUG)
    	{
    		t0 = System.currentTimeMillis();
    		Log.d("PHONEBACKUP", "PERFS BHttpClient.executeWithCookies() BEGIN (send data to server)");
    	}

        // Same flow as the overload above, with the target host taken from the request's URI.
        HttpResponse response = super.execute(a_Request);
        
    	if (AppConfig.DEBUG)
    	{
    		Log.d("PHONEBACKUP", "PERFS BHttpClient.executeWithCookies() END (receive response from server) duration = "+(System.currentTimeMillis()-t0));
    	}

        if (mCookiesEnabled == true)
        {
            Header[] cookies = response.getHeaders("Set-Cookie");
            
            if ((cookies != null) && 
                    (cookies.length > 0))
            {
                serializeCookies();
            }
        }
        
        return response;
    }

    /**
     * Is there a cookie with the specified name?
     * 
     * @param a_Name the cookie name to look for
     * @return True if there is a cookie with this name, False otherwise
     */
    public boolean hasCookie(String a_Name)
    {
        boolean bRet = false;
        
        List<Cookie> cookieList = getCookieStore().getCookies();
        for (Cookie c : cookieList)
        {
            // The match is exact and case-sensitive, unlike the case-insensitive exclusion check
            // used when saving; the loop stops at the first match.
            if (c.getName().equals(a_Name) == true)
            {
                bRet = true;
                break;
            }
        }
        
        if (AppConfig.DEBUG)
        {
            Log.v("PHONEBACKUP_SRV", TAG+"hasCookie " + a_Name + ": " + bRet);
        }
        
        return bRet;
    }
    
    /**
     * Remove all cookies and update the cookie store.
     */
    public void removeAllCookies()
    {
        // Clearing and then saving writes an empty list to the file, so a later deserialize
        // restores no cookies.
        getCookieStore().clear();
        serializeCookies();
        
        if (AppConfig.DEBUG)
        {
            Log.v("PHONEBACKUP_SRV", TAG+"all cookies removed");
        }
    }
    
    /**
     * Serialize cookies to a private application file.
     */
    public void serializeCookies() 
    {
    	long t0 = 0;
    	if (AppConfig.DEBUG)
    	{
    		t0 = System.currentTimeMillis();
    		Log.d("PHONEBACKUP", "PERFS BHttpClient.serializeCookies() BEGIN");
    	}

    	List<Cookie> cookieList = getCookieStore().getCookies();
        ObjectOutputStream out = null;

        if (AppConfig.DEBUG)
        {
            Log.v("PHONEBACKUP_SRV", TAG+"serializeCookies");
        }
        
        // Without a context nothing is built or written, and the in-memory store is left as it is.
        if (mContext != null)
        {
            ArrayList<SerializableCookie> sCookieList = new ArrayList<SerializableCookie>();
            // Excluded cookies stay in the in-memory store and still go out on requests; they are
            // only left out of the file.
            for (Cookie cookie : cookieList)
            {
                // do not persist this cookie
                if (mExcludedCookie != null &&
                        mExcludedCookie.equalsIgnoreCase(cookie.getName()))
                {
                    continue;
                }

                if (AppConfig.DEBUG)
                {
                    Log.v("PHONEBACKUP_SRV", TAG+"serializing cookie: " + cookie);
                }
    
                // Each cookie goes through the wrapper, whose writeObject records its fields one
                // by one.
                sCookieList.add(new SerializableCookie(cookie));
            }

            // save cookies
            
            try
            {
                // MODE_PRIVATE replaces any existing file, so the file holds the full current list
                // rather than additions to it.
                out = new ObjectOutputStream(mContext.openFileOutput(FILENAME_COOKIE_STORE, 
                                                                          Context.MODE_PRIVATE));
                out.writeObject(sCookieList);
                out.close();
            }
            catch (Exception e)
            {
                // Any failure is logged and swallowed; the in-memory store is unaffected and the
                // caller is not told.
                Log.e("PHONEBACKUP_SRV", TAG+"serialize", e);
            }
            finally
            {
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        Log.e("PHONEBACKUP_SRV", TAG+"serialize", e);
                    }
                }
            }
        }

    	if (AppConfig.DEBUG)
    	{
    		Log.d("PHONEBACKUP", "PERFS BHttpClient.serializeCookies() END duration = "+(System.currentTimeMillis()-t0));
    	}
    }
    
    /**
     * Deserialize cookies from a private application file, skipping expired ones.
     */
    public void deserializeCookies()
    {
        ObjectInputStream in = null;

        if (AppConfig.DEBUG)
        {
            Log.v("PHONEBACKUP_SRV", TAG+"deserializeCookies");
        }

        if (mContext != null)
        {
            try
            {
                in =  new ObjectInputStream(mContext.openFileInput(FILENAME_COOKIE_STORE));
                @SuppressWarnings("unchecked")
				ArrayList<SerializableCookie> sCookieList = (ArrayList<SerializableCookie>)in.readObject();
                in.close();

                for (SerializableCookie sCookie : sCookieList)
                {
                    Cookie cookie = sCookie.getCookie();
                    // A cookie with no expiry date is always kept; one whose expiry is before now
                    // is dropped. For example, an expiry of 1000 ms with the clock at 2000 ms is
                    // skipped.
                    if (cookie.getExpiryDate() != null && cookie.getExpiryDate().getTime() < System.currentTimeMillis())
                    {
                        if (AppConfig.DEBUG)
                        {
                            Log.v("PHONEBACKUP_SRV", TAG+"cookie " + cookie.getName() + " expired");
                        }
                    }
                    else
                    {
                        if (AppConfig.DEBUG)
                        {
                            Log.v("PHONEBACKUP_SRV", TAG+"deserializing cookie: " + cookie);
                        }

                        // Restored cookies are added to whatever the store already holds; a cookie
                        // with the same name, domain and path replaces the earlier one.
                        getCookieStore().addCookie(cookie);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                if (AppConfig.DEBUG)
                {
                	// A missing file, as before any save, is only logged in DEBUG and leaves the
                	// store unchanged.
                	Log.d("PHONEBACKUP_SRV", TAG+"deserialize - file "+FILENAME_COOKIE_STORE+" not found");
                }
            }
            catch (Exception e)
            {
                // Other failures, such as an unreadable file, are logged; cookies added before the
                // failure stay in the store.
                Log.e("PHONEBACKUP_SRV", TAG+"deserialize", e);
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        Log.e("PHONEBACKUP_SRV", TAG+"deserialize", e);
                    }
                }
            }
        }
    }
    
    /**
	 * @param a_CookieEnable
	 */
	public void setCookieEnable(boolean a_CookieEnable)
	{
		// Only changes whether later responses trigger saving; it neither loads nor saves cookies
		// now.
		mCookiesEnabled = a_CookieEnable;
		
	}


	/**
     * Serializable cookie.
     */
    private class SerializableCookie
    implements Serializable
    {
        /**
         * For serialization.
         */
        private static final long serialVersionUID = 1559103655681236818L;
        
        /** Cookie */
        private Cookie mCookie = null;
        
        /**
         * Constructor.
         * 
         * @param a_Cookie
         */
        public SerializableCookie(Cookie a_Cookie)
        {
            mCookie = a_Cookie;
        }
        
        /**
         * Cookie getter.
         * 
         * @return Cookie
         */
        public Cookie getCookie()
        {
            return mCookie;
        }
        
        /**
         * The order written here must match readObject exactly; adding or reordering a field makes
         * files already on disk unreadable.
         */
        private void writeObject(ObjectOutputStream a_Out) throws IOException
        {
            a_Out.writeObject(mCookie.getName());
            a_Out.writeObject(mCookie.getValue());
            a_Out.writeInt(mCookie.getVersion());
            a_Out.writeObject(mCookie.getDomain());
            a_Out.writeObject(mCookie.getPath());
            a_Out.writeObject(mCookie.getExpiryDate());
            a_Out.writeObject(mCookie.getComment());
            a_Out.writeBoolean(mCookie.isSecure());
        }

        private void readObject(ObjectInputStream a_In) throws ClassNotFoundException, IOException
        {
            // Java evaluates arguments left to right, so the first object read is the name and the
            // second is the value, matching writeObject.
            BasicClientCookie cookie = new BasicClientCookie((String) a_In.readObject(), (String) a_In.readObject());
            cookie.setVersion(a_In.readInt());
            cookie.setDomain((String) a_In.readObject());
            cookie.setPath((String) a_In.readObject());
            cookie.setExpiryDate((Date) a_In.readObject());
            cookie.setComment((String) a_In.readObject());
            cookie.setSecure(a_In.readBoolean());
            // The restored cookie is always a BasicClientCookie, whatever concrete type was saved.
            mCookie = cookie;
        }
    }	
    
    /**
     * Sends a GET request with a WASSUP header built from each "wassup" cookie.
     * 
     * @throws ClientProtocolException
     * @throws IOException
     */    
    public HttpResponse makeRequest(String a_Request) throws ClientProtocolException, IOException
    {
		// Stays null when no stored cookie is named wassup, so the caller gets null instead of a
		// response.
		HttpResponse httpResponse = null;
    	List <Cookie> lstCookies = this.getCookieStore().getCookies();
    	
    	for (Cookie c : lstCookies) {
    		System.out.println("======Name="+c.getName());
    		// The name match is exact and case-sensitive; a GET is sent for each matching cookie
    		// and only the last response is returned.
    		if(c.getName().equals("wassup")) {
    			String uagent = SyncManager.getUserAgent("SyncClient");
    			String wassupID = c.getValue();
    			String domain = c.getDomain();
    			HttpGet httpGet = new HttpGet(a_Request);
		    	// The value is followed directly by the domain with no separator; for example,
		    	// value v1 and domain d1 give v1d1.
		    	httpGet.addHeader("WASSUP", wassupID+c.getDomain());
		    	httpGet.addHeader("User-Agent", uagent );
		    	
		    	// The previous response body is consumed before the next request so that its
		    	// connection can be released.
		    	if (httpResponse != null && httpResponse.getEntity() != null)
		    	{
		    		httpResponse.getEntity().consumeContent();
		    	}
		    	// This uses plain execute, so cookies set by these responses are not saved to the
		    	// file.
		    	httpResponse = ( HttpResponse) super.execute(httpGet);
    		}
    	}

    	return httpResponse;
    }
}
