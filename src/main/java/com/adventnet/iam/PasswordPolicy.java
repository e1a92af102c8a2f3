package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines the password policies.
 */
public class PasswordPolicy extends VO
{
	/**
	 * These initializers match the defaults initialize uses for absent keys. A no-arg instance and
	 * one built from a map without these keys hold the same values.
	 */
	private long ZID = -1;
	private int minPasswordLength = 1;
	private int maxPasswordLength = 10;
	private int noOfMinSpecialChars = 0;
	private int noOfMinNumericChars = 0;
	private boolean enforceMixedCase = false;
	private int passExpiryDays = -1;
	private int maxInvalidLoginAttempts = -1;
	private int accountLockPeriod = -1;
	private int noOfPasswordsToRember = -1;

	/**
	 * Creates an instance for PasswordPolicy.
	 *
	 */
	public PasswordPolicy() 
	{
	}

	public PasswordPolicy(Map<String, Object> data)
	{
		// Unlike OrgPolicy, the map reaches VO only through initialize, not through a super(data)
		// call.
		initialize(data);
	}

	public void initialize(Map<String, Object> data)
	{
		super.initialize(data);
		// An absent ZID keeps the current value, so re-initializing an existing object keeps its
		// id. Every other setting is reset to its default.
		this.ZID = getLong(data,"ZID",this.ZID);
		this.minPasswordLength = getInteger(data,"MIN_LEN",1);
		this.maxPasswordLength = getInteger(data,"MAX_LEN",10);
		this.noOfMinSpecialChars = getInteger(data,"MIN_SPECIAL_CHARS",0);
		this.noOfMinNumericChars = getInteger(data,"MIN_NUMERIC_CHARS",0);
		this.enforceMixedCase = getBoolean(data,"MIXED_CASE",false);
		// These four limits are -1 when the key is absent, and their getters return that -1
		// unchanged.
		this.passExpiryDays = getInteger(data,"PASS_EXPIRY",-1);
		this.maxInvalidLoginAttempts = getInteger(data,"MAX_INVALID_LOGINATTEMPT",-1);
		this.accountLockPeriod = getInteger(data,"ACCOUNT_LOCK_PERIOD",-1);		
		this.noOfPasswordsToRember = getInteger(data,"PASSWORD_HISTORY",-1);		
	}

	/**
	 * Get the id to which the password policy belongs.
	 * @return the ZID.
	 */
	public long getZID() {
		return ZID;
	}

	/**
	 * Set the id to which this password policy is applicable.
	 */
	public void setZID(long zid)
	{
		this.ZID = zid;
	}

	/**
	 * Get the minimum no. of characters required for a valid password
	 */
	public int getMinimumPasswordLength()
	{
		return this.minPasswordLength;
	}

	/**
	 * Set the minimum no. of characters required for a valid password
	 */
	public void setMinimumPasswordLength(int minlength)
	{
		this.minPasswordLength = minlength;
	}

	/**
	 * Get the password expiry days.
	 */
	public int getPasswordExpiryDays()
	{
		return this.passExpiryDays;
	}

	/**
	 * Set the password expiry days.
	 */
	public void setPasswordExpiryDays(int days)
	{
		this.passExpiryDays = days;
	}

	/**
	 * Get the number of invalid attempts to login.
	 */
	public int getMaxInvalidLoginAttempts()
	{
		return this.maxInvalidLoginAttempts;
	}

	/**
	 * Set the maximum number of invalid attempts to login.	
	 */
	public void setMaxInvalidLoginAttempts(int attempts)
	{
		this.maxInvalidLoginAttempts = attempts;
	}

	/**
	 * Get the period after which the account should be automatically
	 * released once locked.
	 */
	public int getAccountLockPeriod()
	{
		return this.accountLockPeriod;
	}

	/**
	 * Set the period after which the account should be automatically
	 * released once locked.
	 */
	public void setAccountLockPeriod(int days)
	{
		this.accountLockPeriod = days;
	}

	/**
	 * Get the number of previous passwords not to allow them for 
	 * reuse.
	 */
	public int getNumberOfPasswordsToRember()
	{
		return this.noOfPasswordsToRember;
	}

	/**
	 * Set the number of previous passwords not to allow them for 
	 * reuse.
	 */
	public void setNumberOfPasswordsToRember(int days)
	{
		this.noOfPasswordsToRember = days;
	}
	
	/**
	 * Get the data contained in this object as a Map.
	 *
	 * @return {@link Map} containing all properties of
	 * this object
	 */
	public Map<String,Object> getData()
	{
		// The keys match those read by initialize, so this map can rebuild a policy with the same
		// values.
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("ZID",this.ZID);
		m.put("MIN_LEN",this.minPasswordLength);
		m.put("MAX_LEN",this.maxPasswordLength);
		m.put("MIN_SPECIAL_CHARS",this.noOfMinSpecialChars);
		m.put("MIN_NUMERIC_CHARS",this.noOfMinNumericChars);
		m.put("MIXED_CASE",this.enforceMixedCase);
		m.put("PASS_EXPIRY",this.passExpiryDays);
		m.put("MAX_INVALID_LOGINATTEMPT",this.maxInvalidLoginAttempts);
		m.put("ACCOUNT_LOCK_PERIOD",this.accountLockPeriod);		
		m.put("PASSWORD_HISTORY",this.noOfPasswordsToRember);		
		return m;
	}

	/**
	 * Get the maximum no. of characters required for a valid password
	 */
	public int getMaximumPasswordLength()
	{
		return this.maxPasswordLength;
	}

	/**
	 * Set the maximum no. of characters required for a valid password
	 * @param maxlength
	 */
	public void setMaximumPasswordLength(int maxlength)
	{
		// No check is made against the minimum length, here or in setMinimumPasswordLength. Either
		// one may be set past the other.
		this.maxPasswordLength = maxlength;
	}

	/**
	 * Get the minimum no. of special characters required for a valid password
	 * @return minimum special chars
	 */
	public int getMinimumSpecialChars()
	{
		return this.noOfMinSpecialChars;
	}

	/**
	 * Set the minimum no. of special characters required for a valid password
	 * @param minspecialchars
	 */
	public void setMinimumSpecialChars(int minspecialchars)
	{
		this.noOfMinSpecialChars = minspecialchars;
	}

	/**
	 * Get the minimum no. of numeric characters required for a valid password
	 * @return minimum numeric chars
	 */
	public int getMinimumNumericChars()
	{
		return this.noOfMinNumericChars;
	}

	/**
	 * Set the minimum no. of numeric characters required for a valid password
	 */
	public void setMinimumNumericChars(int minspecialchars)
	{
		this.noOfMinNumericChars = minspecialchars;
	}
	
	/**
	 * Check whether the mixed case password is enforced
	 * @return <code>true</code> if mixed case is enforced,
	 * <code>false</code> otherwise.
	 */
	public boolean isMixedCaseEnforced()
	{
		return this.enforceMixedCase;
	}

	/**
	 * Set whether mixed case password is enforced, meaning mixed-case password is required
	 * @param mixedcase
	 */
	public void setEnforceMixedCase(boolean mixedcase)
	{
		this.enforceMixedCase = mixedcase;
	}
}
