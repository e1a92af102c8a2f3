/*
 * Holds string constants shared by the enrollment classes, mostly JSON keys for API replies,
 * status severity labels and request attribute names. Classes implement the interface to use the
 * names without qualification.
 */
package com.adventnet.sym.adsm.common.webclient.api.selfservice.enrollment;

public interface EnrollmentConstants {

    public static final String POLICY_ID = "POLICY_ID";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String LOGIN_NAME = "LOGIN_NAME";
    public static final String LOGIN_ID = "LOGIN_ID";
    /**
     * STATUS is the key under which error status arrays are stored in replies.
     */
    public static final String STATUS = "STATUS";
    public static final String FORWARD = "FORWARD";
    public static final String FORCE_SEC_MAIL = "FORCE_SEC_MAIL";
    public static final String FORCE_SEC_MOBILE = "FORCE_SEC_MOBILE";
    public static final String ENABLE_SEC_MAIL_MOBILE = "ENABLE_SEC_MAIL_MOBILE";
    public static final String ENROLLMENT_PROPERTIES = "ENROLLMENT_PROPERTIES";
    public static final String FORCE_ENROLL = "FORCE_ENROLL";
    public static final String ALLOW_TO_UPDATE = "ALLOW_TO_UPDATE";
    public static final String IS_ENROLLED = "IS_ENROLLED";
    public static final String IS_MAIL_ENABLED = "IS_MAIL_ENABLED";
    public static final String IS_MOBILE_ENABLED = "IS_MOBILE_ENABLED";
    public static final String PREDEFINED_QUESTION_LIST = "PREDEFINED_QUESTION_LIST";
    public static final String PRIMARY_MAIL = "PRIMARY_MAIL";
    public static final String PRIMARY_MOBILE = "PRIMARY_MOBILE";
    public static final String PRIMARY_MAIL_LIST = "PRIMARY_MAIL_LIST";
    public static final String PRIMARY_MOBILE_LIST = "PRIMARY_MOBILE_LIST";
    public static final String SECONDARY_MAIL = "SECONDARY_MAIL";
    public static final String SECONDARY_MOBILE = "SECONDARY_MOBILE";
    public static final String ALLOW_TO_REGISTER = "ALLOW_TO_REGISTER";
    public static final String SQA_ENABLED = "SQA_ENABLED";
    public static final String VC_ENABLED = "VC_ENABLED";
    /**
     * These three constants hold values that differ from their names, for example DUO_ENROLLMENT
     * is "DUO_WEB". Code that compares stored values must use these values.
     */
    public static final String DUO_ENROLLMENT = "DUO_WEB";
    public static final String RSA_ENROLLMENT = "RSA";
    public static final String RADIUS_ENROLLMENT = "RADIUS";
    public static final String OTHER_EMAIL = "OTHER_EMAIL";
    public static final String OTHER_MOBILE = "OTHER_MOBILE";

    /**
     * These severity values are passed to ADSSPAPIUtil.getStatusObject when status entries are
     * built.
     */
    public static final String SEVERITY_HIGH = "SEVERITY_HIGH";
    public static final String SEVERITY_MEDIUM = "SEVERITY_MEDIUM";
    public static final String SEVERITY_LOW = "SEVERITY_LOW";
    public static final String SEVERITY = "SEVERITY";
    /**
     * The value contains a space, unlike the constant name.
     */
    public static final String ACTIVE_DIRECTORY = "ACTIVE DIRECTORY";

    /**
     * RESPONSE is the request attribute name that registerResponse stores the reply under.
     */
    public static final String RESPONSE = "RESPONSE";
    public static final String SUCCESS = "SUCCESS";
    public static final String ERROR = "ERROR";
    /**
     * FORWARD_ENROLLMENT is the value that enrollmentResponse puts under the FORWARD key.
     */
    public static final String FORWARD_ENROLLMENT = "FORWARD_ENROLLMENT";
    public static final String PERMITED_FIELDS = "PERMITED_FIELDS";
    /**
     * LOCALE is used as a JSON key in enrollmentResponse and as a request attribute in
     * registerResponse.
     */
    public static final String LOCALE = "LOCALE";
    public static final String DISPLAY_MESSAGE = "DISPLAY_MESSAGE";
    public static final String QUESTION_TEXT = "QUESTION_TEXT";
    public static final String ENABLE_MOBILE_AUTH = "ENABLE_MOBILE_AUTH";
    public static final String SECRET_KEY = "SECRET_KEY";

    public static final String FORCE_ALL_IDENTITY = "FORCE_ALL_IDENTITY";

}
