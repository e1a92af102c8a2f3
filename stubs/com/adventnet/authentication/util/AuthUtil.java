/*
 * Stand-in for the maker's framework: the credential of the current request thread, salted
 * password hashing, and the password change of the framework's own accounts (Aaa* tables).
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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
     * an LDAP {MD5} password; for a PBKDF2 algorithm (a SecretKeyFactory name) the 256-bit key
     * derived from password and salt in 600000 iterations.
     */
    public static String getEncryptedPassword(String password, String salt, String algorithm) {
        try {
            if (algorithm.startsWith("PBKDF2")) {
                PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), String.valueOf(salt).getBytes(ENCODING_FORMAT), 600000, 256);
                return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded());
            }
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] digest = md.digest((password + (salt == null ? "" : salt)).getBytes(ENCODING_FORMAT));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot hash with " + algorithm, e);
        }
    }

    private static final List<String> ACCOUNT_TABLES = Arrays.asList("AaaLogin", "AaaAccount", "AaaService", "AaaAccPassword", "AaaPassword");

    /**
     * The credential of the account whose login name, service and password match, or null. An
     * account with no domain (the framework's own accounts) matches any domainName.
     */
    public static Credential authenticate(String loginName, String serviceName, String password, String domainName) throws Exception {
        DataObject account = getAccount(loginName, serviceName, domainName);
        if (account == null || !matches(account.getFirstRow("AaaPassword"), password)) {
            return null;
        }
        Row login = account.getFirstRow("AaaLogin");
        return new Credential((Long) login.get("USER_ID"), (Long) login.get("LOGIN_ID"),
                (Long) account.getFirstValue("AaaAccount", "ACCOUNT_ID"), null, null, (String) login.get("NAME"),
                serviceName, null, (String) login.get("DOMAINNAME"), null, null);
    }

    /**
     * Replaces the account's password after checking the old one; a new salt is drawn each time.
     */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception {
        DataObject account = getAccount(loginName, serviceName, domainName);
        if (account == null) {
            throw new PasswordException("No account " + loginName + " for the service " + serviceName);
        }
        Row password = account.getFirstRow("AaaPassword");
        if (!matches(password, oldPassword)) {
            throw new PasswordException("Old password specified does not match");
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String salt = Base64.getEncoder().encodeToString(random);
        UpdateQuery query = new UpdateQueryImpl("AaaPassword");
        query.setCriteria(new Criteria(new Column("AaaPassword", "PASSWORD_ID"), password.get("PASSWORD_ID"), QueryConstants.EQUAL));
        query.setUpdateColumn("PASSWORD", getEncryptedPassword(newPassword, salt, (String) password.get("ALGORITHM")));
        query.setUpdateColumn("SALT", salt);
        DataAccess.update(query);
    }

    private static DataObject getAccount(String loginName, String serviceName, String domainName) throws Exception {
        Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL)
                .and(new Criteria(new Column("AaaService", "NAME"), serviceName, QueryConstants.EQUAL));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL)
                    .or(new Criteria(new Column("AaaLogin", "DOMAINNAME"), null, QueryConstants.EQUAL)));
        }
        DataObject account = ((Persistence) BeanUtil.lookup("Persistence")).get(ACCOUNT_TABLES, criteria);
        return account.size("AaaPassword") == 1 ? account : null;
    }

    private static boolean matches(Row password, String text) {
        return text != null && MessageDigest.isEqual(
                getEncryptedPassword(text, (String) password.get("SALT"), (String) password.get("ALGORITHM")).getBytes(),
                ((String) password.get("PASSWORD")).getBytes());
    }
}
