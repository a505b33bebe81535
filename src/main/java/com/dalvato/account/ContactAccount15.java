/*
 * Answers for the only account of old platforms with fixed values: contact and existence checks
 * are always true, name lookup always fails, and the descriptor and both sync switches do nothing.
 */
package com.dalvato.account;

import android.content.Context;

/**
 * Contacts account of the platforms before SDK 5, which have only the phone's own contacts.
 */
public class ContactAccount15
	extends
		ContactAccount
{
	public ContactAccount15()
	{
	}
	
	public ContactAccount15(
		Context a_Context,
		String a_Name,
		String a_Type,
		boolean a_ReadOnly)
	{
		super(a_Context, a_Name, a_Type, a_ReadOnly);
	}
	
	@Override
	public boolean hasContact()
	{
		return true;
	}
	
	@Override
	public void setFullDataDescriptor()
	{
	}
	
	@Override
	public boolean exist()
	{
		return true;
	}
	
	@Override
	public boolean retrieveAccountName()
	{
		// Returning false leaves name unchanged, so the account keeps the name it was built with.
		return false;
	}
	
	@Override
	public void enableAutoSync(
		boolean a_AutoSync)
	{
	}
	
	@Override
	public void enableSyncable(
		boolean a_Syncable)
	{
	}
}
