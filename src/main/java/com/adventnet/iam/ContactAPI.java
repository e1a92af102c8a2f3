package com.adventnet.iam;

/**
 * Address book of the contacts server.
 */
public interface ContactAPI
{
	/**
	 * Fetched from the photo server by IAMProxy itself; null when the contact has no photo.
	 */
	byte[] getContactPhoto(long contactId, int size) throws IAMException;
}
