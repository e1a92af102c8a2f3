package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.naming.ldap.Rdn;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

/**
 * The program's access to Active Directory over LDAP. The domain details (DomainHandler) name the
 * domain controller and the account used: HOST_NAME, LDAP_PORT, USER_NAME (DN, user@domain or
 * DOMAIN\\user), PASSWORD, DEFAULT_NAMING_CONTEXT; NEED_DN=true adds each object's DN.
 * Values are handed on as text: objectGUID as {XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}, objectSid as
 * S-1-5-..., whenCreated/whenChanged as epoch milliseconds.
 */
public class ADHandler {

    private static Logger logger = Logger.getLogger(ADHandler.class.getName());

    private static final int PAGE_SIZE = 500;

    /**
     * Searches the subtree under baseDN and hands every object found to the listener as a
     * Properties of requested attribute name to ArrayList of values, until the listener is completed.
     */
    public static void getObjects(Properties domainDetails, String baseDN, ArrayList attrs, String filter, NativeListener listener) throws NativeException {
        LdapContext ctx = getContext(domainDetails);
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes((String[]) attrs.toArray(new String[attrs.size()]));
            boolean needDN = "true".equalsIgnoreCase(domainDetails.getProperty("NEED_DN"));
            byte[] cookie = null;
            do {
                ctx.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, cookie, Control.CRITICAL) });
                NamingEnumeration<SearchResult> results = ctx.search(baseDN, filter, controls);
                try {
                    while (!listener.isCompleted() && results.hasMore()) {
                        listener.addRow(toProperties(results.next(), attrs, needDN));
                    }
                } catch (PartialResultException e) {
                    // continuation references to other partitions are not followed
                }
                results.close();
                cookie = null;
                Control[] response = ctx.getResponseControls();
                for (int i = 0; response != null && i < response.length; i++) {
                    if (response[i] instanceof PagedResultsResponseControl) {
                        cookie = ((PagedResultsResponseControl) response[i]).getCookie();
                    }
                }
            } while (cookie != null && cookie.length > 0 && !listener.isCompleted());
        } catch (Exception e) {
            throw nativeException(e);
        } finally {
            close(ctx);
        }
    }

    /** Reads the object with the given GUID (with or without braces); empty when there is none. */
    public static Properties getObjectFromGUID(Properties domainDetails, String guid, ArrayList<String> attrs) throws NativeException {
        String hex = guid.replaceAll("[{}-]", "");
        // the GUID's first three fields are stored little-endian
        int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
        StringBuilder filter = new StringBuilder("(objectGUID=");
        for (int i : order) {
            filter.append('\\').append(hex, 2 * i, 2 * i + 2);
        }
        ArrayList<Properties> found = findObjects(domainDetails, filter.append(')').toString(), attrs, 1);
        return found.isEmpty() ? new Properties() : found.get(0);
    }

    /** The objects under the domain's naming context that match the filter; at most max of them (0: all). */
    public static ArrayList<Properties> findObjects(Properties domainDetails, String filter, ArrayList attrs, final int max) throws NativeException {
        final ArrayList<Properties> found = new ArrayList<Properties>();
        getObjects(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attrs, filter, new NativeListener() {
            public void addRow(Properties prop) {
                found.add(prop);
            }

            public void addRowForGina(Properties prop, String extra) {
            }

            public boolean isCompleted() {
                return max > 0 && found.size() >= max;
            }

            public void waitForCompletion() {
            }
        });
        return found;
    }

    /** Binds to the domain as the user (DN, user@domain or DOMAIN\\user) with the password; throws when the bind fails. */
    public static void bind(Properties domainDetails, String principal, String password) throws NativeException {
        if (password == null || password.isEmpty()) {
            throw new NativeException("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong");
        }
        Properties asUser = new Properties();
        asUser.putAll(domainDetails);
        asUser.setProperty("USER_NAME", principal);
        asUser.setProperty("PASSWORD", password == null ? "" : password);
        close(getContext(asUser));
    }

    /** Sets the attributes of the object (String or byte[] values; an empty list clears the attribute) as the domain's account. */
    public static void modifyObject(Properties domainDetails, String dn, Hashtable values) throws NativeException {
        ModificationItem[] mods = new ModificationItem[values.size()];
        int i = 0;
        for (Object name : values.keySet()) {
            Object value = values.get(name);
            BasicAttribute attr = value instanceof ArrayList ? new BasicAttribute((String) name) : new BasicAttribute((String) name, value);
            mods[i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
        }
        LdapContext ctx = getContext(domainDetails);
        try {
            ctx.modifyAttributes(dn, mods);
        } catch (NamingException e) {
            throw nativeException(e);
        } finally {
            close(ctx);
        }
    }

    /** Clears the user's photo attribute (jpegPhoto or thumbnailPhoto) as the domain's account; the error keyed by the GUID. */
    public static NativeError removePhoto(String dn, String guid, String attrib, String domainName, long adminId) {
        NativeError error = new NativeError();
        Hashtable values = new Hashtable();
        values.put(attrib, new ArrayList());
        try {
            modifyObject(DomainHandler.getConfiguredValues(domainName, adminId), dn, values);
        } catch (NativeException e) {
            error.addErrorMessage(guid, e.getExceptionMsg());
        }
        return error;
    }

    /** The password as the directory takes it in unicodePwd: in double quotes, UTF-16LE. */
    public static byte[] encodePassword(String password) {
        return ("\"" + password + "\"").getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
    }

    /**
     * Changes the password of userDetails' USER_NAME in DOMAIN_NAME from OLD_PASSWORD to NEW_PASSWORD:
     * the user's own bind with the old password must succeed first.
     */
    public static void userMustChangePassword(Long adminId, String updateInAllDCs, Hashtable userDetails) throws NativeException {
        String domainName = (String) userDetails.get("DOMAIN_NAME");
        Properties domain = DomainHandler.getConfiguredValues(domainName, adminId);
        String dn = (String) userDetails.get("USER_DN");
        if (dn == null) {
            dn = com.adventnet.sym.adsm.common.server.util.UserUtil.getUserDNFrmAD(domainName, (String) userDetails.get("USER_NAME"));
        }
        bind(domain, dn, (String) userDetails.get("OLD_PASSWORD"));
        Hashtable values = new Hashtable();
        values.put("unicodePwd", encodePassword((String) userDetails.get("NEW_PASSWORD")));
        modifyObject(domain, dn, values);
    }

    /**
     * The domain's password policy (the domain object): maxPwdAge and minPwdAge in days, minPwdlength,
     * pwdHistoryLength, and pwdProperties 1 when complexity is required, else 0.
     */
    public static Properties getPasswordPolicy(String domainName, long adminId) throws NativeException {
        Properties domain = DomainHandler.getConfiguredValues(domainName, adminId);
        ArrayList<Properties> found = findObjects(domain, "(objectClass=domain)", new ArrayList(java.util.Arrays.asList("maxPwdAge", "minPwdAge", "minPwdLength", "pwdHistoryLength", "pwdProperties")), 1);
        Properties policy = new Properties();
        Properties root = found.isEmpty() ? new Properties() : found.get(0);
        policy.setProperty("maxPwdAge", String.valueOf(days(first(root, "maxPwdAge"))));
        policy.setProperty("minPwdAge", String.valueOf(days(first(root, "minPwdAge"))));
        policy.setProperty("minPwdlength", first(root, "minPwdLength"));
        policy.setProperty("pwdHistoryLength", first(root, "pwdHistoryLength"));
        policy.setProperty("pwdProperties", String.valueOf(Long.parseLong(first(root, "pwdProperties")) & 1));
        return policy;
    }

    /** The password settings object (fine-grained policy) of the DN: its msDS-* attributes by name, each a list. */
    public static Properties getPSO(String domainName, String psoDN) throws NativeException {
        ArrayList<Properties> found = findObjects(DomainHandler.getConfiguredValues(domainName, 1L), "(distinguishedName=" + psoDN + ")",
                new ArrayList(java.util.Arrays.asList("msDS-MaximumPasswordAge", "msDS-MinimumPasswordAge", "msDS-MinimumPasswordLength",
                        "msDS-PasswordHistoryLength", "msDS-PasswordComplexityEnabled")), 1);
        return found.isEmpty() ? new Properties() : found.get(0);
    }

    /** The first value of the attribute, "0" when it has none. */
    public static String first(Properties object, String attr) {
        ArrayList values = (ArrayList) object.get(attr);
        return values == null || values.isEmpty() ? "0" : (String) values.get(0);
    }

    /** A directory age (a negative count of 100-nanosecond intervals) in whole days. */
    public static long days(String age) {
        long value = Long.parseLong(age);
        return value == Long.MIN_VALUE ? 0 : -value / 864000000000L;
    }

    /** Whether the user may not change the password (userAccountControl PASSWD_CANT_CHANGE). */
    public static boolean checkCantChangePassword(String domainName, long adminId, String loginName) throws NativeException {
        return (userAccountControl(domainName, "(sAMAccountName=" + escapeFilter(loginName) + ")") & 0x40) != 0;
    }

    /** Whether the password of the user with the SID never expires (userAccountControl DONT_EXPIRE_PASSWORD). */
    public static Boolean checkPasswordNeverExpires(String domainName, long adminId, String sid) throws NativeException {
        if (sid == null) {
            return false;
        }
        String[] parts = sid.split("-");
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(8 + 4 * (parts.length - 3)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(Byte.parseByte(parts[1])).put((byte) (parts.length - 3));
        long authority = Long.parseLong(parts[2]);
        for (int i = 5; i >= 0; i--) {
            b.put((byte) (authority >> (8 * i)));
        }
        for (int i = 3; i < parts.length; i++) {
            b.putInt((int) Long.parseLong(parts[i]));
        }
        StringBuilder filter = new StringBuilder("(objectSid=");
        for (byte x : b.array()) {
            filter.append(String.format("\\%02x", x & 0xFF));
        }
        return (userAccountControl(domainName, filter.append(')').toString()) & 0x10000) != 0;
    }

    private static long userAccountControl(String domainName, String filter) throws NativeException {
        ArrayList<Properties> found = findObjects(DomainHandler.getConfiguredValues(domainName, 1L), "(&(objectClass=user)" + filter + ")", new ArrayList(java.util.Arrays.asList("userAccountControl")), 1);
        return found.isEmpty() ? 0 : Long.parseLong(first(found.get(0), "userAccountControl"));
    }

    /** Whether the domain's controller answers. */
    public static boolean CheckServerStatus(String domainName, long adminId) {
        try {
            close(getContext(DomainHandler.getConfiguredValues(domainName, adminId)));
            return true;
        } catch (NativeException e) {
            return false;
        }
    }

    /** Renames the user (its RDN, the name that the directory shows) to CN=userName, as the domain's account; 0 when done, else the LDAP result code. */
    public static int modifyUserFullName(String domainName, Long adminId, String dn, String userName, String unused) throws NativeException {
        String parent = dn.substring(dn.split("(?<!\\\\),")[0].length() + 1);
        return rename(DomainHandler.getConfiguredValues(domainName, adminId), dn, "CN=" + Rdn.escapeValue(userName) + "," + parent);
    }

    /** Moves the object into the container (a DN), as the domain's account. */
    public static void moveObject(String domainName, Long adminId, String dn, String container) throws NativeException {
        if (rename(DomainHandler.getConfiguredValues(domainName, adminId), dn, dn.split("(?<!\\\\),")[0] + "," + container) != 0) {
            throw new NativeException("adssp.native.err.unknown");
        }
    }

    private static int rename(Properties domain, String dn, String newDN) throws NativeException {
        LdapContext ctx = getContext(domain);
        try {
            ctx.rename(dn, newDN);
            return 0;
        } catch (NamingException e) {
            logger.log(Level.INFO, "Renaming " + dn + " failed: " + e);
            return e instanceof javax.naming.NameAlreadyBoundException ? 68 : 80;
        } finally {
            close(ctx);
        }
    }

    /**
     * Finds the user of searchString under the naming context and changes it as the domain's account: the
     * attributes of propList (ATTRIB_LDAP_NAME, ATTRIB_VALUE) take their values, those of modifyList lose
     * theirs, a password becomes the new one and the user joins the groups (DNs) of groupList. Errors are
     * kept under searchString. The terminal-services and NT attribute lists are not changed here.
     */
    public static NativeError searchAndModifyUser(String domainName, Long adminId, String namingContext, String searchString, String password,
            ArrayList<Hashtable> propList, ArrayList<Hashtable> modifyList, ArrayList<Hashtable> tsList, ArrayList<Hashtable> winNTAttributeList, ArrayList<String> groupList) {
        NativeError error = new NativeError();
        try {
            Properties domain = DomainHandler.getConfiguredValues(domainName, adminId);
            domain.setProperty("DEFAULT_NAMING_CONTEXT", namingContext);
            domain.setProperty("NEED_DN", "true");
            ArrayList<Properties> found = findObjects(domain, searchString, new ArrayList(), 1);
            if (found.isEmpty()) {
                error.addErrorMessage(searchString, "Unable to retrieve the user using the search " + searchString);
                return error;
            }
            String dn = (String) ((ArrayList) found.get(0).get("distinguishedName")).get(0);
            Hashtable values = new Hashtable();
            for (Hashtable p : propList) {
                values.put(p.get("ATTRIB_LDAP_NAME"), p.get("ATTRIB_VALUE") instanceof ArrayList ? p.get("ATTRIB_VALUE") : String.valueOf(p.get("ATTRIB_VALUE")));
            }
            for (Hashtable p : modifyList) {
                values.put(p.get("ATTRIB_LDAP_NAME"), new ArrayList());
            }
            if (password != null) {
                values.put("unicodePwd", encodePassword(password));
            }
            if (!values.isEmpty()) {
                modifyObject(domain, dn, values);
            }
            for (String group : groupList) {
                LdapContext ctx = getContext(domain);
                try {
                    ctx.modifyAttributes(group, new ModificationItem[] { new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", dn)) });
                } finally {
                    close(ctx);
                }
            }
        } catch (NativeException e) {
            error.addErrorMessage(searchString, e.getExceptionMsg());
        } catch (NamingException e) {
            error.addErrorMessage(searchString, nativeException(e).getExceptionMsg());
        }
        return error;
    }

    /**
     * Creates the folder of the UNC path (\\server\share\...) over SMB as the domain's account; the error
     * kept under the DN of the user it is for. The access entries and flags are left to the share's own.
     */
    public static NativeError createFolder(String domainName, Long adminId, String uncPath, String unused, String dn, ArrayList aceList, long flags) {
        NativeError error = new NativeError();
        try {
            Properties domain = DomainHandler.getConfiguredValues(domainName, adminId);
            String user = domain.getProperty("USER_NAME");
            jcifs.smb.NtlmPasswordAuthentication auth = new jcifs.smb.NtlmPasswordAuthentication(domain.getProperty("DOMAIN_FLAT_NAME"),
                    accountName(domain, user), domain.getProperty("PASSWORD"));
            jcifs.smb.SmbFile folder = new jcifs.smb.SmbFile("smb:" + uncPath.replace('\\', '/') + "/", auth);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception e) {
            error.addErrorMessage(dn, e.getMessage());
        }
        return error;
    }

    /**
     * The user's (GUID without braces) settings of each kind asked for: "TerminalService" gives the
     * remote desktop attributes (msTSProfilePath, msTSHomeDirectory, msTSHomeDrive, msTSAllowLogon) as text.
     */
    public static Properties getUserTerminalObjects(String domainName, Long adminId, String guid, ArrayList kinds) throws NativeException {
        Properties objects = new Properties();
        if (kinds.contains("TerminalService")) {
            Properties user = getObjectFromGUID(DomainHandler.getConfiguredValues(domainName, adminId), guid,
                    new ArrayList<String>(java.util.Arrays.asList("msTSProfilePath", "msTSHomeDirectory", "msTSHomeDrive", "msTSAllowLogon")));
            Properties ts = new Properties();
            for (Object name : user.keySet()) {
                ts.put(name, ((ArrayList) user.get(name)).get(0));
            }
            objects.put("TerminalService", ts);
        }
        return objects;
    }

    public static String escapeFilter(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '*' || c == '(' || c == ')' || c == '\0') {
                sb.append(String.format("\\%02x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String accountName(Properties domain, String user) throws NativeException {
        if (user.indexOf('=') < 0 && user.indexOf('@') < 0) {
            return user.substring(user.indexOf('\\') + 1);
        }
        boolean isDN = user.indexOf('=') >= 0;
        String filter = (isDN ? "(distinguishedName=" : "(userPrincipalName=") + escapeFilter(user) + ")";
        ArrayList<Properties> found = findObjects(domain, filter, new ArrayList(java.util.Arrays.asList("sAMAccountName")), 1);
        if (!found.isEmpty()) {
            return first(found.get(0), "sAMAccountName");
        }
        return isDN ? user : user.substring(0, user.indexOf('@'));
    }

    private static void close(LdapContext ctx) {
        try {
            ctx.close();
        } catch (NamingException e) {
            logger.log(Level.INFO, "Closing the directory connection failed", e);
        }
    }

    /**
     * A connection to the domain controller, bound as USER_NAME with PASSWORD over StartTLS (the JDK's
     * certificate and host-name checks): the directory takes unicodePwd only on an encrypted connection.
     */
    public static LdapContext getContext(Properties domainDetails) throws NativeException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + domainDetails.getProperty("HOST_NAME") + ":" + domainDetails.getProperty("LDAP_PORT", "389"));
        env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid thumbnailPhoto");
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(env, null);
            StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
            tls.negotiate();
            ctx.addToEnvironment(StartTlsResponse.class.getName(), tls); // kept as long as the context
            ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
            ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, domainDetails.getProperty("USER_NAME", ""));
            ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, domainDetails.getProperty("PASSWORD", ""));
            ctx.reconnect(null); // the bind, over TLS, now: a wrong password fails here
            return ctx;
        } catch (NamingException | java.io.IOException e) {
            if (ctx != null) {
                close(ctx);
            }
            throw nativeException(e);
        }
    }

    private static NativeException nativeException(Exception e) {
        logger.log(Level.INFO, "Directory call failed: " + e);
        if (e instanceof CommunicationException) {
            return new NativeException("adssp.native.err.server_not_operational");
        }
        if (e instanceof AuthenticationException) {
            return new NativeException("adssp.native.err.old_pwd_wrong_or_domainsettings_wrong");
        }
        return new NativeException(e.getMessage());
    }

    private static Properties toProperties(SearchResult result, ArrayList attrs, boolean needDN) throws NamingException {
        Properties prop = new Properties();
        for (Object name : attrs) {
            Attribute attr = result.getAttributes().get((String) name);
            if (attr == null) {
                continue;
            }
            ArrayList values = new ArrayList();
            for (NamingEnumeration e = attr.getAll(); e.hasMore();) {
                values.add(toText(attr.getID(), e.next()));
            }
            prop.put(name, values);
        }
        if (needDN) {
            ArrayList dn = new ArrayList();
            dn.add(result.getNameInNamespace());
            prop.put("distinguishedName", dn);
        }
        return prop;
    }

    private static String toText(String attrName, Object value) {
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            if (attrName.equalsIgnoreCase("objectGUID") && b.length == 16) {
                return String.format("{%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X}",
                        b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
            }
            if (attrName.equalsIgnoreCase("objectSid")) {
                StringBuilder sid = new StringBuilder("S-").append(b[0]).append('-');
                long authority = 0;
                for (int i = 2; i < 8; i++) {
                    authority = (authority << 8) | (b[i] & 0xFF);
                }
                sid.append(authority);
                for (int i = 8; i + 3 < b.length; i += 4) {
                    sid.append('-').append((b[i] & 0xFFL) | (b[i + 1] & 0xFFL) << 8 | (b[i + 2] & 0xFFL) << 16 | (b[i + 3] & 0xFFL) << 24);
                }
                return sid.toString();
            }
            return Base64.getEncoder().encodeToString(b);
        }
        String text = String.valueOf(value);
        if (attrName.equalsIgnoreCase("whenCreated") || attrName.equalsIgnoreCase("whenChanged")) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return String.valueOf(format.parse(text.substring(0, 14)).getTime());
            } catch (Exception e) {
                logger.log(Level.INFO, "Unparsable time " + text + " of " + attrName);
            }
        }
        return text;
    }
}
