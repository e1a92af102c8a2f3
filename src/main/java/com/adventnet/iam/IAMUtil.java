/*
 * Static helpers shared by the IAM agent code: input validation by regex, hex, Base64 and digest
 * encoding, cookie and domain handling, secure-mode decisions, credential checks with a local
 * result cache, SQL text building and DNS or HTTP domain verification. Per-request state (ticket,
 * user, org, policy, request) lives in thread locals that callers set before reading and clear
 * afterwards, so each worker thread sees only its own request. Cookie writers all funnel into the
 * seven-argument addCookie, which either builds a raw Set-Cookie header with HttpOnly or falls
 * back to the servlet Cookie API. Lookups of users, groups, orgs, tickets and policies are
 * delegated to IAMProxy and its API objects.
 */
package com.adventnet.iam;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

@SuppressWarnings("unchecked")
public class IAMUtil {

    static final Logger logger = Logger.getLogger(IAMUtil.class.getName());

    /**
     * The thread locals below hold the state of the request the current thread is serving; the
     * matching getters return null until the setter has been called on this thread.
     */
    final static ThreadLocal<String> currentTicket = new ThreadLocal<>();
    final static ThreadLocal<String> CURRENT_ISCTICKETHASH = new ThreadLocal<>();
    final static ThreadLocal<String> currentTicketDomain = new ThreadLocal<>();
    final static ThreadLocal<User> currentUser = new ThreadLocal<>();
    final static ThreadLocal<Org> currentUserOrg = new ThreadLocal<>();
    final static ThreadLocal<OrgPolicy> currentUserOrgPolicy = new ThreadLocal<>();
    final static ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    /**
     * Digest instances are cached per thread because a MessageDigest keeps internal state between
     * update and digest calls and so cannot be shared by threads working at once.
     */
    final static ThreadLocal<MessageDigest> messageDigest = new ThreadLocal<>();
    final static ThreadLocal<MessageDigest> sha512 = new ThreadLocal<>();
    /**
     * Caches resolved ZID types keyed by the ZID string; getZIDType stores only results other than
     * NONE.
     */
    private static LRUCacheMap<String,ZIDType> zidTypeCacheMap = new LRUCacheMap<>(1000,10000,0.75f,false,true);

    /**
     * Classifies a numeric ZID as a user, an org or one of the group kinds; the int field is the
     * group type code that group records carry.
     */
    public static enum ZIDType {

        /**
         * NONE, USER and ORG share -1 because they are not groups, so getByGroupType never
         * resolves -1 to any of them; group codes are unique, which lets a linear scan return the
         * single match.
         */
        NONE(-1), USER(-1), GROUP(0), PEOPLE_GROUP(1), FAMILY_GROUP(3), DISCUSSIONS_GROUP(2), MEETING_GROUP(4), CRM_GROUP(5), CHALLENGE_GROUP(6), INVOICE_GROUP(7), SUPPORT_GROUP(8), CAMPAIGN_GROUP(9), ENTERPRISE_DOMAIN_GROUP(10), LIVESUPPORT_GROUP(11), BUGS_GROUP(12), BOOKS_GROUP(13), WIKI_GROUP(14), EXPENSE_GROUP(15), ORG(-1);

        private final int type;

        ZIDType(int type) {
            this.type = type;
        }

        /**
         * Looks up the constant whose code equals groupType, for example 5 gives CRM_GROUP; -1 or
         * any code not listed raises IllegalArgumentException, which getZIDType lets propagate.
         */
        public static ZIDType getByGroupType(int groupType) {
            if (groupType != -1) {
                for (ZIDType zidType : ZIDType.values()) {
                    if (zidType.type == groupType) {
                        return zidType;
                    }
                }
            }
            throw new IllegalArgumentException("No enumn const found for " + groupType);
        }
    }
    /**
     * The next five patterns are combined by isValidUserName: the first two demand an alphanumeric
     * first and last character, contDots flags two separators in a row, validChars limits the
     * alphabet to letters, digits, '_' and '.', and onlyNumbers rejects all-digit names.
     */
    public static final Pattern startsWithPat = Pattern.compile("^[A-Za-z0-9](.)*");
    public static final Pattern endWithPat = Pattern.compile("(.)*[A-Za-z0-9]$");
    public static final Pattern contDots = Pattern.compile("(.)*([._][._])+(.)*");
    public static final Pattern validChars = Pattern.compile("^[A-Za-z0-9_.]+$");
    public static final Pattern onlyNumbers = Pattern.compile("^[0-9]+$");
    /**
     * Matches four dot-separated groups of one to three digits; it checks the shape of the text
     * only.
     */
    public static final Pattern ipPattern = Pattern.compile("(?:\\d{1,3}\\.){3}\\d{1,3}");
    public static final Pattern userNamePattern = Pattern.compile("^[A-Za-z][A-z0-9_]+([.][A-z0-9_]+)*[A-Za-z0-9]");
    public static final Pattern EMAIL_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9]([\\w\\-\\.\\+\\']*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,8}(\\.[a-zA-Z]{2}){0,2})$");
    public static final Pattern subDomainPattern = Pattern.compile("([a-zA-Z0-9\\-])+");
    /**
     * Same ending rule as the e-mail domain but with a 2 to 4 letter top label.
     */
    public static final Pattern externalDomainPattern = Pattern.compile("([\\w\\-\\.]*)(\\.[a-zA-Z]{2,4}(\\.[a-zA-Z]{2}){0,2})$");

    /**
     * Matches letters only; the empty string also matches, but isAlphabetsOnly rejects it first
     * through isValid.
     */
    public static final Pattern ONLY_ALPHABETS = Pattern.compile("\\p{Alpha}*");

    /**
     * Treats null, the empty string and the literal text "null" as missing, since request values
     * sometimes carry the word "null"; for non-String objects only the null check can fail.
     */
    public static boolean isValid(Object value) {
        return value != null && !value.equals("null") && !value.equals("");
    }

    public static boolean isAlphabetsOnly(String value) {
        return isValid(value) && ONLY_ALPHABETS.matcher(value).matches();
    }

    public static boolean isAlphaNumeric(String value) {
        return isValid(value) && validChars.matcher(value).matches();
    }

    public static boolean isValidEmailId(String emailid) {
        return isValid(emailid) && EMAIL_ID_PATTERN.matcher(emailid).matches();
    }

    /**
     * When checklength is true, the name must be non-empty and between the configured minimum and
     * 30 characters; when false the length and null checks are skipped, so the caller must pass a
     * non-null name. For example "john.doe" passes, "john..doe" fails contDots, "1234567" fails
     * onlyNumbers and "_john" fails startsWithPat.
     */
    public static boolean isValidUserName(String username, boolean checklength) {
        if (checklength) {
            if (!isValid(username)) {
                return false;
            }
            // getInt returns -1 when the property is missing or not a number, which falls back to
            // a minimum of 6.
            int min = IAMUtil.getInt(IAMProxy.getProperty("min.username.length", null));
            min = min == -1 ? 6 : min;

            if (username.length() < min || username.length() > 30) {
                return false;
            }
        }
        return validChars.matcher(username).matches() && startsWithPat.matcher(username).matches() && endWithPat.matcher(username).matches() && !onlyNumbers.matcher(username).matches() && !contDots.matcher(username).matches();

    }

    public static boolean isValidUserName(String username) {
        return isValidUserName(username, true);
    }

    /**
     * Screen and group names share the user name rules, including the length check.
     */
    public static boolean isValidScreenName(String screenName) {
        return isValidUserName(screenName);
    }

    public static boolean isValidGroupName(String groupName) {
        return isValidUserName(groupName);
    }

    public static boolean isValidExternalDomainName(String domain) {
        return isValid(domain) && externalDomainPattern.matcher(domain).matches();
    }

    public static boolean isValidSubDomainName(String domain) {
        return isValid(domain) && subDomainPattern.matcher(domain).matches();
    }

    /**
     * A name with any dot is checked as a full external domain, one without a dot as a single
     * subdomain label; domain must be non-null because indexOf runs before any null check.
     */
    public static boolean isValidDomainName(String domain) {
        if (domain.indexOf('.') > -1) {
            return isValidExternalDomainName(domain);
        }
        return isValidSubDomainName(domain);
    }

    /**
     * patterns is a comma-separated list where each entry may be "*", an exact string or a regular
     * expression; the first entry that hits wins. For example "a.com,*.b" matches input "a.com" by
     * equality. input must be non-null, and an entry that is not valid regex syntax throws
     * PatternSyntaxException.
     */
    public static boolean isMatches(String patterns, String input) {
        if (!isValid(patterns)) {
            return false;
        }
        String[] urls = patterns.split(",");
        for (String url : urls) {
            // Skips the empty entries produced by doubled or leading commas, which would otherwise
            // only match an empty input.
            if (url.equals("")) {
                continue;
            }
            if (url.equals("*") || input.equals(url) || Pattern.matches(url, input)) {
                return true;
            }

        }
        return false;
    }

    public static boolean isIP(String ipaddress) {
        return isValid(ipaddress) && ipPattern.matcher(ipaddress).matches();
    }

    /**
     * Two users count as the same organization when the parts of their login names after the first
     * dot are equal, for example "ann.acme" and "bob.acme" both give "acme"; two nulls or two
     * logins without a dot also count as the same.
     */
    public static boolean isSameOrganization(User user1, User user2) {
        if (user1 == null && user2 == null) {
            return true;
        } else if (user1 == null || user2 == null) {
            return false;
        }

        String login1 = user1.getLoginName();
        String login2 = user2.getLoginName();

        int index1 = login1.indexOf('.');
        int index2 = login2.indexOf('.');
        if (index1 == -1 && index2 == -1) {
            return true;
        }

        // If only one login has a dot, index -1 makes substring(0) compare the whole dotless login
        // with the other's suffix.
        return login1.substring(index1 + 1).equals(login2.substring(index2 + 1));
    }

    /**
     * Drops every query parameter containing "ticket=" and every parameter of two characters or
     * fewer, re-appending each kept one with a trailing '&'. For example "a=1&ticket=x&b=2"
     * becomes "a=1&b=2&"; input shorter than three characters gives an empty string.
     */
    public static String removeTicket(String args) {
        if (!isValid(args) || args.length() < 3) {
            return "";
        }
        if (args.indexOf("ticket=") == -1) {
            return args;
        }
        String[] params = args.split("&");
        StringBuilder toReturn = new StringBuilder();
        for (String param : params) {
            if (param.indexOf("ticket=") < 0 && param.length() > 2) {
                toReturn.append(param);
                toReturn.append('&');
            }
        }
        return toReturn.toString();
    }

    /*
     | Static Variables for Digest Usage
     */
    public static final char[] HEX = new char[]{'0', '1',
        '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Single-byte encoding, so each char of the password and salt maps to exactly one byte before
     * hashing.
     */
    public static final String ENCODING = "ISO-8859-1";

    /**
     * Netscape-style expiry format used for the Expires attribute of hand-built Set-Cookie
     * headers.
     */
    private static final String OLD_COOKIE_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss z";

    /**
     * Returns this thread's MD5 digest, creating and caching it on first use; if creation fails
     * the warning is logged, null is returned and the next call tries again.
     */
    public static MessageDigest MD() {
        MessageDigest md = messageDigest.get();
        if (md == null) {
            try {
                md = MessageDigest.getInstance("MD5");
                messageDigest.set(md);
            } catch (Exception e) {
                logger.log(Level.WARNING, null, e);
            }
        }
        return md;
    }

    public static MessageDigest SHA512() {
        MessageDigest md = sha512.get();
        if (md == null) {
            try {
                md = MessageDigest.getInstance("SHA-512");
                sha512.set(md);
            } catch (Exception e) {
                logger.log(Level.WARNING, null, e);
            }
        }
        return md;
    }

    /**
     * Defaults to MD5 when no algorithm is named.
     */
    public static synchronized String encrypt(String password, String salt) {
        return encrypt(password, salt, EncryptionAlgorithm.MD5);
    }

    public static enum EncryptionAlgorithm {
        MD5, SHA512
    };

    /**
     * Hashes the password bytes followed by the salt bytes and returns the lowercase hex digest; a
     * salt of exactly "0" means no salt is appended. The method is synchronized on the class, so
     * all callers are serialized even though the digests themselves are per thread.
     */
    public static synchronized String encrypt(String password, String salt, EncryptionAlgorithm algorithm) {
        try {
            byte[] p = password.getBytes(ENCODING);
            byte[] s = salt.getBytes(ENCODING);
            MessageDigest md = null;
            if (algorithm == EncryptionAlgorithm.SHA512) {
                md = SHA512();
            } else {
                md = MD();
            }
            // reset clears any bytes left in the cached digest by an earlier call on this thread
            // that did not finish with digest().
            md.reset();
            md.update(p);
            if (!salt.equals("0")) {
                md.update(s);
            }
            byte digest[] = md.digest();
            return BASE16_ENCODE(digest);
        } catch (Exception e) {
            logger.log(Level.WARNING, null, e);
            return password;
        }
    }

    public static synchronized String MD5(String text) {
        try {
            byte[] p = text.getBytes(ENCODING);
            MessageDigest md = MD();
            md.reset();
            md.update(p);
            byte digest[] = md.digest();
            return BASE16_ENCODE(digest);
        } catch (Exception e) {
            logger.log(Level.WARNING, null, e);
            return text;
        }
    }

    /**
     * Each byte becomes two lowercase hex chars, high nibble first. For 0xAB (signed -85) the mask
     * 0xf0 gives 0xa0, shifted to 10 giving 'a', and the low nibble 11 gives 'b'; masking before
     * the shift keeps the sign bits of negative bytes out of the index.
     */
    public static String BASE16_ENCODE(byte[] input) {
        char[] b16 = new char[input.length * 2];
        int i = 0;
        for (byte c1 : input) {
            int low = c1 & 0x0f;
            int high = (c1 & 0xf0) >> 4;

            b16[i++] = HEX[high];
            b16[i++] = HEX[low];
        }
        return new String(b16);
    }

    /**
     * Reverses BASE16_ENCODE two characters at a time; the input must have even length, because an
     * odd length makes charAt(i + 1) throw on the last pair. "ab" decodes to (10 << 4) | 11 = 171,
     * stored as the byte -85.
     */
    public static byte[] BASE16_DECODE(String b16str) {
        int len = b16str.length();
        byte[] out = new byte[len / 2];
        int j = 0;
        for (int i = 0; i < len; i += 2) {
            int c1 = INT(b16str.charAt(i));
            int c2 = INT(b16str.charAt(i + 1));
            int bt = (c1 << 4) | c2;
            out[j++] = (byte) bt;
        }
        return out;
    }

    /**
     * Parses a single hex digit, upper or lower case, through Integer.decode, so 'f' gives 15; any
     * other character throws NumberFormatException.
     */
    public static int INT(char c) {
        return Integer.decode("0x" + c);

    }

    /*
     | Helper Methods Related to Web Programming
     */
    public static String appendParam(String url, String paramName, String paramValue) {
        // A missing value leaves the URL untouched; the value is appended as given, without URL
        // encoding.
        if (!isValid(paramValue)) {
            return url;
        }
        // '?' is used only when the URL has neither '?' nor '&'; otherwise it is assumed to
        // already carry a query and '&' is added.
        if (url.indexOf('&') == -1 && url.indexOf('?') == -1) {
            url += "?";
        } else {
            url += "&";
        }
        return url + paramName + "=" + paramValue;
    }

    /**
     * Removes every parameter that equals exactly name=value and drops empty segments, rejoining
     * the rest with single '&' separators and no trailing one. The string is rebuilt only when the
     * exact pair occurs somewhere in it; otherwise it is returned as given, untrimmed.
     */
    public static String removeParamValue(String urlQueryString, String paramName, String paramValue) {
        if (urlQueryString != null && paramName != null && paramValue != null) {
            if (urlQueryString.indexOf(paramName + "=" + paramValue) != -1) {
                urlQueryString = urlQueryString.trim();
                StringBuilder tmpBuf = new StringBuilder();
                String[] paramNameValues = urlQueryString.split("\\&");
                if (paramNameValues != null) {
                    logger.log(Level.FINE, "ParamsCnt : {0}", Integer.valueOf(paramNameValues.length));
                    for (String tmpParamNameValue : paramNameValues) {
                        logger.log(Level.FINE, "tmpParamNameValue : {0} ", tmpParamNameValue);
                        if (tmpParamNameValue != null && tmpParamNameValue.length() > 0
                                && (!tmpParamNameValue.equals(paramName + "=" + paramValue))) {
                            if (tmpBuf.length() == 0) {
                                tmpBuf.append(tmpParamNameValue);
                            } else {
                                tmpBuf.append("&").append(tmpParamNameValue);
                            }
                        }
                    }
                    return tmpBuf.toString();
                }
            }
        }
        return urlQueryString;
    }

    public static String getDomain(String completeURL) {
        if (completeURL == null) {
            return null;
        }
        String domain = completeURL;
        domain = completeURL.startsWith("http://") ? completeURL.substring(7) : completeURL;
        domain = completeURL.startsWith("https://") ? completeURL.substring(8) : domain;
        int index = domain.indexOf(':');
        domain = ((index != -1) ? domain.substring(0, index) : domain);
        index = domain.indexOf('/');
        domain = ((index != -1) ? domain.substring(0, index) : domain);
        index = domain.indexOf('?');
        domain = ((index != -1) ? domain.substring(0, index) : domain);
        return domain;
    }

    /**
     * To clear the cached data about the ticket of this request
     *
     * @param request
     * @param serviceName
     */
    public static void clearTicketCache(HttpServletRequest request, String serviceName) {
        String ticket = getTicket(request);
        if (ticket == null) {
            return;
        }
        TicketManager.clearCache(ticket);
    }

    public static String getCookieDomain(String domain) {
        if (!isValid(domain)) {
            return null;
        }

        domain = getDomain(domain);

        int lidx = domain.lastIndexOf('.');
        lidx = (lidx != -1) ? domain.lastIndexOf(".", lidx - 1) : lidx;
        return (lidx != -1 ? domain.substring(lidx) : null);
    }

    /**
     * Keeps the last three labels without a leading dot. "a.mail.example.com" has dots at 14, 6
     * and 1, so substring(2) gives "mail.example.com"; a host with exactly two dots is returned
     * whole, and one with fewer than two dots gives null.
     */
    public static String getServiceCookieDomain(String url) {
        if (!isValid(url)) {
            return null;
        }
        String domain = getDomain(url);

        int lidx = domain.lastIndexOf('.');

        lidx = (lidx != -1) ? domain.lastIndexOf(".", lidx - 1) : lidx;
        int tlidx = (lidx != -1) ? domain.lastIndexOf(".", lidx - 1) : lidx;
        return (tlidx != -1 ? domain.substring(tlidx + 1) : (lidx != -1 ? domain : null));
    }

    /**
     * Cookie expiry times must be written in GMT, so the shared formatter is pinned to that zone
     * once at class load.
     */
    private static final TimeZone GMT_ZONE;
    private static final DateFormat OLD_COOKIE_FORMAT;
    static {
        GMT_ZONE = TimeZone.getTimeZone("GMT");
        OLD_COOKIE_FORMAT = new SimpleDateFormat(OLD_COOKIE_PATTERN, Locale.US);
        OLD_COOKIE_FORMAT.setTimeZone(GMT_ZONE);
    }

    /**
     * Writes one cookie; remember is a lifetime in seconds where 0 expires it at once and a
     * negative value makes a session cookie. With httpOnly and the property enabled, the header is
     * built by hand so HttpOnly can be added; otherwise the servlet Cookie API is used, which sets
     * no HttpOnly flag.
     */
    public static void addCookie(HttpServletResponse response, String name, String value, String domain, int remember, boolean isSecure, boolean httpOnly) {

        logger.log(Level.FINE, "Domian : {0} Name : {1} Secure : {2}", new Object[]{domain, name, isSecure});

        // Sends a compact P3P privacy policy with every cookie response.
        response.setHeader("P3P", "CP=\"CAO PSA OUR\""); //NO I18N

        if (httpOnly && "true".equals(IAMProxy.getProperty("enable.httponly.cookie", "true"))) {

            StringBuilder cookieStr = new StringBuilder(name).append("=").append(value);

            if (domain != null) {
                cookieStr = cookieStr.append("; Domain=").append(domain);
            }

            if (remember >= 0) {
                Cookie c = new Cookie(name, value);
                // A new servlet Cookie starts at version 0, so this branch normally writes Expires
                // rather than Max-Age.
                if (c.getVersion() == 0) {
                    cookieStr.append("; Expires=");
                    if (remember == 0) {
                        // An instant ten seconds after the epoch is long past, so the browser
                        // deletes the cookie.
                        cookieStr.append(OLD_COOKIE_FORMAT.format(new Date(10000L)));
                    } else {
                        // remember * 1000L is computed in long arithmetic, so large second counts
                        // do not overflow int.
                        cookieStr.append(OLD_COOKIE_FORMAT.format(new Date(System.currentTimeMillis() + remember * 1000L)));
                    }
                } else {
                    cookieStr.append("; Max-Age=").append(remember);
                }

            }
            // isSecureDomain is called with a null request, so only its property switch and
            // domain-suffix checks can make it true here.
            if (isSecure || isSecureDomain(null, domain)) {
                cookieStr = cookieStr.append("; Secure");
            }

            cookieStr = cookieStr.append("; HttpOnly; Path=/");
            response.addHeader("Set-Cookie", cookieStr.toString());//NO I18N
        } else {
            Cookie c = new Cookie(name, value);
            if (domain != null) {
                c.setDomain(domain);
            }

            // Only -1 is treated as "leave the default"; any other negative value is passed to
            // setMaxAge as given.
            if (remember != -1) {
                c.setMaxAge(remember);
            }

            c.setPath("/");
            c.setSecure(isSecure);

            response.addCookie(c);
        }
    }

    /**
     * Decides whether a cookie should be marked Secure: the global switch must be on, then a
     * per-user or per-request secure flag wins, otherwise the domain must end with the IAM cookie
     * domain. A URL-shaped domain is reduced to its host first; a null domain or unset IAM cookie
     * domain gives false.
     */
    public static boolean isSecureDomain(HttpServletRequest request, String domain) {
        if (!"true".equals(IAMProxy.getProperty("enable.secure.cookie", "true"))) {
            return false;
        }
        if (isSecureConnectionOnly(request) || isSecureCookieSet(request)) {
            return true;
        }
        String iamCookieDomain = IAMProxy.getIAMCookieDomain();
        if (iamCookieDomain != null && domain != null) {
            if (domain.startsWith("http://") || domain.startsWith("https://")) {
                domain = getDomain(domain);
            }
            return domain.endsWith(iamCookieDomain);
        }
        return false;
    }

    /**
     * Only the IAM and service session cookies with a real value get HttpOnly; every other cookie,
     * and any deletion with an empty value, goes through the servlet Cookie path.
     */
    public static void addCookie(HttpServletResponse response, String name, String value, int remember, boolean secure) {
        boolean isHttpOnly = (IAMProxy.getIAMCookieName().equals(name) || IAMProxy.getServiceCookieName().equals(name)) && isValid(value);

        addCookie(response, name, value, IAMProxy.getIAMCookieDomain(), remember, secure, isHttpOnly);
    }

    /**
     * Sets the IAM session cookie on the request host. When the host lies under the IAM cookie
     * domain, or no such domain is configured, the domain is widened to the last two labels, so
     * "accounts.example.com" becomes "example.com"; other hosts keep their full name.
     */
    public static void setCookie(HttpServletRequest request, HttpServletResponse response, String value) {
        String domain = request.getServerName();

        String iamCookieDomain = IAMProxy.getIAMCookieDomain();

        boolean isNonIAMHostedDomain = iamCookieDomain != null && !domain.endsWith(iamCookieDomain);

        if (!isNonIAMHostedDomain) {
            int lidx = domain.lastIndexOf('.');
            lidx = (lidx != -1) ? domain.lastIndexOf(".", lidx - 1) : lidx;

            if (lidx != -1) {
                domain = domain.substring(lidx + 1);
            }
        }

        String rememberStr = request.getParameter("remember");

        // Without a numeric remember parameter the cookie stays a session cookie (-1).
        int remember = -1;

        if (rememberStr != null) {
            try {
                remember = Integer.parseInt(rememberStr);
            } catch (NumberFormatException e) {
                //ignore
            }
        }

        boolean   isSecure = "true".equalsIgnoreCase(request.getParameter("securemode"));
        // Secure mode also records a _secureonly marker cookie so later requests stay in secure
        // mode.
        if (isSecure) {
            setSecureCookie(request, response, isSecure);
        }

        boolean isHttpOnly = isValid(value);

        addCookie(response, IAMProxy.getIAMCookieName(), value, domain, remember, isSecure, isHttpOnly);
    }

    /**
     * Deletes by writing an empty value with lifetime 0; the empty value turns HttpOnly off, so
     * the servlet Cookie path sets Max-Age 0.
     */
    public static void removeCookie(HttpServletRequest req, HttpServletResponse res, String name) {
        addCookie(res, name, "", 0, true);
    }

    /**
     * Returns the value of the first cookie with this name, or null when the request has no
     * cookies or none match.
     */
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        String cookieValue = null;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(name)) {
                    cookieValue = cookie.getValue();
                    break;
                }
            }
        }
        return cookieValue;
    }

    public static String getTicket(HttpServletRequest request) {
        return GET_IAM_COOKIE(request);
    }

    public static String GET_IAM_COOKIE(HttpServletRequest request) {
        String ticket = getCookie(request, IAMProxy.getIAMCookieName());
        return ticket;
    }

    public static String GET_SERVICE_COOKIE(HttpServletRequest request) {
        String ticket = getCookie(request, IAMProxy.getServiceCookieName());
        return ticket;
    }

    public static String getLogoutURL() {
        return IAMProxy.getIAMServerURL() + "/logout";
    }

    public static String getLoginURL() {
        return IAMProxy.getIAMServerURL() + "/login";
    }

    /**
     * Builds the photo URL from the encrypted "id:type:size" string, for example id 42, type 1,
     * size 2 encrypts "42:1:2", placed after "/r/" on the photo server.
     */
    public static String getPhotoURL(long id, int photoType, int photoSize, boolean secure) throws Exception {
        String url = CryptoUtil.encrypt("photo", "" + id + ":" + photoType + ":" + photoSize);

        return IAMProxy.getPhotoServerURL(secure) + "/r/" + url;
    }

    /**
     * -1 stands for both null and unparsable input, so a literal "-1" cannot be told apart from a
     * failure.
     */
    public static int getInt(String str) {
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException ex) {
                return -1;
            }
        }
        return -1;
    }

    public static long getLong(String str) {
        if (str != null) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException ex) {
                return -1L;
            }
        }
        return -1L;
    }

    /**
     * The IAM_ prefixed request parameters carry the ids; a missing or non-numeric parameter gives
     * -1.
     */
    public static long ZUID(HttpServletRequest request) {
        return getLong(request.getParameter("IAM_ZUID"));
    }

    public static long ZGID(HttpServletRequest request) {
        return getLong(request.getParameter("IAM_ZGID"));
    }

    public static long ZOID(HttpServletRequest request) {
        return getLong(request.getParameter("IAM_ZOID"));
    }

    public static final Pattern IDP_PATTERN = Pattern.compile("google.accounts.example|yahoo.accounts.example|aol.accounts.example|live.accounts.example");

    /**
     * find is used rather than matches, so the referer only needs to contain one of the listed
     * hosts anywhere; a null referer gives false.
     */
    public static boolean isIDPUser(User user) {
        String referer = user.getReferer();
        return (referer != null && IDP_PATTERN.matcher(referer).find());
    }

    public static String getCurrentTicket() {
        return currentTicket.get();
    }

    public static String getCurrentISCTicketHash() {
        return CURRENT_ISCTICKETHASH.get();
    }

    public static String getCurrentTicketDomain() {
        return currentTicketDomain.get();
    }

    public static User getCurrentUser() {
        return currentUser.get();
    }

    public static Org getCurrentUserOrg() {
        return currentUserOrg.get();
    }

    public static OrgPolicy getCurrentOrgPolicy() {
        return currentUserOrgPolicy.get();
    }

    public static HttpServletRequest getCurrentRequest() {
        return currentRequest.get();
    }

    public static void setCurrentTicket(String ticket) {
        currentTicket.set(ticket);
    }

    public static void setCurrentISCTicketHash(String iscTicketHash) {
        CURRENT_ISCTICKETHASH.set(iscTicketHash);
    }

    public static void setCurrentTicketDomain(String domain) {
        currentTicketDomain.set(domain);
    }

    public static void setCurrentUser(User user) {
        currentUser.set(user);
    }

    public static void setCurrentOrg(Org org) {
        currentUserOrg.set(org);
    }

    public static void setCurrentOrgPolicy(OrgPolicy orgPolicy) {
        currentUserOrgPolicy.set(orgPolicy);
    }

    public static void setCurrentRequest(HttpServletRequest request) {
        currentRequest.set(request);
    }

    /**
     * Clears only the user, org and policy; the ticket, ticket domain, ISC ticket hash and request
     * thread locals keep their values until set again.
     */
    public static void cleanupThreadCredentials() {
        setCurrentUser(null);
        setCurrentOrg(null);
        setCurrentOrgPolicy(null);
    }

    public static final String PREFIX = "IAM_";

    /**
     * An explicit IAM_LANGUAGE parameter wins; a missing or blank one falls back to the language
     * of the request locale.
     */
    public static String getLanguage(HttpServletRequest request) {
        String language = request.getParameter(PREFIX + "LANGUAGE");
        if (language == null || language.trim().equals("")) {
            language = request.getLocale().getLanguage();
        }
        return language;
    }

    public static boolean isCurrentUserAllowed(String operationName) {
        return checkPolicy(getCurrentUser(), getCurrentUserOrg(), getCurrentOrgPolicy(), operationName);
    }

    /**
     * Users without an org, and orgs without a policy, are allowed everything; an operation the
     * policy does not know (-1) is denied to all, including the org contact. Otherwise the org
     * contact always passes and others need a role value at least the required one, for example
     * required 2 and user role 3 passes. user must be non-null once org and policy are present.
     */
    public static boolean checkPolicy(User user, Org org, OrgPolicy policy, String operationName) {
        if (org == null) { //Not an organized user
            return true;
        }
        if (policy == null) { //Not policy found
            return true;
        }
        int allowedUserRole = policy.getAllowedUserRole(operationName);
        if (allowedUserRole == -1) { //Operation is not valid
            return false;
        }
        if (org.getOrgContact() == user.getZUID()) {
            return true;
        }
        if (allowedUserRole <= user.getUserRole()) {
            return true;
        }
        return false;
    }

    /**
     * Requires setCurrentUser to have been called on this thread; a null current user makes
     * getZUID fail.
     */
    public static List<Group> getCurrentUserGroupsForSharing() throws IAMException {
        long ZUID = getCurrentUser().getZUID();
        return IAMProxy.getInstance().getGroupAPI().getUserGroupsForSharing(ZUID);
    }

    public static List<Group> getCurrentUserGroupsForShareListing() throws IAMException {
        long ZUID = getCurrentUser().getZUID();
        return IAMProxy.getInstance().getGroupAPI().getUserGroupsForShareListing(ZUID);
    }

    /**
     * Reads the user that request handling stored under "iam.user"; the permission lookup runs
     * only for org users because of the short-circuit &&, and a user's always-secure flag also
     * counts. A null request, no stored user or an IAMException all give false.
     */
    public static boolean isSecureConnectionOnly(HttpServletRequest request) {
        try {
            User user = request != null ? (User) request.getAttribute("iam.user") : null;
            if ((user != null && user.isOrgUser()
                    && IAMProxy.getInstance().getAuthAPI().isUserAllowed(user.getZUID(), "ALWAYS_SECURE_ACCESS"))
                    || user != null && user.isAlwaysSecure()) { //No I18N
                return true;
            }
            return false;
        } catch (IAMException ex) {
            logger.log(Level.SEVERE, "THIS IS EXCEPTION IN ISSECURE BLOCK", ex); // No I18N
            return false;
        }
    }

    /**
     * An explicit _securedomain cookie of "false" turns the check off; a missing one does not.
     * Otherwise the securemode=true parameter or a _secureonly cookie of "true" makes it true.
     */
    public static boolean isSecureCookieSet(HttpServletRequest request) {
        if (request != null && !"false".equals(getCookie(request, IAMProxy.getIAMCookieName() + "_securedomain"))) { //No I18N
            return "true".equals(request.getParameter("securemode")) || "true".equals(getCookie(request, IAMProxy.getIAMCookieName() + "_secureonly")); //No I18N
        }
        return false;
    }

    public static void setSecureCookie(HttpServletRequest request, HttpServletResponse respose, boolean secure) {
        addCookie(respose, IAMProxy.getIAMCookieName() + "_secureonly", "" + secure, -1, false); //No I18N
    }

    public static void setSecureDomainCookie(HttpServletRequest request, HttpServletResponse respose, boolean secure) {
        addCookie(respose, IAMProxy.getIAMCookieName() + "_securedomain", "" + secure, -1, secure); //No I18N
    }

    public static boolean isSecure(HttpServletRequest request, HttpServletResponse response) {
        return isSecure(request, response, null);
    }

    /**
     * Combines the securemode parameter, the user's secure settings, the marker cookies and the
     * domain rule into one decision, and writes marker cookies to match. It reads cookies from the
     * incoming request, so markers written here affect the next request, not this call.
     */
    public static boolean isSecure(HttpServletRequest request, HttpServletResponse response, String domain) {
        boolean secureonly = "true".equals(request.getParameter("securemode")) || IAMUtil.isSecureConnectionOnly(request); //No I18N

        // On a login post (PASSWORD present) that is not yet secure, a _securedomain cookie of
        // "false" is written, since secureonly is always false in this branch.
        if (request.getParameter("PASSWORD") != null && !secureonly) { //No I18N
            setSecureDomainCookie(request, response, secureonly);
            secureonly = isSecureCookieSet(request);
        } else if (!secureonly) {
            secureonly = isSecureCookieSet(request);
        }
        // The domain rule is consulted only when no earlier check already said secure.
        secureonly = secureonly ? secureonly : isSecureDomain(request, domain);

        if (secureonly) {
            setSecureCookie(request, response, true);
        } else if (request.getParameter("PASSWORD") != null && isSecureCookieSet(request)) { //No I18N
            setSecureCookie(request, response, false);
        }
        return secureonly;
    }

    /**
     * Resolves every address of the host as text; an unknown host gives null rather than an empty
     * list.
     */
    public static List<String> lookupIPAddresses(String domain) {
        try {
            InetAddress[] inetAddr = InetAddress.getAllByName(domain);

            if (inetAddr == null) {
                return null;
            }
            List<String> ipAddresses = new ArrayList<String>();
            for (InetAddress in : inetAddr) {
                ipAddresses.add(in.getHostAddress());
            }
            return ipAddresses;
        } catch (UnknownHostException unknowHostException) {
            return null;
        }
    }

    /**
     * Addresses of the CNAME verification domain, resolved on first use by verifyDomainUsingCNAME
     * and kept for the life of the class.
     */
    static List<String> cnameIPs = null;

    /**
     * A domain passes when all of its resolved addresses are among those of the configured
     * verification domain. If the verification domain fails to resolve, the field stays null, the
     * result is false and the lookup is retried on the next call.
     */
    public static boolean verifyDomainUsingCNAME(String domain) {
        if (cnameIPs == null) {
            String cnameDomain = IAMProxy.getCNAMEVerificationDomain();
            cnameIPs = lookupIPAddresses(cnameDomain);
        }

        List<String> ips = lookupIPAddresses(domain);
        return cnameIPs != null && ips != null && cnameIPs.containsAll(ips);
    }

    public static boolean verifyDomainUsingHTML(String url, String verificationCode) {
        return isURLContentExist(url, verificationCode);
    }

    public static boolean isURLExist(String url) {
        return isURLContentExist(url, "");
    }

    /**
     * Returns true when the URL opens and, unless content is empty, the text occurs in the body.
     * Reading stops at the first empty line and lines are joined without separators, so text after
     * a blank line is not searched and a match can span two lines. Any exception, including an
     * HTTP error status raised by getInputStream, gives false.
     */
    public static boolean isURLContentExist(String url, String content) {
        InputStream is = null;
        BufferedReader br = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            is = connection.getInputStream();
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is));
            String eachLine = br.readLine();

            // The first line is read before this check, so an empty content only confirms that the
            // stream opened and yielded a read.
            if ("".equals(content)) {
                return true;
            }

            while (eachLine != null && !"".equals(eachLine)) {
                sb.append(eachLine);
                eachLine = br.readLine();
            }
            return sb.toString().indexOf(content) != -1;
        } catch (MalformedURLException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ioe) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Delegates to the service API; any exception is logged and treated as not trusted.
     */
    public static boolean isTrustedIP(String ipAddress) {
        try {
            return IAMProxy.getInstance().getServiceAPI().isTrustedIP(ipAddress);
        } catch (Exception e) {
            logger.log(Level.WARNING, "", e);
            return false;
        }
    }

    public static boolean isAuthorized(HttpServletRequest request, Service service) {
        return true;
    }

    /**
     * Null or empty input gives null rather than an empty list; each element is cast, so a
     * non-String element throws ClassCastException.
     */
    public static List<String> convertToStringList(List list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<String> ls = new ArrayList<String>();
        for (Object l : list) {
            ls.add((String) l);
        }
        return ls;
    }

    private static Properties agentBuildProperties = null;

    /**
     * Loads the properties file once, relative to the process working directory, and returns the
     * same object afterwards. On a failed load the exception message is stored under "ERROR" and
     * that object stays cached, so later calls return it without retrying.
     */
    public static Properties getIAMAgentBuildDetails() {
        FileInputStream fis = null;
        try {
            if (agentBuildProperties == null) {
                agentBuildProperties = new Properties();
                fis = new FileInputStream("../blog/applite.txt"); //No I18N
                agentBuildProperties.load(fis);
            }
            return agentBuildProperties;
        } catch (Exception e) {
            logger.log(Level.WARNING, "", e);
            agentBuildProperties.setProperty("ERROR", e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, null, e);
                }
            }
        }
        return agentBuildProperties;
    }

    public static String toHTTPS(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("http://")) {
            url = url.replaceFirst("http://", "https://");
        }
        if (url.indexOf(":80") != -1 || url.indexOf(":8080") != -1) {
            URL urlObj = null;
            try {
                urlObj = new URL(url);
            } catch (MalformedURLException ex) {
                logger.log(Level.SEVERE, null, ex);
                return url;
            }
            if (urlObj.getPort() == 80) {
                url = url.replaceFirst("80", "443");
            } else if (urlObj.getPort() == 8080) {
                url = url.replaceFirst("8080", "8443");
            }
        }
        return url;
    }

    /**
     * Escapes the five characters that matter in HTML text and attribute values; '&' is handled as
     * its own case so existing entities are escaped once per call. Null input gives null.
     */
    public static String htmlEscape(String s) {
        if (s == null) {
            return null;
        }

        StringBuilder html = new StringBuilder(s.length() + 50);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&':
                    html.append("&amp;");
                    break;

                case '"':
                    html.append("&quot;");
                    break;
                case '\'':
                    html.append("&#39;");
                    break;

                case '<':
                    html.append("&lt;");
                    break;
                case '>':
                    html.append("&gt;");
                    break;

                default:
                    html.append(c);
            }
        }
        return html.toString();
    }

    /**
     * Defaults to single quotes around each value.
     */
    public static String getSQLForIN(String column, Object[] os) {
        return getSQLForIN(column, os, "'");
    }

    /**
     * Builds "column IN (...)" with each value escaped by sqlEscape and wrapped in encloseWith, so
     * column "ID" with values 1 and "a'b" gives ID IN ('1','a\'b'). A null encloseWith means no
     * wrapping, and an empty array yields "ID IN ()".
     */
    public static String getSQLForIN(String column, Object[] os, String encloseWith) {
        encloseWith = encloseWith == null ? "" : encloseWith;
        StringBuilder b = new StringBuilder();
        b.append(column);
        b.append(" IN ");
        b.append('(');
        boolean ofirst = true;
        for (Object o : os) {
            if (!ofirst) {
                b.append(',');
            }
            ofirst = false;
            b.append(encloseWith);
            b.append(sqlEscape(o));
            b.append(encloseWith);
        }
        b.append(")");
        return b.toString();
    }

    /**
     * One VALUES tuple per row, every non-null value quoted and escaped and null written as an
     * unquoted null. Rows [[1, null, "x"]] for table T give INSERT INTO T VALUES ('1',null,'x').
     */
    public static String getSQLForBulkINSERT(String tableName, List<Object[]> rows) throws Exception {
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO ");
        b.append(tableName);
        b.append(" VALUES ");
        boolean osfirst = true;

        for (Object[] os : rows) {
            if (!osfirst) {
                b.append(',');
            }
            osfirst = false;
            b.append("(");
            boolean ofirst = true;
            for (Object o : os) {
                if (!ofirst) {
                    b.append(',');
                }
                ofirst = false;
                if (o == null) {
                    b.append(o);
                } else {
                    b.append("'");
                    b.append(sqlEscape(o));
                    b.append("'");
                }
            }
            b.append(")");
        }
        return b.toString();
    }

    /**
     * Backslash-escapes NUL, newline, carriage return, backslash, both quote characters and
     * Ctrl-Z; null, numbers and booleans are returned as their plain text because they need no
     * quoting.
     */
    public static String sqlEscape(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            return String.valueOf(o);
        }
        String str = String.valueOf(o);
        StringBuilder sb = new StringBuilder();
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            switch (c) {
                case 0:
                    sb.append('\\').append('0');
                    break;
                case '\n':
                    sb.append('\\').append('n');
                    break;
                case '\r':
                    sb.append('\\').append('r');
                    break;
                case '\\':
                    sb.append('\\').append('\\');
                    break;
                case '\'':
                    sb.append('\\').append('\'');
                    break;
                case '"':
                    sb.append('\\').append('"');
                    break;
                case '\032':
                    sb.append('\\').append('Z');
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Copies every attribute of the element into a Properties object; if copying fails part-way,
     * the warning is logged and the attributes copied so far are returned.
     */
    public static java.util.Properties getElementProperties(org.w3c.dom.Element elem) {
        java.util.Properties props = new java.util.Properties();
        try {
            org.w3c.dom.NamedNodeMap nmap = elem.getAttributes();
            for (int i = 0; i < nmap.getLength(); i++) {
                String key = nmap.item(i).getNodeName();
                String value = nmap.item(i).getNodeValue();
                props.setProperty(key, value);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.WARNING, e.getMessage(), e.getMessage());
        }
        return props;
    }

    /**
     * Maps "ZUID:credential" to the time of the last validation, positive when it succeeded and
     * negated when it failed; created lazily on the first validation.
     */
    private static LinkedHashMap<String, Long> ticketsCache = null;

    /**
     * A fresh positive cache entry short-circuits; otherwise the credential is tried as a ticket
     * and, only if that fails, as a password, and the outcome is cached with the current time.
     * Failed entries never short-circuit, because checkTicketCache returns false for them, so a
     * failed credential is checked again every call.
     */
    public static boolean validateUserCredential(long ZUID, String credential) {
        if (credential == null) {
            return false;
        }
        boolean isValid = false;
        isValid = checkTicketCache(ZUID, credential);

        if (isValid) {
            return true;
        }

        isValid = validateTicket(ZUID, credential);
        isValid = isValid || validatePassword(ZUID, credential);
        if (ticketsCache == null) {
            ticketsCache = new LRUCacheMap<String, Long>(1000, 50000, 0.75f, false, true);
        }
        // failed validations are cached with a negated timestamp
        if (isValid) {
            ticketsCache.put(getKey(ZUID, credential), System.currentTimeMillis());
        } else {
            ticketsCache.put(getKey(ZUID, credential), -1 * System.currentTimeMillis());
        }

        return isValid;
    }

    /**
     * Ages are compared with TICKET_CACHE_VALIDITY in milliseconds. For a success stored at 1000
     * with now 1500 and validity 300, the age 500 exceeds 300, so the entry is removed and false
     * returned. For a failure stored as -1000, now + stored gives the same age and only decides
     * removal; the result is false either way.
     */
    private static boolean checkTicketCache(long ZUID, String credential) {
        if (ticketsCache == null) {
            return false;
        }
        String key = getKey(ZUID, credential);
        Long insertedTime = ticketsCache.get(key);
        if (insertedTime != null) {
            int cacheValidityTime = TicketManager.TICKET_CACHE_VALIDITY;
            if (insertedTime > 0) {
                if ((System.currentTimeMillis() - insertedTime) > cacheValidityTime) {
                    ticketsCache.remove(key);
                    return false;
                } else {
                    return true;
                }
            } else {
                if ((System.currentTimeMillis() + insertedTime) > cacheValidityTime) {
                    ticketsCache.remove(key);
                }
                return false;
            }
        }
        return false;
    }

    private static String getKey(long ZUID, String credential) {
        return ZUID + ":" + credential;
    }

    /**
     * Credentials shorter than 32 characters are rejected without a remote call; an IAMException
     * is logged and counts as invalid.
     */
    private static boolean validatePassword(long ZUID, String credential) {
        if (credential == null || credential.length() < 32) {
            return false;
        }
        try {
            return IAMProxy.getInstance().getAuthAPI().authenticate(ZUID, credential, IAMProxy.getInstance().getCurrentServiceName());
        } catch (IAMException ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Same length gate as validatePassword, then asks the auth API whether the credential is a
     * live ticket for this user and the current service.
     */
    private static boolean validateTicket(long ZUID, String credential) {
        if (credential == null || credential.length() < 32) {
            return false;
        }
        try {
            return IAMProxy.getInstance().getAuthAPI().isValidTicket(ZUID, credential, IAMProxy.getInstance().getCurrentServiceName());
        } catch (IAMException ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }
    }

    public static String getDomainFromEmail(String emailId) {
        if (emailId != null) {
            int atIndex = emailId.lastIndexOf('@');
            if (atIndex != -1) {
                return emailId.substring(atIndex + 1, emailId.length());
            }
        }
        return null;
    }

    /**
     * With replaceNewLine, one trailing "\n" is trimmed and then every carriage return is dropped,
     * since a one-character string's hashCode is that character's code and 13 is '\r'. Line feeds
     * inside the text are kept.
     */
    public static String BASE64_ENCODE(byte[] binaryData, boolean replaceNewLine) {
        String cp = Base64.encodeBase64String(binaryData);
        if (!replaceNewLine) {
            return cp;
        }
        if (cp.endsWith("\n")) {
            cp = cp.substring(0, cp.length() - 1);
        }
        StringBuilder toReturn = new StringBuilder();
        for (int i = 0; i < cp.length(); i++) {
            String t = cp.charAt(i) + "";
            switch (t.hashCode()) {
                case 13:
                    break;
                default:
                    toReturn.append(t);
                    break;
            }
        }
        return toReturn.toString();
    }

    public static String BASE64_ENCODE(byte[] binaryData) {
        return BASE64_ENCODE(binaryData, false);
    }

    public static byte[] BASE64_DECODE(String base64String) {
        return Base64.decodeBase64(base64String);
    }

    /**
     * Hashes the UTF-8 bytes with this thread's SHA-512 digest and returns 128 lowercase hex
     * characters.
     */
    public static String sha512Hex(String input) {
        try {
            MessageDigest md = SHA512();
            md.reset();
            md.update(input.getBytes("UTF-8"));
            byte[] b = md.digest();
            return BASE16_ENCODE(b);
        } catch (Exception e) {
            logger.log(Level.WARNING, "", e);
        }
        return input;
    }

    /**
     * Tries the cache, then in order a user lookup, a group lookup and an org lookup, returning
     * the first kind found. Text that is not a number gives NONE at once, and NONE results are not
     * cached, so unknown ids are looked up again on each call. A group whose type code is not
     * listed makes getByGroupType throw.
     */
    public static ZIDType getZIDType(String zid) throws IAMException{
        if(zidTypeCacheMap.containsKey(zid)){
            return zidTypeCacheMap.get(zid);
        }
        long zidL = getLong(zid);
        if(zidL == -1){
            return ZIDType.NONE;
        }
        ZIDType zidType = ZIDType.NONE;
        boolean isZUID = IAMProxy.getInstance().getUserAPI().isValidZUID(zidL);
        Group grp = isZUID ? null : IAMProxy.getInstance().getGroupAPI().getGroup(zidL);
        if(isZUID){
            zidType = ZIDType.USER;
        }else if(grp != null){
            zidType = ZIDType.getByGroupType(grp.getType());
        }else{
            if(IAMProxy.getInstance().getOrgAPI().getOrg(zidL) != null ){
                zidType = ZIDType.ORG;
            }
        }
        if(zidType != ZIDType.NONE){
            zidTypeCacheMap.put(zid,zidType);
        }
        return zidType;
    }

    /**
     * A private remote address counts directly; otherwise the address a load balancer forwards in
     * the configured header (default LB_SSL_REMOTE_IP) is checked.
     */
    public static boolean isPrivateIP(HttpServletRequest request) {
        if (IPUtil.isPrivateIP(request.getRemoteAddr())) {
            return true;
        } else {
            String LBHeader = request.getHeader(IAMProxy.getProperty("lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP"));
            return LBHeader != null && IPUtil.isPrivateIP(LBHeader);
        }
    }
    
    public static String getReplacedTicketParamURL(HttpServletRequest request){
        String queryStr = null;
        if (request.getQueryString() != null) {
            String[] queryParams = request.getQueryString().split("&");
            for (String queryParam : queryParams) {
                int index = queryParam.indexOf("=");
                String paramName = index != -1 ? queryParam.substring(0, index) : null;

                if (paramName != null && !"ticket".equals(paramName) && !"remember".equals(paramName) && !"securemode".equals(paramName)) {
                    String paramValue = queryParam.substring(queryParam.indexOf("=") + 1);

                    // The first kept parameter opens the query with '?', each later one adds '&'.
                    queryStr = queryStr == null ? "?" : queryStr + "&";
                    queryStr = queryStr + paramName + "=" + paramValue;
                }
            }
        }

        String serverPath = request.getRequestURI() == null ? "" : request.getRequestURI().trim(); //NO I18N
        serverPath = serverPath.replaceAll("//+", "/"); //NO I18N
        serverPath = (queryStr != null) ? serverPath + queryStr : serverPath;

        String serverURL = request.getScheme() + "://" + request.getServerName(); //NO I18N

        // Ports 80 and 443 are omitted whatever the scheme, so http on 443 also loses its port.
        if (request.getServerPort() != 80 && request.getServerPort() != 443) {
            serverURL = serverURL + ":" + request.getServerPort(); //NO I18N
        }
        serverURL = serverURL + serverPath;
        
        return serverURL;
    }
}
