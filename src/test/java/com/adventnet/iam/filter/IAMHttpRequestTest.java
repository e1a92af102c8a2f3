/*
 * Checks that IAMHttpRequest takes the signed-in user and the roles from ticket properties instead
 * of from the wrapped request. LOGIN_NAME gives the principal and the remote user. A ;-separated
 * ROLES list gives the roles. Lower-case keys are read as well, and the ZUID becomes the remote
 * user when there is no login name.
 */
package com.adventnet.iam.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.Test;

class IAMHttpRequestTest
{
    // The wrapped container request knows no user and no role.
    static final HttpServletRequest ANONYMOUS = (HttpServletRequest) Proxy.newProxyInstance(
        IAMHttpRequestTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);

    @Test
    void principalRemoteUserAndRolesComeFromTheTicket()
    {
        Properties ticket = new Properties();
        ticket.setProperty("LOGIN_NAME", "jdoe");
        ticket.setProperty("ZUID", "1001");
        ticket.setProperty("ROLES", "Admin;Operator");
        IAMHttpRequest request = new IAMHttpRequest(ANONYMOUS, ticket);
        assertEquals("jdoe", request.getUserPrincipal().getName());
        assertEquals("jdoe", request.getRemoteUser());
        assertTrue(request.isUserInRole("Admin"));
        assertTrue(request.isUserInRole("Operator"));
        assertFalse(request.isUserInRole("Guest"));
        // With the four-argument constructor and true, the remote user is the ZUID 1001 even
        // though a login name is present. The third argument is an empty string.
        assertEquals("1001", new IAMHttpRequest(ANONYMOUS, ticket, "", true).getRemoteUser());
    }

    @Test
    void lowerCaseKeysAndTheZuidStandInWhenTheLoginNameIsMissing()
    {
        Properties ticket = new Properties();
        ticket.setProperty("login_name", "asmith");
        ticket.setProperty("roles", "Viewer");
        // The lower-case login_name and roles keys are read like their upper-case forms.
        IAMHttpRequest request = new IAMHttpRequest(ANONYMOUS, ticket, "app");
        assertEquals("asmith", request.getRemoteUser());
        assertTrue(request.isUserInRole("Viewer"));
        Properties zuidOnly = new Properties();
        zuidOnly.setProperty("ZUID", "77");
        IAMHttpRequest byZuid = new IAMHttpRequest(ANONYMOUS, zuidOnly);
        assertEquals("77", byZuid.getRemoteUser());
        // A ticket with no roles entry grants no role.
        assertFalse(byZuid.isUserInRole("Viewer"));
    }
}
