/*
 * Authenticates requests from the HTTP Basic Authorization header instead of redirecting to a
 * login page. It serves as the login step that IAMFilter.doFilter calls for strict URLs that carry
 * no usable ticket. The header is decoded to "name:password", the pair is authenticated, and the
 * resulting ticket string is validated for serviceName. If any part is missing or an IAMException
 * occurs, the filter answers 401 with a Basic challenge and returns null, which doFilter reads as
 * login still in progress.
 */
package com.adventnet.iam.filter;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BasicAuthFilter extends IAMFilter
{
    public static final Logger logger = Logger.getLogger(BasicAuthFilter.class.getName());
    
    @Override
    public Ticket handleLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String username = null, password = null;

        String authorizationHeader = request.getHeader("Authorization");
        if ((authorizationHeader = decodeBasicAuthorization(authorizationHeader)) != null)
        {
            // Splits at the first colon only, so a password may contain colons: "user:pa:ss" gives
            // username "user" and password "pa:ss". With no colon both stay null and the challenge
            // below is sent.
            int index = authorizationHeader.indexOf(':');
            if (index != -1)
            {
                username = authorizationHeader.substring(0, index);
                password = authorizationHeader.substring(index + 1);
            }
        }
        if (isValid(username) && isValid(password))
        {
            String ticket = null;
            try
            {
                ticket = IAMProxy.getInstance().getAuthAPI().authenticate(username, password, request.getRemoteAddr());
                // The ticket string from authenticate is turned into a Ticket bound to this
                // service and client address; that Ticket is what doFilter then uses to set
                // credentials.
                return IAMProxy.getInstance().getAuthAPI().validate(ticket, serviceName, request.getRemoteAddr());
            }
            catch (IAMException ie)
            {
                logger.log(Level.WARNING, null, ie);
                response.setHeader("WWW-Authenticate", "Basic realm=\"" + serviceName + "\"");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return null;
            }
        }
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + serviceName + "\"");
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        return null;
    }
    
    /**
     * Returns the decoded "name:password" text, or null when the header is absent, uses another
     * scheme, or fails to decode.
     */
    public static String decodeBasicAuthorization(String authorization)
    {
        // The scheme match ignores case, so "Basic " and "basic " both pass; substring(6) then
        // drops those six characters before decoding.
        if ((authorization != null) && authorization.toLowerCase().startsWith("basic "))
        {
            try
            {
                // Get encoded user and password, comes after "Basic "
                authorization = authorization.substring(6).trim();
                // Decode it, using any base 64 decoder
                byte[] result = IAMUtil.BASE64_DECODE(authorization);
                String decodeString = new String(result, "UTF-8");
                return decodeString;
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, null, e);
                return null;
            }
        }
        else
        {
            return null;
        }
    }
}
