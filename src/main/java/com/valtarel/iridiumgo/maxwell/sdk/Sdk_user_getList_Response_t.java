/*
 * Wraps a reply that lists users: an error code, a message and an array of Sdk_user_t, exposed to
 * ksoap2 as properties 0, 1 and 2. The indexed methods and the count of 3 must stay aligned.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_getList_Response_t extends SoapObject
{
    public int error;
    public String errorMessage;
    public Sdk_user_t[] users;

    public Sdk_user_getList_Response_t()
    {
        super("","");
    }

	public int getError(int def){return this.error;}
	public String getErrorMessage(String def){return this.errorMessage;}
	public Sdk_user_t[] getUsers(Sdk_user_t[] def){return this.users;}

public Object getProperty(int idx)
{
	switch(idx)
	{
		case 0:
			return new Integer(error);
		case 1:
			return errorMessage;
		case 2:
			return users;
		default:
		return null;
	}
}

public void getPropertyInfo(int idx, Hashtable table, PropertyInfo info)
{
	switch(idx)
	{
		case 0:
			info.name="error";
			info.type=Integer.class;
			break;
		case 1:
			info.name="errorMessage";
			info.type=String.class;
			break;
		// No type is assigned for users, so info.type keeps whatever value it held when passed in.
		case 2:
			info.name="users";
			break;
	}
}

public void setError(int error)
{
	this.error=error;
}
public void setErrorMessage(String errorMessage)
{
	this.errorMessage=errorMessage;
}

public void setProperty(int idx,Object obj)
{
	switch(idx)
	{
		case 0:
			// Parses the text form, so "0" gives 0. Non-numeric text throws NumberFormatException.
			error=Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage=(String)obj;
			break;
		case 2:
			// The array is stored only when the value is already a Sdk_user_t[]. Any other value,
			// including null, leaves users unchanged instead of throwing.
			if (obj instanceof Sdk_user_t[]) users=(Sdk_user_t[])obj;
			break;
		default:break;
	}
}

public void setUsers(Sdk_user_t[] users)
{
	this.users=users;
}

public int getPropertyCount()
{
	// If this count is raised without a matching case in the switches, the new index reads as
	// null.
	return 3;
}
}
