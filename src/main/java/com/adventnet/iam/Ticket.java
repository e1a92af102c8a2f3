/*
 * Adds login session data on top of User. initialize reads the roles, ticket value, domain, API
 * service ticket, first-login flag and creation time from a key-value map, then passes the same
 * map to the parent. The semicolon-separated roles string is parsed into rolesList both there and
 * in setRoles. validatedTime is package-private; TicketManager stamps and reads it to decide when
 * a cached ticket must be revalidated.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Ticket extends User
{
	private String roles = null;
	private String ticket = null;
	private String domain = null;
	private String apiServiceTicket = null;
	private boolean firstLogin = false;
	private long accountCreatedTime = -1;
	private List<String> rolesList = null;
	private long validatedTime = -1;
	static final long FIRST_LOGIN_OFFSET = 5*1000;

	public Ticket() {
	}

	public Ticket(final Map<String, Object> data) {
		super(data);
		initialize(data);
	}

	@Override
	public void initialize(final Map<String, Object> data) {
		this.roles = (String) data.get("ROLES");
		this.ticket = (String) data.get("TICKET");
		this.domain = (String) data.get("DOMAIN");
		this.apiServiceTicket = (String) data.get("API_SERVICE_TICKET");
		this.firstLogin = getBooleanValue(data, "FIRST_LOGIN", false);
		this.accountCreatedTime = getLongValue(data, "ACCOUNT_CREATED_TIME", -1);
		// A null or empty ROLES value leaves rolesList null rather than empty. For "ADMIN;USER"
		// the list becomes [ADMIN, USER], and String.split drops trailing empty parts, so "A;B;"
		// gives two entries.
		if (this.roles != null && this.roles.length() > 0) {
			final String rs[] = this.roles.split(";");
			this.rolesList = new ArrayList<String>(rs.length);
			for (final String r : rs) {
				this.rolesList.add(r);
			}
		}
		super.initialize(data);
	}

	public String getRoles() {
		return this.roles;
	}

	public List<String> getRolesList() {
		return this.rolesList;
	}

	// An account created within the last FIRST_LOGIN_OFFSET milliseconds also counts as a first login
	public boolean isFirstLogin() {
		// Example: with accountCreatedTime 3000 ms in the past, 3000 < 5000, so this returns true
		// even when the flag is false. A value of -1 disables the time check.
		return this.firstLogin || ( this.accountCreatedTime != -1 && (System.currentTimeMillis() - this.accountCreatedTime) < FIRST_LOGIN_OFFSET );
	}

	public long getAccountCreatedTime() {
		return this.accountCreatedTime;
	}

	public void setFirstLogin(final boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public String getTicket() {
		return this.ticket;
	}

	public void setRoles(final String roles) {
		this.roles = roles;
		// Reset first, so that a null or empty argument leaves no list from the previous roles.
		// Unlike setDomain, this does not update the data map.
		this.rolesList = null;
		if (this.roles != null && this.roles.length() > 0) {
			final String rs[] = this.roles.split(";");
			this.rolesList = new ArrayList<String>(rs.length);
			for (final String r : rs) {
				this.rolesList.add(r);
			}
		}
	}

	@Override
	public Properties toV1Properties() {
		final Properties props = super.toV1Properties();
		// String concatenation turns a null roles or ticket into the text "null", whereas domain
		// and the API service ticket are left out when null.
		props.setProperty("ROLES", "" + this.roles);
		props.setProperty("TICKET", "" + this.ticket);
		if (this.domain != null) {
			props.setProperty("DOMAIN", "" + this.domain);
		}
		if (this.apiServiceTicket != null) {
			props.setProperty("API_SERVICE_TICKET", "" + this.apiServiceTicket);
		}
		return props;
	}

	void setValidatedTime(final long time) {
		this.validatedTime = time;
	}

	long getValidatedTime() {
		return this.validatedTime;
	}

	public String getDomain() {
		return this.domain;
	}

	public void setDomain(final String domain) {
		// Also written into the inherited data map, keeping it in step with the field.
		this.domain = domain;
		this.data.put("DOMAIN", domain);
	}

	public String getAPIServiceTicket() {
		return this.apiServiceTicket;
	}

	public void setAPIServiceTicket(final String apiServiceTicket) {
		this.apiServiceTicket = apiServiceTicket;
		this.data.put("API_SERVICE_TICKET", apiServiceTicket);
	}
}
