// Stand-in for the closed NTLM single sign-on library: the signed-in Windows user (user name and NetBIOS domain).
package jespa.security;

import java.security.Principal;

public class SecurityPrincipal implements Principal {
    private final String username;
    private final String domain;

    public SecurityPrincipal(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return domain + "\\" + username;
    }
}
