/*
 * Shared string keys for the password self-service API, covering captcha and domain settings, user
 * and policy fields, response fields, severities, verification steps and forward names. As
 * interface fields they are implicitly public, static and final, and any implementing class
 * inherits them. Most values equal their constant names. ACTIVE_DIRECTORY contains a space, and
 * the constants from SECURITY_QA down use mixed-case values, such as WFResetUnlock for
 * HELPDESK_RESET_UNLOCK.
 */
package com.adventnet.sym.adsm.common.webclient.api.passwordselfservice;

/**
 * Constants interface for Password Self Service API 
 **/
public  interface  PSSConstants
 {
	/**
	 * Each value here equals its constant name, so a key written with the constant and one written
	 * as the same literal compare equal.
	 */
	public static final String CAPTCHA = "CAPTCHA"; 
	 public static final String SHOW_DOMAIN ="SHOW_DOMAIN";
	 public static final String DOMAIN_LIST ="DOMAIN_LIST";
	 public static final String DEFAULT_DOMAIN ="DEFAULT_DOMAIN";
	 
	 public static final String ISGINA = "ISGINA";
	 public static final String OPERATION = "OPERATION";
	 public static final String USERNAME = "USERNAME";
	 public static final String LOGIN_ID = "LOGIN_ID";
	 public static final String POLICY_ID = "POLICY_ID";
	 
	 /**
	  * Seven HIDE_CAPTCHA keys share one prefix with different suffixes; each is a separate string
	  * and must be looked up on its own.
	  */
	 public static final String HIDE_CAPTCHA_EUL = "HIDE_CAPTCHA_EUL";
	 public static final String HIDE_CAPTCHA_UV = "HIDE_CAPTCHA_UV";
	 public static final String HIDE_CAPTCHA_QA = "HIDE_CAPTCHA_QA";
	 public static final String HIDE_CAPTCHA_RU = "HIDE_CAPTCHA_RU";
	 public static final String HIDE_CAPTCHA_CH = "HIDE_CAPTCHA_CH";
	 public static final String HIDE_CAPTCHA_RSA = "HIDE_CAPTCHA_RSA";
	 public static final String HIDE_CAPTCHA_RADIUS = "HIDE_CAPTCHA_RADIUS";
	 public static final String ENFORCE_PWD_HIS = "ENFORCE_PWD_HIS";	 
	 public static final String ONLY_PWD_EXPIRED = "ONLY_PWD_EXPIRED";
	 
	 public static final String HIDE_OLD_PWD = "HIDE_OLD_PWD";
	 public static final String USER_PWD_EXPIRED = "USER_PWD_EXPIRED";
	 public static final String USER_CANT_CP = "USER_CANT_CP";
	 
	 public static final String PWD_NEVER_EXPIRED = "PWD_NEVER_EXPIRED";
	 
	 /**
	  * Password policy setting keys, again with values identical to their names.
	  */
	 public static final String MIN_PWD_AGE = "MIN_PWD_AGE";
	 public static final String PWD_COMPLEXITY = "PWD_COMPLEXITY";
	 public static final String PASSWORD_STRENGTH = "PASSWORD_STRENGTH";
	 public static final String FORCED_LEVEL = "FORCED_LEVEL";
	 public static final String PREVENT_COPY_PASTE = "PREVENT_COPY_PASTE";
	 public static final String PASSWORD_STRENGTHENER = "PASSWORD_STRENGTHENER";
	 public static final String MAX_PWD_AGE = "MAX_PWD_AGE";
     public static final String MIN_PWD_LENGTH = "MIN_PWD_LENGTH";
     public static final String PWD_HISTORY_LENGTH = "PWD_HISTORY_LENGTH";
     public static final String DICT_WORDS = "DICT_WORDS";
     public static final String CUSTOM_TEXT = "CUSTOM_TEXT";
     public static final String LOCALE = "LOCALE";
     public static final String DOMAIN_NAME = "DOMAIN_NAME";	 
     public static final String TYPE = "TYPE";
     public static final String SOURCE = "SOURCE";
	 public static final String RESPONSE = "RESPONSE";
	 public static final String FORWARD = "FORWARD";
	 
	// Response Constants
	 public static final String PASSWORD_PROPERTIES = "PASSWORD_PROPERTIES";
	 public static final String PASSWORD_POLICY = "PASSWORD_POLICY";
	 public static final String HOST_LIST = "HOST_LIST"; 
	 /**
	  * Unlike its name, the value has a space in place of the underscore, so code matching on it
	  * must use the spaced text.
	  */
	 public static final String ACTIVE_DIRECTORY = "ACTIVE DIRECTORY";
	 public static final String STATUS = "STATUS";
	 public static final String NONAD_STATUS = "NONAD_STATUS";
	 public static final String DISPLAY_MESSAGE = "DISPLAY_MESSAGE";
	 /**
	  * Three severity levels plus the SEVERITY key; PSSAction passes the literal text
	  * SEVERITY_HIGH, which equals the value of SEVERITY_HIGH here.
	  */
	 public static final String SEVERITY_HIGH = "SEVERITY_HIGH";
	 public static final String SEVERITY_MEDIUM = "SEVERITY_MEDIUM";
	 public static final String SEVERITY_LOW = "SEVERITY_LOW";
	 public static final String SEVERITY = "SEVERITY";
	 public static final String ERROR = "ERROR";
	 public static final String SUCCESS = "SUCCESS";
	// NonAD Types
	 public static final String OTHER_MOBILE = "OTHER_MOBILE";
	 public static final String OTHER_EMAIL = "OTHER_EMAIL";
	 public static final String HIDE_LINK_ACCOUNTS ="HIDE_LINK_ACCOUNTS";
	// Self	 Service
	 public static final String MAKE_AD_OPTIONAL = "MAKE_AD_OPTIONAL";
	// Errors Const
	 public static final String IS_RETRY_ENABLED = "IS_RETRY_ENABLED";
	 public static final String OPERATION_FAILED = "OPERATION_FAILED";
	// Mobile Auth
	 public static final String ENABLE_MOBILE_AUTH = "ENABLE_MOBILE_AUTH";
	 /**
	  * From here on the values are mixed-case step names rather than copies of the constant names;
	  * for example, SECURITY_QA is SecurityQA.
	  */
	 public static final String SECURITY_QA = "SecurityQA";
	 public static final String CHOOSE_RECIPIENT = "ChooseRecipient";
	 public static final String CHOOSE_VERIFYMODE = "ChooseVerifyMode";
	 public static final String VERIFY_CODE = "VerifyCode";
	 public static final String MOBILE_AUTHCODE = "MobileAuthCode";
	 public static final String DUO_WEB = "DuoWeb";
	 public static final String RSA = "RSA";
	 public static final String RADIUS = "RADIUS";
	 
	 /**
	  * These three values equal the literals that PSSAction.selfServiceApproval puts into
	  * FORWARDLIST: ResetPassword or UnlockAccount, followed by Result.
	  */
	 public static final String RESET_PASSWORD = "ResetPassword";
	 public static final String UNLOCK_ACCOUNT = "UnlockAccount";
	 public static final String RESULT = "Result";
	 /**
	  * VERIFICATION_CODE_LENGTH is a key name, not a length; its value is the text
	  * VerificationCodeLength.
	  */
	 public static final String VERIFICATION_CODE_LENGTH = "VerificationCodeLength";
	 
	//HelpDeskCredential
	 public static final String HELPDESK_RESET_UNLOCK = "WFResetUnlock";
 }
