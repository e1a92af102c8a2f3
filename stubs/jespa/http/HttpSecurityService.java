// Stand-in for the closed NTLM single sign-on library: the per-domain security service. Only what the
// program's own filter handler calls; it holds nothing, so destroy has nothing to release.
package jespa.http;

public class HttpSecurityService {
    public void destroy() {
    }
}
