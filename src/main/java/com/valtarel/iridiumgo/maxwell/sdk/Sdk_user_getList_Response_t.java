package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * SOAP list response with three property indices: 0 error, 1 errorMessage, 2 users. The index
 * mapping must match across getPropertyInfo, setProperty and the count.
 */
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

public Object getProperty(int arg0)
{
	switch(arg0)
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

public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo arg2)
{
	switch(arg0)
	{
		case 0:
			arg2.name="error";
			arg2.type=Integer.class;
			break;
		case 1:
			arg2.name="errorMessage";
			arg2.type=String.class;
			break;
		case 2:
			arg2.name="users";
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

public void setProperty(int arg0,Object arg1)
{
	switch(arg0)
	{
		case 0:
			// The value is parsed from its text, so "0" and Integer 0 both work. Null or
			// non-numeric text throws.
			error=Integer.parseInt(arg1.toString());
			break;
		case 1:
			errorMessage=(String)arg1;
			break;
		case 2:
			if (arg1 instanceof Sdk_user_t[]) users=(Sdk_user_t[])arg1;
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
	return 3;
}
}
