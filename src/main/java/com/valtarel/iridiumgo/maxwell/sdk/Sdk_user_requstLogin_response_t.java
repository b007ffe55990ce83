package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Login reply with three properties: 0 error, 1 errorMessage, 2 user as a nested Sdk_user_t. The
 * property methods and the count of 3 must stay in step.
 */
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

public Object getProperty(int arg0)
{
	switch(arg0)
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
			arg2.name="user";
			arg2.type=Sdk_user_t.class;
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
			// The value is parsed from its text. A blank or non-numeric value throws
			// NumberFormatException.
			error=Integer.parseInt(arg1.toString());
			break;
		case 1:
			errorMessage=(String)arg1;
			break;
		case 2:
			// Any object other than an Sdk_user_t or null throws ClassCastException here.
			user=(Sdk_user_t)arg1;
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
