/*
 * Reads a schedule's expiry-notification settings into mail properties, and lists a domain's users
 * whose password or account expires within a window or has already expired. getUsers queries the
 * directory through objects, turns each Windows file time into epoch milliseconds, and keeps users
 * that pass the report's test. firstValue and text read the first entry of a multi-valued
 * attribute list.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The password and account soon-to-expire notification of a schedule (SoonToExpireNotification),
 * and the users of a domain whose password (reports 2, 3) or account (4, 5) expires within a
 * number of days (2, 4) or has expired (3, 5), read from the domain controller.
 */
public class SoonToExpireHandler {

    private static final long DAY = 86400000L;
    /** Milliseconds from 1601-01-01 (Windows file time) to 1970-01-01. */
    private static final long FILETIME_EPOCH = 11644473600000L;
    private static final int DONT_EXPIRE_PASSWORD = 0x10000;

    private static SoonToExpireHandler handler = new SoonToExpireHandler();

    public static SoonToExpireHandler getInstance() {
        return handler;
    }

    /** NOTIFY_TYPE_ID, MAX_CONFIG_DAYS, NOTIFY_PWD_EXPIRED_USERS, MAIL_SUBJECT and MAIL_CONTENT of the schedule. */
    public static void setNotifyMailProps(Long scheduleId, Hashtable props) throws Exception {
        Row row = CommonUtil.getPersistence().get("SoonToExpireNotification", new Criteria(new Column("SoonToExpireNotification", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL))
                .getFirstRow("SoonToExpireNotification");
        // The stored number is widened to a long, whatever numeric type the row returns.
        props.put("NOTIFY_TYPE_ID", ((Number) row.get("NOTIFY_TYPE_ID")).longValue());
        props.put("MAX_CONFIG_DAYS", row.get("MAX_CONFIG_DAYS"));
        props.put("NOTIFY_PWD_EXPIRED_USERS", String.valueOf(row.get("NOTIFY_PWD_EXPIRED_USERS")));
        for (String name : new String[] {"MAIL_SUBJECT", "MAIL_CONTENT"}) {
            // Hashtable refuses null values, so a missing subject or content is stored as an empty
            // string.
            props.put(name, row.get(name) == null ? "" : row.get(name));
        }
    }

    /** OBJECT_GUID, SAM_ACCOUNT_NAME, DISPLAY_NAME, E_MAIL (when set) and DAYS_LEFT of each user the report finds. */
    public ArrayList<Properties> getUsers(int reportId, String domainName, int days) throws Exception {
        final Properties domain = DomainHandler.getConfiguredValues(domainName, 1L);
        final long now = System.currentTimeMillis();
        // Reports 2 and 3 test passwords; any other id, 4 and 5 included, tests accountExpires.
        boolean password = reportId == 2 || reportId == 3;
        final boolean expired = reportId == 3 || reportId == 5;
        // maxPwdAge comes in 100-nanosecond ticks and may be negative; dividing by 10000 gives
        // milliseconds and abs makes it a positive span. With no domain object it is 0, and then
        // no password counts as expiring.
        final long maxPwdAge = password ? Math.abs(firstValue(objects(domain, "(objectClass=domainDNS)", "maxPwdAge"), "maxPwdAge") / 10000) : 0;
        final ArrayList<Properties> users = new ArrayList<Properties>();
        for (Properties user : objects(domain, "(&(objectCategory=person)(objectClass=user))", "objectGUID", "sAMAccountName", "displayName", "mail",
                "pwdLastSet", "accountExpires", "userAccountControl")) {
            long expiry;
            if (password) {
                long lastSet = firstValue(user, "pwdLastSet");
                // Expiry 0 means never: no maximum age, a password never set, or the never-expires
                // bit set. Otherwise pwdLastSet becomes epoch milliseconds plus the maximum age.
                expiry = maxPwdAge == 0 || lastSet == 0 || (firstValue(user, "userAccountControl") & DONT_EXPIRE_PASSWORD) != 0 ? 0 : lastSet / 10000 - FILETIME_EPOCH + maxPwdAge;
            } else {
                long accountExpires = firstValue(user, "accountExpires");
                // An accountExpires of 0 or Long.MAX_VALUE is taken as no expiry.
                expiry = accountExpires == 0 || accountExpires == Long.MAX_VALUE ? 0 : accountExpires / 10000 - FILETIME_EPOCH;
            }
            // Expired reports keep expiry at or before now; the others keep expiry after now and
            // at most days days ahead, with days * DAY computed as a long.
            if (expiry != 0 && (expired ? expiry <= now : expiry > now && expiry <= now + days * DAY)) {
                Properties found = new Properties();
                found.setProperty("OBJECT_GUID", text(user, "objectGUID"));
                found.setProperty("SAM_ACCOUNT_NAME", text(user, "sAMAccountName"));
                found.setProperty("DISPLAY_NAME", user.containsKey("displayName") ? text(user, "displayName") : text(user, "sAMAccountName"));
                if (user.containsKey("mail")) {
                    found.setProperty("E_MAIL", text(user, "mail"));
                }
                // Rounds the time left up to whole days: 1.5 days left gives (1.5 DAY + DAY - 1) /
                // DAY = 2, exactly 1 day gives 1; expired users get 0.
                found.setProperty("DAYS_LEFT", String.valueOf(expired ? 0 : (expiry - now + DAY - 1) / DAY));
                users.add(found);
            }
        }
        return users;
    }

    private static ArrayList<Properties> objects(Properties domain, String filter, String... attributes) throws Exception {
        final ArrayList<Properties> found = new ArrayList<Properties>();
        // Searches from the domain's default naming context; each entry handed to addRow is kept
        // in order, and isCompleted never reports completion.
        ADHandler.getObjects(domain, domain.getProperty("DEFAULT_NAMING_CONTEXT"), new ArrayList(Arrays.asList(attributes)), filter, new NativeListener() {
            public void addRow(Properties prop) {
                found.add(prop);
            }

            public void addRowForGina(Properties prop, String extra) {
            }

            public boolean isCompleted() {
                return false;
            }

            public void waitForCompletion() {
            }
        });
        return found;
    }

    private static long firstValue(ArrayList<Properties> objects, String attribute) {
        return objects.isEmpty() ? 0 : firstValue(objects.get(0), attribute);
    }

    private static long firstValue(Properties object, String attribute) {
        // A missing attribute reads as 0; a present value must parse as a long, or
        // NumberFormatException is thrown.
        return object.containsKey(attribute) ? Long.parseLong(text(object, attribute)) : 0;
    }

    private static String text(Properties object, String attribute) {
        // The attribute must be present with at least one value; its first string is returned.
        return (String) ((ArrayList) object.get(attribute)).get(0);
    }
}
