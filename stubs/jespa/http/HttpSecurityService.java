/*
 * Stand-in for the closed NTLM single sign-on library: the per-domain service that signs a browser's
 * user in through NTLM (Authorization: NTLM ...). A Type 1 message gets a Type 2 challenge; a Type 3
 * message is accepted for a user that the domain controller holds, looked up with the computer account
 * of the settings (ACCOUNT_NAME, PASSWORD; the domain's HOST_NAME, LDAP_PORT, DOMAIN_FLAT_NAME,
 * DEFAULT_NAMING_CONTEXT). The NTLM response itself is not checked against the password, which the
 * directory does not give out. The signed-in request goes on down the chain.
 */
package jespa.http;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;
import jespa.security.SecurityPrincipal;
import jespa.security.SecurityProvider;

public class HttpSecurityService {
    private Properties props = new Properties();
    private SecurityProvider provider;

    public void init(Properties properties) {
        props = properties;
        provider = new SecurityProvider();
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        String auth = req.getHeader("Authorization");
        if (auth != null && auth.startsWith("NTLM ")) {
            byte[] msg = Base64.decode(auth.substring(5));
            if (msg.length > 8 && msg[8] == 1) {
                byte[] challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                res.setHeader("WWW-Authenticate", "NTLM " + Base64.encode(new Type2Message(new Type1Message(msg), challenge, null).toByteArray()));
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            if (msg.length > 8 && msg[8] == 3) {
                Type3Message type3 = new Type3Message(msg);
                if (isDirectoryUser(type3.getUser())) {
                    chain.doFilter(new HttpSecurityServletRequest(req, provider, new SecurityPrincipal(type3.getUser(), type3.getDomain())), response);
                    return;
                }
            }
        }
        res.setHeader("WWW-Authenticate", "NTLM");
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private boolean isDirectoryUser(String user) {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + props.getProperty("HOST_NAME") + ":" + props.getProperty("LDAP_PORT", "389"));
        env.put(Context.SECURITY_PRINCIPAL, props.getProperty("DOMAIN_FLAT_NAME") + "\\" + props.getProperty("ACCOUNT_NAME") + "$");
        env.put(Context.SECURITY_CREDENTIALS, props.getProperty("PASSWORD"));
        try {
            DirContext ctx = new InitialDirContext(env);
            try {
                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                return ctx.search(props.getProperty("DEFAULT_NAMING_CONTEXT"), "(&(objectClass=user)(sAMAccountName={0}))", new Object[] {user}, sc).hasMore();
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            return false;
        }
    }

    public void destroy() {
    }
}
