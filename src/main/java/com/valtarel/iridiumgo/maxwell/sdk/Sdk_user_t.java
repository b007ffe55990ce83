/*
 * Describes one user account with a name, a password, an int priority and ten boolean permission
 * flags, mapped to thirteen ksoap2 properties numbered 0 to 12. getProperty boxes each primitive
 * for output, getPropertyInfo gives each index its name and type, and setProperty converts
 * incoming values back into fields. The index order in all three switches and the count of 13 must
 * stay aligned, because a shift in one of them would read or write the wrong field.
 */
package com.valtarel.iridiumgo.maxwell.sdk;

import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public final class Sdk_user_t extends SoapObject
{
    public String userName;
    public String password;
    /**
     * The fields are declared in the same order as property indexes 2 to 12, with userPriority at
     * index 4 between the call and SMS flags.
     */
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

/**
 * Strings are returned as stored. Each int or boolean is wrapped in a new boxed object, and index
 * 4 is the only Integer. Any index outside 0 to 12 gives null.
 */
public Object getProperty(int idx)
{
	switch(idx)
	{
		case 0:
			return userName;
		case 1:
			return password;
		case 2:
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

/**
 * Indexes 0 and 1 are typed String, index 4 Integer, and all others Boolean. An unknown index
 * leaves info as it was passed in.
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
		case 2:
			info.name="outgoingCall";
			info.type=Boolean.class;
			break;
		case 3:
			info.name="incomingCall";
			info.type=Boolean.class;
			break;
		case 4:
			info.name="userPriority";
			info.type=Integer.class;
			break;
		case 5:
			info.name="sendSms";
			info.type=Boolean.class;
			break;
		case 6:
			info.name="receiveSms";
			info.type=Boolean.class;
			break;
		case 7:
			info.name="dataCall";
			info.type=Boolean.class;
			break;
		case 8:
			info.name="tracking";
			info.type=Boolean.class;
			break;
		case 9:
			info.name="emergency";
			info.type=Boolean.class;
			break;
		case 10:
			info.name="isAdmin";
			info.type=Boolean.class;
			break;
		case 11:
			info.name="canManageUsers";
			info.type=Boolean.class;
			break;
		case 12:
			info.name="isSystemUser";
			info.type=Boolean.class;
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

/**
 * Converts incoming values by index, using the same numbering as getProperty.
 */
public void setProperty(int idx,Object obj)
{
	switch(idx)
	{
		case 0:
			// The two string fields take the value by direct cast, so null is stored as null and a
			// non-String throws ClassCastException.
			userName=(String)obj;
			break;
		case 1:
			password=(String)obj;
			break;
		case 2:
			// Flags use an exact, case-sensitive match on the value's text. A Boolean TRUE or the
			// string "true" sets the flag, while "True", "1" or "yes" clear it. A null value
			// throws NullPointerException.
			outgoingCall="true".equals(obj.toString());
			break;
		case 3:
			incomingCall="true".equals(obj.toString());
			break;
		case 4:
			// Parses the text, so "3" gives 3. Non-numeric text, or a number outside int range,
			// throws NumberFormatException.
			userPriority=Integer.parseInt(obj.toString());
			break;
		case 5:
			sendSms="true".equals(obj.toString());
			break;
		case 6:
			receiveSms="true".equals(obj.toString());
			break;
		case 7:
			dataCall="true".equals(obj.toString());
			break;
		case 8:
			tracking="true".equals(obj.toString());
			break;
		case 9:
			emergency="true".equals(obj.toString());
			break;
		case 10:
			isAdmin="true".equals(obj.toString());
			break;
		case 11:
			canManageUsers="true".equals(obj.toString());
			break;
		case 12:
			isSystemUser="true".equals(obj.toString());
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
	// Must equal the number of cases in the three switches above.
	return 13;
}
}
