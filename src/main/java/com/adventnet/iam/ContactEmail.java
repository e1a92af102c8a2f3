/*
 * Holds one address of a contact, with -1 and null marking unset fields, and turns it to and from
 * colon-separated text. initialize overwrites the fields only when the text has all five parts.
 */
package com.adventnet.iam;

import java.io.Serializable;

/**
 * One e-mail address or instant-messenger id of a contact. Status 0 is the primary email, 1 a
 * secondary email, 7 and up instant-messenger ids. toString() gives the form initialize(String)
 * reads: contactId:zid:contactZUID:status:emailId.
 */
public class ContactEmail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long contactId = -1;
	private long zid = -1;
	private long contactZUID = -1;
	private String emailId = null;
	private int status = -1;

	public ContactEmail()
	{
	}

	public ContactEmail(long contactId, long zid, String emailId, int status)
	{
		this.contactId = contactId;
		this.zid = zid;
		this.emailId = emailId;
		this.status = status;
	}

	public ContactEmail(long contactZUID, String emailId, int status)
	{
		this(-1, -1, emailId, status);
		this.contactZUID = contactZUID;
	}

	public void initialize(String value)
	{
		// The limit of 5 keeps any further colons in the id, so "3:4:5:7:a:b" gives the id "a:b".
		String[] parts = value.split(":", 5);
		if(parts.length == 5)
		{
			// A part that is not a number throws NumberFormatException, leaving the fields parsed
			// before it already changed.
			contactId = Long.parseLong(parts[0]);
			zid = Long.parseLong(parts[1]);
			contactZUID = Long.parseLong(parts[2]);
			status = Integer.parseInt(parts[3]);
			emailId = parts[4];
		}
	}

	public String getEmailId()
	{
		return emailId;
	}

	public int getStatus()
	{
		return status;
	}

	public boolean isEmail()
	{
		return status == 0 || status == 1;
	}

	public boolean isPrimary()
	{
		return status == 0;
	}

	public void setContactZUID(long contactZUID)
	{
		this.contactZUID = contactZUID;
	}

	@Override
	public String toString()
	{
		// A null emailId is written as the text "null", which initialize reads back as that
		// string.
		return contactId + ":" + zid + ":" + contactZUID + ":" + status + ":" + emailId;
	}
}
