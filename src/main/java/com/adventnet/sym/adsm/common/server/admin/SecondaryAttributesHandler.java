/*
 * Finds which directory attributes hold a user's mail addresses and mobile numbers, then reads the
 * user's values of them. getAttributes returns the domain's configured attribute names in order,
 * or defaults when none are configured. The three-argument getNotificationAttributes fetches those
 * attributes for one user and joins their values into a single list. The two-argument form calls
 * it for "MAIL" and "MOBILE" and merges both results into one Properties.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The AD attributes a domain's users keep their mail addresses and mobile numbers in
 * (ADSMSecondaryAttributes, ATTRIBUTE_TYPE "MAIL" or "MOBILE", in ATTRIBUTE_ORDER).
 */
public class SecondaryAttributesHandler {

    private static Logger logger = Logger.getLogger(SecondaryAttributesHandler.class.getName());

    /** The configured attributes of the type; without any, mail or mobile and otherMobile. */
    public static ArrayList<String> getAttributes(String domainName, String attributeType) {
        ArrayList<String> attributes = new ArrayList<String>();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ADSMSecondaryAttributes"));
            query.setCriteria(new Criteria(new Column("ADSMSecondaryAttributes", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
                    .and(new Column("ADSMSecondaryAttributes", "ATTRIBUTE_TYPE"), attributeType, QueryConstants.EQUAL));
            // Ascending order, so values of the first configured attribute come first in the
            // joined list.
            query.addSortColumn(new SortColumn(new Column("ADSMSecondaryAttributes", "ATTRIBUTE_ORDER"), true));
            Iterator rows = CommonUtil.getPersistence().get(query).getRows("ADSMSecondaryAttributes");
            while (rows.hasNext()) {
                attributes.add((String) ((Row) rows.next()).get("ATTRIBUTE_NAME"));
            }
        } catch (Exception e) {
            // A failed read is logged and treated like an empty configuration, so the defaults
            // below are used.
            logger.log(Level.WARNING, "Cannot read the " + attributeType + " attributes of " + domainName, e);
        }
        if (attributes.isEmpty()) {
            // Any type other than "MAIL" gets the mobile defaults; a misspelt "Mail" gives mobile
            // and otherMobile.
            attributes.addAll("MAIL".equals(attributeType) ? Arrays.asList("mail") : Arrays.asList("mobile", "otherMobile"));
        }
        return attributes;
    }
    /** The user's mail addresses (MAIL_IDS) and mobile numbers (MOBILE_NUMBERS) from the configured attributes. */
    public static java.util.Properties getNotificationAttributes(String loginName, String domainName) {
        java.util.Properties found = getNotificationAttributes(loginName, domainName, "MAIL");
        // The two results use different keys, MAIL_IDS and MOBILE_NUMBERS, so putAll overwrites
        // nothing.
        found.putAll(getNotificationAttributes(loginName, domainName, "MOBILE"));
        return found;
    }

    /** The user's values of the type's attributes ("MAIL": MAIL_IDS, "MOBILE": MOBILE_NUMBERS). */
    public static java.util.Properties getNotificationAttributes(String loginName, String domainName, String type) {
        ArrayList<String> attributes = getAttributes(domainName, type);
        java.util.Properties user = com.adventnet.sym.adsm.common.server.util.UserUtil.getUserObjectDetails(loginName, domainName, attributes.toArray(new String[0]), true, false);
        ArrayList<String> values = new ArrayList<String>();
        for (String attribute : attributes) {
            Object value = user.get(attribute);
            // Only ArrayList values are collected; an absent attribute or a value of another type
            // adds nothing, and duplicates across attributes are kept.
            if (value instanceof ArrayList) {
                values.addAll((ArrayList<String>) value);
            }
        }
        java.util.Properties found = new java.util.Properties();
        // Same test as the defaults: only "MAIL" gives MAIL_IDS, every other type MOBILE_NUMBERS.
        found.put("MAIL".equals(type) ? "MAIL_IDS" : "MOBILE_NUMBERS", values);
        return found;
    }
}
