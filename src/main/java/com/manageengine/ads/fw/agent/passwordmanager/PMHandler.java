package com.manageengine.ads.fw.agent.passwordmanager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * Takes the password resets that the DC password-sync agent posts: loginName, domain and password
 * base64-encoded as in its other requests, its action and, optionally, RESET_TIME (millis). A new
 * PasswordManager of the class the init-param passwordManager names checks the user and, when it
 * takes the reset, carries it out. The answer is plain text: true when taken, else false.
 */
public class PMHandler extends HttpServlet
{
	private static Logger logger = Logger.getLogger(PMHandler.class.getName());
	private static boolean newUserAllowed;
	private String managerClass;

	public void init() throws ServletException
	{
		managerClass = getInitParameter("passwordManager");
		newUserAllowed = Boolean.parseBoolean(getInitParameter("newUserAllowed"));
	}

	/** Whether a reset of a user who has no login yet (e.g. one just created in the directory) makes the login. */
	public static boolean isNewUserAllowed()
	{
		return newUserAllowed;
	}

	private static String decoded(HttpServletRequest request, String name)
	{
		String value = request.getParameter(name);
		return value == null ? null : new String(Base64.decodeBase64(value.replaceAll(" ", "+")), StandardCharsets.UTF_8);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String userName = decoded(request, "loginName");
		String domainName = decoded(request, "domain");
		JSONObject remoteAddr = new JSONObject();
		remoteAddr.put("action", request.getParameter("action"));
		remoteAddr.put("HOST_NAME", request.getRemoteHost());
		remoteAddr.put("HOST_IP", request.getRemoteAddr());
		remoteAddr.putOpt("RESET_TIME", request.getParameter("RESET_TIME"));
		boolean taken = false;
		try
		{
			PasswordManager manager = (PasswordManager) Class.forName(managerClass).getConstructor().newInstance();
			taken = Boolean.TRUE.equals(manager.isValidUser(userName, domainName, remoteAddr));
			if(taken)
			{
				manager.passwordReset(userName, decoded(request, "password"), domainName, remoteAddr);
			}
		}
		catch(ReflectiveOperationException e)
		{
			throw new ServletException(e);
		}
		logger.log(Level.INFO, "Password reset of {0} reported by {1}: {2}", new Object[] {userName, request.getRemoteAddr(), taken});
		response.setContentType("text/plain");
		response.getWriter().println(taken);
	}
}
