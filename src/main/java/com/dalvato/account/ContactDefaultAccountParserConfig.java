package com.dalvato.account;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the default account settings for each manufacturer and model from the <account> elements
 * of an XML resource or asset.
 */
public class ContactDefaultAccountParserConfig
{
	private static final String	TAG	= ContactDefaultAccountParserConfig.class.getSimpleName() + " - ";

	/**
	 * One <account> element. Any attribute missing from the XML stays null.
	 */
	public class DefaultAccount
	{
		public String _Manufacturer;
		public String _Model;
		public String _Name;
		public String _Type;
	}
	
	/**
	 * Kept in document order. The list is never cleared, so each loadAndParse call appends to it.
	 */
	private List<DefaultAccount> _defaultAccounts;
	
	private DefaultAccount _currentDefaultAccount;
	
	/**
     *
     * Constructor
     */
    public ContactDefaultAccountParserConfig()
    {
    	_defaultAccounts = new ArrayList<DefaultAccount>();
    }
    
    /**
     *
     * Load the resource, and then parse the resulting xml file
     * @param a_Context : the given context
     */
	public void loadAndParse(Context a_Context)
    {
		loadAndParse(a_Context, R.xml.default_account);
    }

	/**
     *
     * Load the resource, and then parse the resulting xml file
     * @param a_Context : the given context
     * @param a_XmlResourceId : the XML Id
     */
	public void loadAndParse(Context a_Context, int a_XmlResourceId)
    {
    	// A resource id of 0 means there is no file, and nothing is parsed.
    	if (a_XmlResourceId != 0)
    	{
    		XmlResourceParser xrp = a_Context.getResources().getXml(a_XmlResourceId);
    		loadAndParse(a_Context, xrp);
    		xrp.close();
    	}
    }

	/**
     *
     * Load the resource, and then parse the resulting xml file
     * @param a_Context : the given context
     * @param a_XmlResourceName : the XML Resource name
     */
    public void loadAndParse(Context a_Context, String a_XmlResourceName)
    {
		// An empty name and a missing asset both leave the list unchanged. Only debug builds log
		// them.
		if (TextUtils.isEmpty(a_XmlResourceName))
		{
			// Specific Logs for debug mode
			if (AppConfig.DEBUG)
			{
				Log.e("PHONEBACKUP_SRV", TAG + "loadAndParse - a_XmlResourceName EMPTY");
			}
		}
		else
		{
			try
            {
				XmlResourceParser xrp = a_Context.getAssets().openXmlResourceParser(a_XmlResourceName);
	    		loadAndParse(a_Context, xrp);
	    		xrp.close();
            }
            catch (IOException e)
            {
				// Specific Logs for debug mode
				if (AppConfig.DEBUG)
				{
					Log.d("PHONEBACKUP_SRV", TAG + "loadAndParse - " + a_XmlResourceName + " not found");
				}
            }
		}
    }

	/**
     *
     * Parse the resulting xml file
     * @param a_Context : the given context
     * @param a_Parser : the XML Parser
     */
    private void loadAndParse(Context a_Context, XmlResourceParser a_Parser)
    {
    	// Outside debug builds, IO and XML errors end parsing without any log. Entries read before
    	// the error are kept.
    	try
		{
			int eventType = a_Parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlResourceParser.START_DOCUMENT:
					break;

				case XmlResourceParser.START_TAG:
					{
						if (a_Parser.getName().equalsIgnoreCase("account"))
						{
							// A new entry is made at each <account> start tag and added to the
							// list only at its end tag.
							_currentDefaultAccount = new DefaultAccount();
					    	for (int i=0; i<a_Parser.getAttributeCount(); i++)
					    	{
					    		String strParamName = a_Parser.getAttributeName(i);
								
					    		if (strParamName.equalsIgnoreCase("manufacturer"))
					    		{
					    			_currentDefaultAccount._Manufacturer = a_Parser.getAttributeValue(i);
					    		}
					    		else if (strParamName.equalsIgnoreCase("model"))
					    		{
					    			_currentDefaultAccount._Model = a_Parser.getAttributeValue(i);
					    		}
					    		else if (strParamName.equalsIgnoreCase("type"))
					    		{
					    			_currentDefaultAccount._Type = a_Parser.getAttributeValue(i);
					    		}
					    		else if (strParamName.equalsIgnoreCase("name"))
					    		{
					    			_currentDefaultAccount._Name = a_Parser.getAttributeValue(i);
					    		}
					    	}
					    	// Specific Logs for debug mode
					    	if (AppConfig.DEBUG)
					    	{
					    		Log.d("PHONEBACKUP_SRV", TAG + "loadAndParse - manufacturer = " + _currentDefaultAccount._Manufacturer);
					    		Log.d("PHONEBACKUP_SRV", TAG + "loadAndParse - model        = " + _currentDefaultAccount._Model);
					    		Log.d("PHONEBACKUP_SRV", TAG + "loadAndParse - type         = " + _currentDefaultAccount._Type);
					    		Log.d("PHONEBACKUP_SRV", TAG + "loadAndParse - name         = " + _currentDefaultAccount._Name);
					    	}
						}
					}
					break;

				case XmlResourceParser.TEXT:
					break;

				case XmlResourceParser.END_TAG:
					{
						if (a_Parser.getName().equalsIgnoreCase("account"))
						{
							_defaultAccounts.add(_currentDefaultAccount);
							_currentDefaultAccount = null;
						}
					}
					break;
				}
				eventType = a_Parser.next();
			}
		}
		catch (IOException ex)
		{
			// Specific Logs for debug mode
	    	if (AppConfig.DEBUG)
	    	{
	    		Log.e("PHONEBACKUP", "SyncConfig", ex);
	    	}
		}
		catch (XmlPullParserException ex)
		{// Specific Logs for debug mode
	    	if (AppConfig.DEBUG)
	    	{
	    		Log.e("PHONEBACKUP", "SyncConfig", ex);
	    	}
		}
    }

    /**
     *
     * Get the default account for the given manufacturer and model
     * @param a_Manufacturer : the device manufacturer
     * @param a_Model : the device model
     * @return the matching DefaultAccount, or null if none
     */
	public DefaultAccount getDefaultAccount(String a_Manufacturer, String a_Model)
    {
		// Specific Logs for debug mode
    	if (AppConfig.DEBUG)
    	{
    		Log.d("PHONEBACKUP_SRV", TAG + "getDefaultAccount for manufacturer = " + a_Manufacturer + " and model = " + a_Model);
    	}
		// Returns the first entry whose manufacturer and model both match, ignoring case. Entries
		// missing either value never match. A null argument never matches, so the result is null.
		DefaultAccount returned = null;
		for (int i=0; i<_defaultAccounts.size(); i++)
		{
			returned = _defaultAccounts.get(i);
			if ((returned != null) &&
				(returned._Manufacturer != null) && returned._Manufacturer.equalsIgnoreCase(a_Manufacturer) &&
				(returned._Model        != null) && returned._Model.equalsIgnoreCase(a_Model))
			{
				return returned;
			}
			else
			{
				// Cleared so that a non-matching last entry is not returned.
				returned = null;
			}
		}
		return returned;
    }
}
