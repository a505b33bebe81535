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
 * Collects a ContactAccount for each <account> element of an XML resource or asset. The list is
 * never cleared, so each loadAndParse call appends to it.
 */
public class ContactAccountParserConfig
{
	private static final String	TAG	= ContactAccountParserConfig.class.getSimpleName() + " - ";
	
	protected List<ContactAccount> _contactaccount;
	
	/**
	 * Account for the <account> element currently open. It is null between elements.
	 */
	protected ContactAccount _currentContactAccountComponent;
	
	/**
     *
     * Constructor
     */
    public ContactAccountParserConfig()
    {
    	_contactaccount = new ArrayList<ContactAccount>();
    }
    
    /**
     *
     * Load the resource, and then parse the resulting xml file
     * @param a_Context : the given context
     */
	public void loadAndParse(Context a_Context)
    {
		loadAndParse(a_Context, R.xml.account);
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
    		try
    		{
    			loadAndParse(a_Context, xrp);
    		}
    		finally
    		{
    			xrp.close();
    		}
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
				try
				{
					loadAndParse(a_Context, xrp);
				}
				finally
				{
					xrp.close();
				}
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
        try
		{
			int eventType = a_Parser.getEventType();
			// An IO or XML error ends the loop and is logged. Accounts collected before the error
			// stay in the list.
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
							// Attributes are read at the start tag, but the account is added only
							// at the matching end tag.
							_currentContactAccountComponent = parseContactAccount(a_Context, a_Parser);
						}
					}
					break;

				case XmlResourceParser.TEXT:
					break;

				case XmlResourceParser.END_TAG:
					{
						if (a_Parser.getName().equalsIgnoreCase("account"))
						{
							_contactaccount.add(_currentContactAccountComponent);
							_currentContactAccountComponent = null;
						}
					}
					break;
				}
				eventType = a_Parser.next();
			}
		}
		catch (IOException ex)
		{
			Log.e("PHONEBACKUP", "loadAndParse", ex);
		}
		catch (XmlPullParserException ex)
		{
			Log.e("PHONEBACKUP", "loadAndParse", ex);
		}
    }

    /**
     * Get the managed ContactAccountComponents list
     */
    public List<ContactAccount> getContactAccountComponents()
    {
		return _contactaccount;
    }
    
    /**
    *
    * This parse the XML account attributes and create the corresponding ContactAccount
    * 
    * @return the ContactAccount corresponding to this XML account
   	*
   	*/
	public static ContactAccount parseContactAccount(Context a_Context, XmlResourceParser a_Parser)
    {
        // Each account starts empty with its name hidden. Attribute names are matched ignoring
        // case, and unknown attributes are ignored.
        ContactAccount oContactAccountComponent = ContactAccountFactory.createEmpty(a_Context);
		oContactAccountComponent.setNameVisible(false);
		for (int i=0; i<a_Parser.getAttributeCount(); i++)
		{
			
			String strParamName = a_Parser.getAttributeName(i);
			
			if (strParamName.equalsIgnoreCase("displayname"))
			{
				String strStringName = a_Parser.getAttributeValue(i);
				int nStringId = -1;
				if (TextUtils.isEmpty(strStringName) == false)
				{
					// The value is looked up as a string resource name in the app package. An
					// empty or unknown name gives an id of 0 or less, so phone_account_name is
					// used instead.
					nStringId = a_Context.getResources().getIdentifier(strStringName, "string", a_Context.getPackageName());
				}
				if(nStringId > 0)
				{
					oContactAccountComponent.displayLabel = a_Context.getResources().getString(nStringId);
				}
				else
				{
					oContactAccountComponent.displayLabel = a_Context.getResources().getString(R.string.phone_account_name);
				}
			}
			else if (strParamName.equalsIgnoreCase("icon"))
			{
				String strStringName = a_Parser.getAttributeValue(i);
				int nStringId = -1;
				if (TextUtils.isEmpty(strStringName) == false)
				{
					// Same lookup for drawables. An empty or unknown name falls back to
					// icon_phone.
					nStringId = a_Context.getResources().getIdentifier(strStringName, "drawable", a_Context.getPackageName());
				}
				if(nStringId > 0)
				{
					oContactAccountComponent.icon = a_Context.getResources().getDrawable(nStringId);
				}
				else
				{
					oContactAccountComponent.icon = a_Context.getResources().getDrawable(R.drawable.icon_phone);
				}
			}
			else if (strParamName.equalsIgnoreCase("name"))
			{
				// If the name is left empty, ContactAccountAccess20 takes the name of a device
				// account with the same type.
				oContactAccountComponent.name = a_Parser.getAttributeValue(i);
			}
			else if (strParamName.equalsIgnoreCase("type"))
			{
				oContactAccountComponent.type = a_Parser.getAttributeValue(i);
			}
			else if (strParamName.equalsIgnoreCase("manufacturer"))
			{
				oContactAccountComponent._manufacturer = a_Parser.getAttributeValue(i);
			}
		}
		return oContactAccountComponent;
	}
}
