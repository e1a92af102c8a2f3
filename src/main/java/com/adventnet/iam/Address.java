/*
 * Keeps fifteen address fields in one array and turns them to and from a single text. The String
 * constructor splits that text on '|' and URL-decodes each part into the slot of the same
 * position, and toString() writes the slots back in that order. An empty part and a null slot are
 * the same thing, so a field set to "" reads back as null after a round trip.
 */
package com.adventnet.iam;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Postal address with phones, company and web links. toString() gives the form the String
 * constructor reads: the fields URL-encoded and joined by '|', an absent field empty.
 */
public class Address implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Slot positions in fields; they fix where each field sits in the text form, so reordering
	 * them changes how texts already written are read.
	 */
	private static final int STREET = 0, CITY = 1, STATE = 2, COUNTRY = 3, POSTALCODE = 4, PHONE = 5, MOBILE = 6, FAX = 7,
		COMPANY = 8, WEBSITE = 9, BLOG = 10, AMAZON = 11, DELICIOUS = 12, FLICKR = 13, LINKEDIN = 14;

	private final String[] fields = new String[15];

	public Address()
	{
	}

	/**
	 * @param value the form toString() gives; null gives an empty address
	 */
	public Address(String value)
	{
		if(value != null)
		{
			String[] parts = value.split("\\|", -1);
			// Part i fills slot i; parts past the fifteenth are ignored and missing trailing parts
			// leave their slots null.
			for(int i = 0; i < parts.length && i < fields.length; i++)
			{
				try
				{
					fields[i] = parts[i].length() == 0 ? null : URLDecoder.decode(parts[i], "UTF-8");
				}
				catch(java.io.UnsupportedEncodingException e)
				{
					// UTF-8 is a charset every Java platform must support, so this is not expected
					// to happen.
					throw new IllegalStateException(e);
				}
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < fields.length; i++)
		{
			try
			{
				// Encoding turns a '|' inside a value into %7C, so it cannot split the field; an
				// address with only the city "A|B" gives "|A%7CB" followed by thirteen more '|'.
				sb.append(i == 0 ? "" : "|").append(fields[i] == null ? "" : URLEncoder.encode(fields[i], "UTF-8"));
			}
			catch(java.io.UnsupportedEncodingException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}

	public String getStreetAddr() { return fields[STREET]; }
	public String getCity() { return fields[CITY]; }
	public String getState() { return fields[STATE]; }
	public String getCountry() { return fields[COUNTRY]; }
	public String getPostalCode() { return fields[POSTALCODE]; }
	public String getPhone() { return fields[PHONE]; }
	public String getMobile() { return fields[MOBILE]; }
	public String getFax() { return fields[FAX]; }
	public String getCompanyName() { return fields[COMPANY]; }
	public String getWebsiteUrl() { return fields[WEBSITE]; }
	public String getBlogUrl() { return fields[BLOG]; }
	public String getAmazonUrl() { return fields[AMAZON]; }
	public String getDeliciousUrl() { return fields[DELICIOUS]; }
	public String getFlickrUrl() { return fields[FLICKR]; }
	public String getLinkedinUrl() { return fields[LINKEDIN]; }

	public void setStreetAddr(String value) { fields[STREET] = value; }
	public void setCity(String value) { fields[CITY] = value; }
	public void setState(String value) { fields[STATE] = value; }
	public void setCountry(String value) { fields[COUNTRY] = value; }
	public void setPostalCode(String value) { fields[POSTALCODE] = value; }
	public void setPhone(String value) { fields[PHONE] = value; }
	public void setMobile(String value) { fields[MOBILE] = value; }
	public void setFax(String value) { fields[FAX] = value; }
	public void setCompanyName(String value) { fields[COMPANY] = value; }
	public void setWebsiteUrl(String value) { fields[WEBSITE] = value; }
	public void setBlogUrl(String value) { fields[BLOG] = value; }
}
