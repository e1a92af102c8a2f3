package com.adventnet.sym.adsm.common.server.util;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * String helpers for directory names and addresses.
 */
public class StrUtil {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

    /** Canonical name of a DN: "CN=John,OU=Sales,DC=corp,DC=local" gives "corp.local/Sales/John". */
    public static String getCanonicalName(String dn) {
        return getCanonicalName(dn, 0);
    }

    /**
     * Canonical name of a DN with the last levels path segments dropped: level 1 gives the
     * container of the object ("corp.local/Sales"). A domain root gives "corp.local/". A "/" inside
     * a name is written "\/", as the directory writes it.
     */
    public static String getCanonicalName(String dn, int levels) {
        String domain = "";
        ArrayList<String> path = new ArrayList<String>();
        // split at commas not escaped by a backslash
        for (String rdn : dn.split("(?<!\\\\),")) {
            int eq = rdn.indexOf('=');
            String value = rdn.substring(eq + 1).trim().replace("\\,", ",").replace("/", "\\/");
            if (rdn.substring(0, eq).trim().equalsIgnoreCase("DC")) {
                domain += (domain.length() == 0 ? "" : ".") + value;
            } else {
                path.add(0, value);
            }
        }
        StringBuilder name = new StringBuilder(domain);
        for (int i = 0; i < path.size() - levels; i++) {
            name.append('/').append(path.get(i));
        }
        return name.length() == domain.length() ? domain + "/" : name.toString();
    }

    /** True for a single address of the form name@domain.tld. */
    public static boolean isValidEmailID(String mailId) {
        return mailId != null && EMAIL.matcher(mailId.trim()).matches();
    }

    /** The text with the entities &amp;, &lt;, &gt;, &quot;, &#39; and &#x27; written as their characters; null stays null. */
    public static String htmlUnescape(String text) {
        return text == null ? null : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&#x27;", "'").replace("&amp;", "&");
    }

    /** The text a URI component encodes (%XX escapes in UTF-8; a '+' stays a '+'); null for null. */
    public static String decodeURIComponent(String encoded) throws java.io.UnsupportedEncodingException {
        return encoded == null ? null : java.net.URLDecoder.decode(encoded.replace("+", "%2B"), "UTF-8");
    }
    /** Null or empty. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The mail address with the part before @ masked but for its first two letters: "jo****@corp.local". */
    public static String getPartialMailID(String mail) {
        int at = mail.indexOf('@');
        return at <= 2 ? mail : mail.substring(0, 2) + mail.substring(2, at).replaceAll(".", "*") + mail.substring(at);
    }

    /** The number with all but its last three digits masked. */
    public static String getPartialMobNo(String number) {
        return number.length() <= 3 ? number : number.substring(0, number.length() - 3).replaceAll("[0-9]", "*") + number.substring(number.length() - 3);
    }

    /** The value as a URI component (UTF-8; a space as %20). */
    public static String encodeURIComponent(String value) {
        try {
            return value == null ? null : java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name of the DN's object: the value of its first RDN, unescaped ("CN=Doe\\, John,OU=Sales,..." gives "Doe, John"). */
    public static String getNameFromDN(String dn) {
        String rdn = dn.split("(?<!\\\\),")[0];
        return rdn.substring(rdn.indexOf('=') + 1).replace("\\", "");
    }

    /** The macros of the text, each a name between two %: "%givenName%.%sn%" gives [givenName, sn]. */
    public static ArrayList<String> getMacrosFromString(String text) {
        ArrayList<String> macros = new ArrayList<String>();
        java.util.regex.Matcher m = Pattern.compile("%([^%]+)%").matcher(text);
        while (m.find()) {
            macros.add(m.group(1));
        }
        return macros;
    }
}
