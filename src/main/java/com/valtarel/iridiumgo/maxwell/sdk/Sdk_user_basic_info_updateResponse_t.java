package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * SOAP response with two properties in fixed order: 0 error, 1 errorMessage. getProperty,
 * getPropertyInfo, setProperty and the count of 2 must change together.
 */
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

public Object getProperty(int arg0)
{
	switch(arg0)
	{
		case 0:
			return new Integer(error);
		case 1:
			return errorMessage;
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
			// The value is read through its text, so "7" and Integer 7 both give 7. Null throws,
			// and so does non-numeric text.
			error=Integer.parseInt(arg1.toString());
			break;
		case 1:
			errorMessage=(String)arg1;
			break;
		default:break;
	}
}

public int getPropertyCount()
{
	return 2;
}
}
