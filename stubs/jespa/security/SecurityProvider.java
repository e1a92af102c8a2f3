// Stand-in for the closed NTLM single sign-on library: the provider that checked a signed-in request's user.
package jespa.security;

public class SecurityProvider {
}
