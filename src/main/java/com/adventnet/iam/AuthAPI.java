/*
 * Declares the sign-in and ticket calls of the IAM server; each one can fail with IAMException,
 * whose code names the failure.
 */
package com.adventnet.iam;

/**
 * Sign-in and ticket checks of the IAM server.
 */
public interface AuthAPI
{
	String authenticate(String loginName, String password, String ip) throws IAMException;

	boolean authenticate(long ZUID, String credential, String serviceName) throws IAMException;

	Ticket validate(String ticket, String serviceName, String ip) throws IAMException;

	/**
	 * Same check as the three-argument validate, with the caller's user agent passed on as well.
	 */
	Ticket validate(String ticket, String serviceName, String ip, String userAgent) throws IAMException;

	/**
	 * Service tickets are checked, validated and deleted against a service domain, unlike the
	 * plain ticket calls.
	 */
	Ticket validateServiceTicket(String ticket, String serviceName, String serviceDomain, String ip, String userAgent) throws IAMException;

	boolean isValidTicket(String ticket) throws IAMException;

	boolean isValidTicket(long ZUID, String ticket, String serviceName) throws IAMException;

	boolean isValidServiceTicket(String ticket, String serviceDomain) throws IAMException;

	boolean isUserAllowed(long ZUID, String operation) throws IAMException;

	boolean deleteTicket(String ticket) throws IAMException;

	boolean deleteServiceTicket(String ticket, String serviceDomain) throws IAMException;

	String generateISCTicket(String ticket, String serviceName, String ip) throws IAMException;

	boolean deleteISCTicket(String iscTicket, long ZUID, String serviceName) throws IAMException;
}
