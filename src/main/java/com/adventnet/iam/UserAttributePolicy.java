/*
 * Stores which audiences may see which profile attributes of one user, as a bit matrix held in
 * five longs. The constructors and initialize fill the longs from the map keys BUDDIES,
 * GROUP_USERS, ORG_USERS, AUTH_USERS and PUBLIC, each at the index of the matching POLICY_
 * constant. setAllowed, setAllAllowed and isAllowed then flip or test single bits: the first int
 * argument picks one of the five longs and the second picks bit (argument - 1). The *_IDX
 * constants run from 1 to 55, so as that second argument they address bits 0 to 54, inside one
 * 64-bit long.
 */
package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

public class UserAttributePolicy extends VO {
    /**
     * Attribute positions are 1-based and match, in order, the comma-separated names in
     * attributeNames: USERNAME_IDX (1) is the first name and BIOGRAPHY_IDX (55) the last.
     */
    public static final int USERNAME_IDX = 1;

    public static final int FULLNAME_IDX = 2;

    public static final int NAMEPREFIX_IDX = 3;

    public static final int FIRSTNAME_IDX = 4;

    public static final int LASTNAME_IDX = 5;

    public static final int MIDDLENAME_IDX = 6;

    public static final int NAMESUFFIX_IDX = 7;

    public static final int COMPANYNAME_IDX = 8;

    public static final int JOBTITLE_IDX = 9;

    public static final int BIRTHDATE_IDX = 10;

    public static final int BIRTHYEAR_IDX = 11;

    public static final int BIRTHMONTH_IDX = 12;

    public static final int BIRTHDAY_IDX = 13;

    public static final int PHONE_PREFERRED_IDX = 14;

    public static final int PHONE_HOME_IDX = 15;

    public static final int PHONE_WORK_IDX = 16;

    public static final int PHONE_MOBILE_IDX = 17;

    public static final int PHONE_FAX_IDX = 18;

    public static final int ADDRESS_HOME_IDX = 19;

    public static final int ADDRESSTWO_HOME_IDX = 20;

    public static final int CITY_HOME_IDX = 21;

    public static final int STATE_PROVINCE_HOME_IDX = 22;

    public static final int COUNTRY_HOME_IDX = 23;

    public static final int POSTALCODE_HOME_IDX = 24;

    public static final int ADDRESS_BUSINESS_IDX = 25;

    public static final int ADDRESSTWO_BUSINESS_IDX = 26;

    public static final int CITY_BUSINESS_IDX = 27;

    public static final int STATE_PROVINCE_BUSINESS_IDX = 28;

    public static final int COUNTRY_BUSINESS_IDX = 29;

    public static final int POSTALCODE_BUSINESS_IDX = 30;

    public static final int EMAIL_IDX = 31;

    public static final int AOL_IM_IDX = 32;

    public static final int ICQ_IM_IDX = 33;

    public static final int MSN_IM_IDX = 34;

    public static final int YAHOO_IM_IDX = 35;

    public static final int JABBER_IM_IDX = 36;

    public static final int SKYPE_IM_IDX = 37;

    public static final int WEBPAGE_IDX = 38;

    public static final int BLOG_IDX = 39;

    public static final int LINKEDIN_URL_IDX = 40;

    public static final int AMAZON_URL_IDX = 41;

    public static final int FLICKR_URL_IDX = 42;

    public static final int DELICIOUS_URL_IDX = 43;

    public static final int SPOKENNAME_IDX = 44;

    public static final int AUDIO_GREETING_IDX = 45;

    public static final int VIDEO_GREETING_IDX = 46;

    public static final int IMAGE_IDX = 47;

    public static final int IMAGE_SQUARE_IDX = 48;

    public static final int IMAGE_FOURBYTHREE_IDX = 49;

    public static final int IMAGE_THREEBYFOUR_IDX = 50;

    public static final int IMAGE_FAVICON_IDX = 51;

    public static final int GENDER_IDX = 52;

    public static final int LANGUAGE_IDX = 53;

    public static final int TIMEZONE_IDX = 54;

    public static final int BIOGRAPHY_IDX = 55;

    /**
     * 55 names in the same order as the *_IDX constants; getFieldNames returns this string
     * unchanged.
     */
    private String attributeNames = "username,fullname,nameprefix,firstname,lastname,middlename,namesuffix,companyname,jobtitle,birthdate,birthyear,birthmonth,birthday,phonepreferred,phonehome,phonework,phonemobile,phonefax,addresshome,addresstwohome,cityhome,stateprovincehome,countryhome,postalcodehome,addressbusiness,addresstwobusiness,citybusiness,stateprovincebusiness,countrybusiness,postalcodebusiness,email,aolim,icqim,msnim,yahooim,jabberim,skypeim,webpage,blog,linkedinurl,amazonurl,flickrurl,deliciousurl,spokenname,audiogreeting,videogreeting,image,imagesquare,imagefourbythree,imagethreebyfour,imagefavicon,gender,language,timezone,biography";

    /**
     * One long per audience, indexed by the POLICY_ constants 0 to 4; all bits start cleared, so
     * nothing is allowed until set.
     */
    private long[] attributePolicy = { 0L, 0L, 0L, 0L, 0L };

    private long ZUID = 0;

    /**
     * These are array indices into attributePolicy, not bit positions; an index outside 0 to 4
     * makes the bit methods throw ArrayIndexOutOfBoundsException.
     */
    public static final int POLICY_BUDDIES = 0;

    public static final int POLICY_GROUP_USERS = 1;

    public static final int POLICY_ORG_USERS = 2;

    public static final int POLICY_AUTH_USERS = 3;

    public static final int POLICY_PUBLIC = 4;

    public UserAttributePolicy() {
    }

    /**
     * ZUID goes into the map only when it is not -1, and each audience long only when non-zero;
     * skipped values are absent, so initialize leaves those fields at their defaults (ZUID 0,
     * audience 0).
     */
    public UserAttributePolicy(long zuid, long buddies, long groupUsers, long orgUsers, long authUsers, long All) {
        data = new HashMap<String, Object>();
        if (zuid != -1) {
            data.put("ZUID", zuid); //No I18N
        }
        if (buddies != 0) {
            data.put("BUDDIES", buddies); //No I18N
        }
        if (groupUsers != 0) {
            data.put("GROUP_USERS", groupUsers); //No I18N
        }
        if (orgUsers != 0) {
            data.put("ORG_USERS", orgUsers); //No I18N
        }
        if (authUsers != 0) {
            data.put("AUTH_USERS", authUsers); //No I18N
        }
        if (All != 0) {
            data.put("PUBLIC", All); //No I18N
        }
        initialize(data);
    }

    public UserAttributePolicy(Map<String, Object> userAttributePolicy) {
        super(userAttributePolicy);
        initialize(userAttributePolicy);
    }

    @Override
    public void initialize(Map<String, Object> userAttributePolicy) {
        super.initialize(userAttributePolicy);
        // Only keys present in the map overwrite fields, so calling this on an existing object
        // merges, and absent keys keep their earlier values.
        if (userAttributePolicy.containsKey("ZUID")) {
            this.ZUID = getLong(userAttributePolicy.get("ZUID"));
        }
        if (userAttributePolicy.containsKey("BUDDIES")) {
            this.attributePolicy[POLICY_BUDDIES] = getLong(userAttributePolicy.get("BUDDIES"));
        }
        if (userAttributePolicy.containsKey("GROUP_USERS")) {
            this.attributePolicy[POLICY_GROUP_USERS] = getLong(userAttributePolicy.get("GROUP_USERS"));
        }
        if (userAttributePolicy.containsKey("ORG_USERS")) {
            this.attributePolicy[POLICY_ORG_USERS] = getLong(userAttributePolicy.get("ORG_USERS"));
        }
        if (userAttributePolicy.containsKey("AUTH_USERS")) {
            this.attributePolicy[POLICY_AUTH_USERS] = getLong(userAttributePolicy.get("AUTH_USERS"));
        }
        if (userAttributePolicy.containsKey("PUBLIC")) {
            this.attributePolicy[POLICY_PUBLIC] = getLong(userAttributePolicy.get("PUBLIC"));
        }
    }

    public long getZUID() {
        return this.ZUID;
    }

    public void setZUID(long ZUID) {
        this.ZUID = ZUID;
    }

    /**
     * Applies the same bit to each of the five longs; for example setAllAllowed(FIRSTNAME_IDX,
     * true) sets bit 3 in all of them.
     */
    public void setAllAllowed(int policy, boolean value) {
        for (int i = 0; i < attributePolicy.length; i++) {
            setAllowed(i, policy, value);
        }
    }

    public void setAllowed(int attribute, int policy, boolean value) {
        if (value) {
            policySet(attribute, policy);
        } else {
            policyClear(attribute, policy);
        }
    }

    /**
     * Builds a one-bit mask at position policy - 1 and tests it. For example, setAllowed(2, 4,
     * true) ORs 8 into attributePolicy[2], and isAllowed(2, 4) then gives 8 & 8 == 8, so true.
     * Java uses only the low six bits of a long shift distance, so policy 0 shifts by 63 and
     * policy 65 by 0.
     */
    public boolean isAllowed(int attribute, int policy) {
        long SHIFT_MASK = 1;
        long SHIFTED_MASK = SHIFT_MASK << (policy - 1);
        return (attributePolicy[attribute] & SHIFTED_MASK) == SHIFTED_MASK;
    }

    /**
     * Returns the live array, not a copy, so writes through it change this policy directly.
     */
    public long[] getAttributePolicy() {
        return this.attributePolicy;
    }

    public String getFieldNames() {
        return this.attributeNames;
    }

    private void policyClear(int attribute, int policy) {
        long SHIFT_MASK = 1;
        // ANDs with the inverted mask, clearing one bit and leaving the other 63 bits of that long
        // untouched.
        attributePolicy[attribute] &= ~(SHIFT_MASK << (policy - 1));
    }

    private void policySet(int attribute, int policy) {
        long SHIFT_MASK = 1;
        attributePolicy[attribute] |= (SHIFT_MASK << (policy - 1));
    }

}
