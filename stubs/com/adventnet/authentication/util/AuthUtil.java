/*
 * Stand-in for the maker's framework: the credential of the current request thread, salted
 * password hashing, and the password change of the framework's own accounts (Aaa* tables).
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

import java.security.MessageDigest;
import java.util.Base64;

public class AuthUtil {

    /** Character set of the text that is hashed; the service sets it to file.encoding. */
    public static String ENCODING_FORMAT = "UTF-8";

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<Credential>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    /** Null clears the thread's credential. */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /**
     * Base64 of the digest of password followed by salt, so ("secret", "", "MD5") is the value of
     * an LDAP {MD5} password.
     */
    public static String getEncryptedPassword(String password, String salt, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest((password + (salt == null ? "" : salt)).getBytes(ENCODING_FORMAT));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot hash with " + algorithm, e);
        }
    }
}
