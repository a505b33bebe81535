package com.dalvato.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * One contacts account: an AccountManager account, an entry of an XML account configuration or a
 * row of the syncaccount table. Two accounts are equal when their type and name are.
 */
public abstract class ContactAccount
{
	/** May be null (an account created with no context) */
	protected Context	mContext;
	
	/** Account name */
	public String		name;
	/** Account type */
	public String		type;
	/** Label shown to the user */
	public String		displayLabel;
	/** Icon shown to the user */
	public Drawable		icon;
	public boolean		readOnly;
	/** Contacts of an excluded account are not backed up */
	public boolean		excluded;
	/** A hidden account is not listed to the user */
	public boolean		hidden;
	/** The manufacturer an XML entry is restricted to, null if none */
	public String		_manufacturer;
	
	private boolean		mNameVisible	= true;
	
	protected ContactAccount()
	{
	}
	
	protected ContactAccount(
		Context a_Context,
		String a_Name,
		String a_Type,
		boolean a_ReadOnly)
	{
		empty();
		mContext = a_Context;
		name = a_Name;
		type = a_Type;
		readOnly = a_ReadOnly;
	}
	
	public void setContext(
		Context a_Context)
	{
		mContext = a_Context;
	}
	
	/**
	 * Reset to an empty account: empty name and type, no label, no icon, every flag cleared and
	 * the name visible.
	 */
	public void empty()
	{
		name = "";
		type = "";
		displayLabel = null;
		icon = null;
		readOnly = false;
		excluded = false;
		hidden = false;
		_manufacturer = null;
		mNameVisible = true;
	}
	
	public void setNameVisible(
		boolean a_Visible)
	{
		mNameVisible = a_Visible;
	}
	
	public boolean isNameVisible()
	{
		return mNameVisible;
	}
	
	/**
	 * @return true if the account holds at least one contact not deleted
	 */
	public abstract boolean hasContact();
	
	/**
	 * Fill the label and the icon from the account type's authenticator, keeping those already
	 * set.
	 */
	public abstract void setFullDataDescriptor();
	
	/**
	 * @return true if the device has this account
	 */
	public abstract boolean exist();
	
	/**
	 * Take the name of the first device account of this type.
	 * @return true if one was found
	 */
	public abstract boolean retrieveAccountName();
	
	/**
	 * Turn the automatic contacts sync of this account on or off.
	 */
	public abstract void enableAutoSync(
		boolean a_AutoSync);
	
	/**
	 * Make the contacts of this account syncable or not.
	 */
	public abstract void enableSyncable(
		boolean a_Syncable);
	
	@Override
	public boolean equals(
		Object a_Object)
	{
		if (this == a_Object)
		{
			return true;
		}
		if (!(a_Object instanceof ContactAccount))
		{
			return false;
		}
		ContactAccount oAccount = (ContactAccount) a_Object;
		return TextUtils.equals(type, oAccount.type) && TextUtils.equals(name, oAccount.name);
	}
	
	@Override
	public int hashCode()
	{
		return (type == null ? 0 : type.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
	}
}
