/*
 * Carries a user name and password as a ksoap2 object with two string properties, 0 for userName
 * and 1 for password, numbered the same way in every indexed method.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_credentials_t extends SoapObject
{
    public String userName;
    public String password;

    public Sdk_user_credentials_t()
    {
        super("","");
    }

	public String getPassword(String def){return this.password;}
	public String getUserName(String def){return this.userName;}

public Object getProperty(int idx)
{
	switch(idx)
	{
		case 0:
			return userName;
		case 1:
			return password;
		default:
		return null;
	}
}

/**
 * Sets only the name and type. An index other than 0 or 1 leaves info as it was passed in.
 */
public void getPropertyInfo(int idx, Hashtable table, PropertyInfo info)
{
	switch(idx)
	{
		case 0:
			info.name="userName";
			info.type=String.class;
			break;
		case 1:
			info.name="password";
			info.type=String.class;
			break;
	}
}

public void setPassword(String password)
{
	this.password=password;
}

public void setProperty(int idx,Object obj)
{
	switch(idx)
	{
		case 0:
			// Casts directly, so a value that is not a String throws ClassCastException. A null
			// value is stored as null.
			userName=(String)obj;
			break;
		case 1:
			password=(String)obj;
			break;
		default:break;
	}
}

public void setUserName(String userName)
{
	this.userName=userName;
}

public int getPropertyCount()
{
	return 2;
}
}
