// Stand-in for the closed NTLM single sign-on library: a request signed in through NTLM, carrying the user.
package jespa.http;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jespa.security.SecurityPrincipal;
import jespa.security.SecurityProvider;

public class HttpSecurityServletRequest extends HttpServletRequestWrapper {
    private final SecurityProvider provider;
    private final SecurityPrincipal principal;

    /** Wraps a signed-in request again, keeping its user. */
    public HttpSecurityServletRequest(HttpServletRequest request, HttpSecurityService service, SecurityProvider provider) {
        this(request, provider, ((HttpSecurityServletRequest) request).principal);
    }

    HttpSecurityServletRequest(HttpServletRequest request, SecurityProvider provider, SecurityPrincipal principal) {
        super(request);
        this.provider = provider;
        this.principal = principal;
    }

    public Principal getUserPrincipal() {
        return principal;
    }

    public SecurityProvider getSecurityProvider() {
        return provider;
    }

    public boolean isUserInRole(String role) {
        return false;
    }
}
