/*
 * Holds the error code and message of a SOAP reply and exposes them to ksoap2 by index: property 0
 * is the int error and property 1 is the message string. getPropertyCount, getPropertyInfo,
 * getProperty and setProperty must keep this same numbering.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_basic_info_updateResponse_t extends SoapObject
{
    public int error;
    public String errorMessage;

    public Sdk_user_basic_info_updateResponse_t()
    {
        super("","");
    }

	public int getError(int def){return this.error;}
	public String getErrorMessage(String def){return this.errorMessage;}

/**
 * Boxes the int so ksoap2 receives an object. Any index other than 0 or 1 returns null.
 */
public Object getProperty(int idx)
{
	switch(idx)
	{
		case 0:
			return new Integer(error);
		case 1:
			return errorMessage;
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
			// Parses the value's text form, so the string "7" and an Integer 7 both give 7.
			// Non-numeric text throws NumberFormatException, and a null value throws
			// NullPointerException.
			error=Integer.parseInt(obj.toString());
			break;
		case 1:
			errorMessage=(String)obj;
			break;
		default:break;
	}
}

public int getPropertyCount()
{
	return 2;
}
}
