package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * SOAP user record with 13 properties in fixed order: 0 userName, 1 password, 2 outgoingCall, 3
 * incomingCall, 4 userPriority, 5 sendSms, 6 receiveSms, 7 dataCall, 8 tracking, 9 emergency, 10
 * isAdmin, 11 canManageUsers, 12 isSystemUser. getProperty, getPropertyInfo, setProperty and
 * getPropertyCount must all change together.
 */
public final class Sdk_user_t extends SoapObject
{
    public String userName;
    public String password;
    public boolean outgoingCall;
    public boolean incomingCall;
    public int userPriority;
    public boolean sendSms;
    public boolean receiveSms;
    public boolean dataCall;
    public boolean tracking;
    public boolean emergency;
    public boolean isAdmin;
    public boolean canManageUsers;
    public boolean isSystemUser;

    public Sdk_user_t()
    {
        super("","");
    }

	public boolean getCanManageUsers(boolean def){return this.canManageUsers;}
	public boolean getDataCall(boolean def){return this.dataCall;}
	public boolean getEmergency(boolean def){return this.emergency;}
	public boolean getIncomingCall(boolean def){return this.incomingCall;}
	public boolean getIsAdmin(boolean def){return this.isAdmin;}
	public boolean getIsSystemUser(boolean def){return this.isSystemUser;}
	public boolean getOutgoingCall(boolean def){return this.outgoingCall;}
	public String getPassword(String def){return this.password;}
	public boolean getReceiveSms(boolean def){return this.receiveSms;}
	public boolean getSendSms(boolean def){return this.sendSms;}
	public boolean getTracking(boolean def){return this.tracking;}
	public String getUserName(String def){return this.userName;}
	public int getUserPriority(int def){return this.userPriority;}

public Object getProperty(int arg0)
{
	switch(arg0)
	{
		case 0:
			return userName;
		case 1:
			return password;
		case 2:
			// Primitive fields are returned boxed, and the type in getPropertyInfo for the same
			// index is the matching wrapper class.
			return new Boolean(outgoingCall);
		case 3:
			return new Boolean(incomingCall);
		case 4:
			return new Integer(userPriority);
		case 5:
			return new Boolean(sendSms);
		case 6:
			return new Boolean(receiveSms);
		case 7:
			return new Boolean(dataCall);
		case 8:
			return new Boolean(tracking);
		case 9:
			return new Boolean(emergency);
		case 10:
			return new Boolean(isAdmin);
		case 11:
			return new Boolean(canManageUsers);
		case 12:
			return new Boolean(isSystemUser);
		default:
		return null;
	}
}

public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo arg2)
{
	switch(arg0)
	{
		case 0:
			arg2.name="userName";
			arg2.type=String.class;
			break;
		case 1:
			arg2.name="password";
			arg2.type=String.class;
			break;
		case 2:
			arg2.name="outgoingCall";
			arg2.type=Boolean.class;
			break;
		case 3:
			arg2.name="incomingCall";
			arg2.type=Boolean.class;
			break;
		case 4:
			arg2.name="userPriority";
			arg2.type=Integer.class;
			break;
		case 5:
			arg2.name="sendSms";
			arg2.type=Boolean.class;
			break;
		case 6:
			arg2.name="receiveSms";
			arg2.type=Boolean.class;
			break;
		case 7:
			arg2.name="dataCall";
			arg2.type=Boolean.class;
			break;
		case 8:
			arg2.name="tracking";
			arg2.type=Boolean.class;
			break;
		case 9:
			arg2.name="emergency";
			arg2.type=Boolean.class;
			break;
		case 10:
			arg2.name="isAdmin";
			arg2.type=Boolean.class;
			break;
		case 11:
			arg2.name="canManageUsers";
			arg2.type=Boolean.class;
			break;
		case 12:
			arg2.name="isSystemUser";
			arg2.type=Boolean.class;
			break;
	}
}

public void setCanManageUsers(boolean canManageUsers)
{
	this.canManageUsers=canManageUsers;
}

public void setDataCall(boolean dataCall)
{
	this.dataCall=dataCall;
}

public void setEmergency(boolean emergency)
{
	this.emergency=emergency;
}

public void setIncomingCall(boolean incomingCall)
{
	this.incomingCall=incomingCall;
}

public void setIsAdmin(boolean isAdmin)
{
	this.isAdmin=isAdmin;
}

public void setIsSystemUser(boolean isSystemUser)
{
	this.isSystemUser=isSystemUser;
}

public void setOutgoingCall(boolean outgoingCall)
{
	this.outgoingCall=outgoingCall;
}

public void setPassword(String password)
{
	this.password=password;
}

public void setProperty(int arg0,Object arg1)
{
	switch(arg0)
	{
		case 0:
			userName=(String)arg1;
			break;
		case 1:
			password=(String)arg1;
			break;
		case 2:
			// Only the exact text "true" sets a flag. "TRUE", "1" or any other value gives false,
			// and null throws. The same rule holds for every boolean index below.
			outgoingCall="true".equals(arg1.toString());
			break;
		case 3:
			incomingCall="true".equals(arg1.toString());
			break;
		case 4:
			// Priority is parsed from text, so "3" gives 3. A blank or non-numeric value throws
			// NumberFormatException and leaves the field unchanged.
			userPriority=Integer.parseInt(arg1.toString());
			break;
		case 5:
			sendSms="true".equals(arg1.toString());
			break;
		case 6:
			receiveSms="true".equals(arg1.toString());
			break;
		case 7:
			dataCall="true".equals(arg1.toString());
			break;
		case 8:
			tracking="true".equals(arg1.toString());
			break;
		case 9:
			emergency="true".equals(arg1.toString());
			break;
		case 10:
			isAdmin="true".equals(arg1.toString());
			break;
		case 11:
			canManageUsers="true".equals(arg1.toString());
			break;
		case 12:
			isSystemUser="true".equals(arg1.toString());
			break;
		default:break;
	}
}

public void setReceiveSms(boolean receiveSms)
{
	this.receiveSms=receiveSms;
}

public void setSendSms(boolean sendSms)
{
	this.sendSms=sendSms;
}

public void setTracking(boolean tracking)
{
	this.tracking=tracking;
}

public void setUserName(String userName)
{
	this.userName=userName;
}

public void setUserPriority(int userPriority)
{
	this.userPriority=userPriority;
}

public int getPropertyCount()
{
	// Must equal the number of indices handled above.
	return 13;
}
}
