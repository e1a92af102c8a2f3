/*
 * Caches validated tickets, with their organization and organization policy, in three static maps
 * shared by all callers and keyed by the ticket string. getTicket serves a cached ticket until its
 * validated time is older than TICKET_CACHE_VALIDITY, then evicts it and returns null. The caller
 * then falls back to loadTicket or loadServiceTicket, which validate against the remote auth API,
 * fetch org data when the ticket has a ZOID, stamp the validated time and refill the caches. The
 * delete methods clear all three maps for a key before any remote deletion.
 */
package com.adventnet.iam;

import com.adventnet.iam.security.IAMSecurityException;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TicketManager
{
	static final int MAX_ENTRIES = 1000;
	static final int INITIAL_ENTRIES = 1000;
	/**
	 * Not final: setTicketCacheValidity replaces it, and since isCacheExpired reads it on every
	 * check, a new value applies at once to tickets already cached. The default is 10*60*1000 =
	 * 600000 ms.
	 */
	static int TICKET_CACHE_VALIDITY = 10 * 60 * 1000;
	static final Logger logger = Logger.getLogger(TicketManager.class.getName());
	/**
	 * All three maps are built with the same arguments, INITIAL_ENTRIES and MAX_ENTRIES both 1000.
	 */
	static final LinkedHashMap<String, Ticket> TICKETS = new LRUCacheMap<String, Ticket>(INITIAL_ENTRIES, MAX_ENTRIES, .75f, false, true);
	static final LinkedHashMap<String, Org> ORGS = new LRUCacheMap<String, Org>(INITIAL_ENTRIES, MAX_ENTRIES, .75f, false, true);
	static final LinkedHashMap<String, OrgPolicy> ORGPOLICIES = new LRUCacheMap<String, OrgPolicy>(INITIAL_ENTRIES, MAX_ENTRIES, .75f, false, true);

	// Keeps ticket values out of the logs, showing only their last characters
	private static String mask(final String value) {
		if (value == null || value.length() <= 4) {
			return "****";
		}
		// Example: "abcdefgh" becomes "****efgh"; null, or a value of four characters or fewer,
		// gives "****" alone.
		return "****" + value.substring(value.length() - 4);
	}

	public static boolean isValidTicket(final String ticket) {
		try {
			final boolean result = IAMProxy.getInstance().getAuthAPI().isValidTicket(ticket);
			logger.log(Level.FINE, "isValidTicket {0} result {1}", new Object[] { mask(ticket), result });
			return result;
		} catch (IAMException e) {
			logger.log(Level.WARNING, "", e);
			return false;
		}
	}

	public static Ticket getTicket(final String ticket, final String serviceName, final String ipAddress) {
		final Ticket t = TICKETS.get(ticket);
		logger.log(Level.FINE, "getTicket {0} result {1}", new Object[] { mask(ticket), t });
		// A cache miss and an expired entry both return null; the expired entry is removed here so
		// the next load replaces it. serviceName and ipAddress are not consulted.
		if (t != null && isCacheExpired(t.getValidatedTime())) {
			logger.log(Level.FINE, "Ticket cache expired validating from server {0}", t);
			TICKETS.remove(ticket);
			return null;
		}
		return t;
	}

	public static Org getOrg(final String ticket) {
		return ORGS.get(ticket);
	}

	public static OrgPolicy getOrgPolicy(final String ticket) {
		return ORGPOLICIES.get(ticket);
	}

	public static Ticket loadTicket(final String ticket, final String serviceName, final HttpServletRequest request) {
		String ipAddress = request.getRemoteAddr();
		final String ipHeader = request.getHeader("REMOTE_USER_IP");
		// The forwarded client IP is only taken when the request comes from a private-network proxy
		if (ipHeader != null && IPUtil.isPrivateIP(ipAddress)) {
			ipAddress = ipHeader;
		}
		final String userAgent = request.getHeader("User-Agent");
		Ticket t = null;
		try {
			t = IAMProxy.getInstance().getAuthAPI().validate(ticket, serviceName, ipAddress, userAgent);
			// A ZOID of -1 skips the org lookup. Org and policy are cached under the ticket
			// string, not the ZOID, so clearCache can drop them by ticket.
			if (t != null && t.getZOID() != -1) {
				final Org org = IAMProxy.getInstance().getOrgAPI().getOrg(t.getZOID());
				final OrgPolicy op = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(t.getZOID());
				if (org != null) {
					ORGS.put(ticket, org);
				}
				if (op != null) {
					ORGPOLICIES.put(ticket, op);
				}
			}
			if (t != null) {
				t.setValidatedTime(System.currentTimeMillis());
			}
			// A null validation result is stored too; getTicket returns null for it, just as for a
			// miss.
			TICKETS.put(ticket, t);
			logger.log(Level.FINE, "loadTicket {0} result {1}", new Object[] { mask(ticket), t });
			return t;
		} catch (IAMException ie) {
			logger.log(Level.FINE, "", ie);
			throw new IAMSecurityException(ie.getErrorDescription(), request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
		}
	}

	public static boolean isValidServiceTicket(final String serviceSpecificTicket, final String serviceDomain) {
		// On the AaaServer service itself, the plain ticket check is used and serviceDomain is
		// ignored.
		if ((IAMProxy.getInstance().getCurrentServiceName()).equals("AaaServer")) {
			return isValidTicket(serviceSpecificTicket);
		}
		try {
			final boolean result = IAMProxy.getInstance().getAuthAPI().isValidServiceTicket(serviceSpecificTicket, serviceDomain);
			logger.log(Level.FINE, "isValidServiceTicket {0} serviceDomain {1} result {2}", new Object[] { mask(serviceSpecificTicket), serviceDomain, result });
			return result;
		} catch (IAMException e) {
			logger.log(Level.WARNING, "", e);
			return false;
		}
	}

	public static Ticket loadServiceTicket(final String serviceSpecificTicket, final String serviceName, final String serviceDomain, final HttpServletRequest request) {
		String ipAddress = request.getRemoteAddr();
		final String ipHeader = request.getHeader("REMOTE_USER_IP");
		// The forwarded client IP is only taken when the request comes from a private-network proxy
		if (ipHeader != null && IPUtil.isPrivateIP(ipAddress)) {
			ipAddress = ipHeader;
		}
		final String userAgent = request.getHeader("User-Agent");
		Ticket t = null;
		try {
			logger.log(Level.FINE, " serviceName  {0} serviceSpecificTicket {1} domain {2}", new Object[] { serviceName, mask(serviceSpecificTicket), serviceDomain });
			// Follows the same flow as loadTicket, but validates against the service domain and
			// caches under the service-specific ticket.
			t = IAMProxy.getInstance().getAuthAPI().validateServiceTicket(serviceSpecificTicket, serviceName, serviceDomain, ipAddress, userAgent);
			if (t != null && t.getZOID() != -1) {
				final Org org = IAMProxy.getInstance().getOrgAPI().getOrg(t.getZOID());
				final OrgPolicy op = IAMProxy.getInstance().getOrgAPI().getOrgPolicy(t.getZOID());
				if (org != null) {
					ORGS.put(serviceSpecificTicket, org);
				}
				if (op != null) {
					ORGPOLICIES.put(serviceSpecificTicket, op);
				}
			}
			if (t != null) {
				t.setValidatedTime(System.currentTimeMillis());
			}
			TICKETS.put(serviceSpecificTicket, t);
			logger.log(Level.FINE, "loadServiceTicket {0} result {1}", new Object[] { mask(serviceSpecificTicket), t });
			return t;
		} catch (IAMException ie) {
			logger.log(Level.FINE, "", ie);
			throw new IAMSecurityException(ie.getErrorDescription(), request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
		}
	}

	public static void clearCache(final String ticket) {
		TICKETS.remove(ticket);
		ORGS.remove(ticket);
		ORGPOLICIES.remove(ticket);
	}

	public static void deleteTicket(final String ticket) {
		// Tickets rejected by IAMUtil.isValid are ignored: neither the caches nor the server are
		// touched.
		if (!IAMUtil.isValid(ticket)) {
			return;
		}
		// All three caches are cleared when any of them holds the key.
		if (TICKETS.containsKey(ticket) || ORGS.containsKey(ticket) || ORGPOLICIES.containsKey(ticket)) {
			clearCache(ticket);
		}
		try {
			// The local entries are already gone here, so a failed remote delete, which is only
			// logged, still stops the cache from serving this ticket.
			IAMProxy.getInstance().getAuthAPI().deleteTicket(ticket);
		} catch (IAMException ie) {
			logger.log(Level.WARNING, "", ie);
		}
	}

	public static void deleteServiceTicket(final String ticket, final String serviceDomain) {
		if (!IAMUtil.isValid(ticket)) {
			return;
		}
		if (TICKETS.containsKey(ticket) || ORGS.containsKey(ticket) || ORGPOLICIES.containsKey(ticket)) {
			clearCache(ticket);
		}
		try {
			IAMProxy.getInstance().getAuthAPI().deleteServiceTicket(ticket, serviceDomain);
		} catch (IAMException ie) {
			logger.log(Level.WARNING, "", ie);
		}
	}

	/**
	 * Clears only the local maps; the server is not contacted, so a later load validates the
	 * ticket remotely again.
	 */
	public static void deleteServiceTicketCache(final String ticket) {
		if (!IAMUtil.isValid(ticket)) {
			return;
		}
		if (TICKETS.containsKey(ticket) || ORGS.containsKey(ticket) || ORGPOLICIES.containsKey(ticket)) {
			clearCache(ticket);
		}
	}

	public static boolean isCacheExpired(final long startTime) {
		// Example: with the default 600000 ms, a ticket validated 700000 ms ago is expired; at
		// exactly 600000 ms it is not, since the test is strictly greater.
		return System.currentTimeMillis() - startTime > TICKET_CACHE_VALIDITY;
	}

	public static void setTicketCacheValidity(final int timeInMillis) {
		TICKET_CACHE_VALIDITY = timeInMillis;
	}
}
