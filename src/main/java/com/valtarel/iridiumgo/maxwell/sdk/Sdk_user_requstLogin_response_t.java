/*
 * Holds the reply to a login request: an error code, a message and a single Sdk_user_t, at ksoap2
 * property indexes 0 to 2. The three indexed methods and the count share this numbering.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_requstLogin_response_t extends SoapObject
{
    public int error;
    public String errorMessage;
    public Sdk_user_t user;

    public Sdk_user_requstLogin_response_t()
    {
        super("","");
    }

	public int getError(int def){return this.error;}
	public String getErrorMessage(String def){return this.errorMessage;}
	public Sdk_user_t getUser(Sdk_user_t def){return this.user;}

public Object getProperty(int idx)
{
	switch(idx)
	{
		case 0:
			return new Integer(error);
		case 1:
			return errorMessage;
		case 2:
			return user;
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
		case 2:
			info.name="user";
			// Unlike users in the list reply, this property declares its type as Sdk_user_t.
			info.type=Sdk_user_t.class;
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
			// Parses the text form, so a non-numeric value throws NumberFormatException.
			error=Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage=(String)obj;
			break;
		case 2:
			// A direct cast: a value of any other type throws ClassCastException, whereas the list
			// reply ignores values of the wrong type.
			user=(Sdk_user_t)obj;
			break;
		default:break;
	}
}

public void setUser(Sdk_user_t user)
{
	this.user=user;
}

public int getPropertyCount()
{
	return 3;
}
}
