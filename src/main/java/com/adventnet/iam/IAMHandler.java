package com.adventnet.iam;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application's hook for keeping its own copy of IAM users and orgs: IAMFilter loads the class
 * named by its init-param com.adventnet.iam.handler and calls it when a ticket is first validated
 * and on the IAM server's user control messages (userdb=ADD, UPDATE, DELETE).
 */
public interface IAMHandler
{
	void handleUser(User user, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	void handleOrg(Org org, HttpServletRequest request, HttpServletResponse response) throws IAMException;

	void deleteUser(long zuid, HttpServletRequest request, HttpServletResponse response) throws IAMException;
}
