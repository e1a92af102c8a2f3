/*
 * Holds users back until at least one row exists in the ADSMDomainConfiguration table. Until then
 * they are forwarded to the page named by the "forward" init parameter, with methodToCall=save
 * added to the request. A fixed set of login, error and SSO paths always passes, and logged-in
 * users may also reach a second set, such as the home and license pages, before any domain exists.
 * The table is read on every request, and each decision rests on its row count, the servlet path
 * and whether AuthUtil has a credential. Denied requests are forwarded through
 * CustomRequestWrapper, which lays the extra parameter over the request's own.
 */
package com.adventnet.sym.common.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * DomainConfigFilter
 *
 * It checks whether Domain Configuration is provided or not and forwards the
 * user to the configured forward page
 */

public class DomainConfigFilter implements Filter
{

	private static Logger logger = Logger.getLogger(DomainConfigFilter.class.getName());
	private RequestDispatcher root = null;
	private FilterConfig config = null;

	private String forward = null;

	public void destroy()
	{
		root = null;
	}

	public void init(FilterConfig filterConfig)
	{
		config = filterConfig;
		forward = filterConfig.getInitParameter("forward");
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
	{
		logger.log(Level.FINE, "DomainConfigFilter :: doFilter");
		String urlPattern = "";
		String servletPath = "";
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Row) null);
			// The row count of this table is the only domain state read; zero or less means no
			// domain is configured yet.
			int rowCount = dobj.size("ADSMDomainConfiguration");
			urlPattern = ((HttpServletRequest) servletRequest).getContextPath();
			servletPath = ((HttpServletRequest) servletRequest).getServletPath();

			boolean isAuthorizedURL = false;
			String forwardUrl = null;
			Credential credential = AuthUtil.getUserCredential();

			// These paths pass before the credential or the row count is looked at, so login,
			// logout, error and SSO flows work with no domain configured.
			if (servletPath.equals("/login.do") || servletPath.equals("/logout.do") || servletPath.equals("/errorPage.do")
					|| servletPath.equals("/404Error.do") || servletPath.equals("/authorization.do") // No I18N
					|| servletPath.equals("/RestAPIResponse.do") || servletPath.equals("/JumpToAction.do") // No I18N
					|| servletPath.equals("/SSOutAction.do") || servletPath.equals("/AppsHome.do")) // No I18N
			{
				isAuthorizedURL = true;
			}
			else if (credential != null)
			{
				logger.log(Level.FINE, "DomainConfigFilter :: Credential Not Null");
				// Pages a logged-in user may open even with an empty domain table, such as the
				// page used to enter domain details.
				if (servletPath.equals("/home.do") || servletPath.equals("/inputDC.do") || servletPath.equals("/checkURL.do")
						|| servletPath.equals("/errorPage.do") || servletPath.equals("/authorization.do") // No I18N
						|| servletPath.equals("/instantFeedback.do") || servletPath.equals("/upgradeLicense.do")) // No I18N
				{
					isAuthorizedURL = true;
				}
				else if (rowCount <= 0)
				{
					forwardUrl = forward;
					logger.log(Level.INFO, "No Domain is discoved yet:: FORWARD URL " + forwardUrl);
				}
				else
				{
					isAuthorizedURL = true;
				}
			}
			else
			{
				if (rowCount > 0)
				{
					isAuthorizedURL = true;
				}
				else
				{
					forwardUrl = forward;
				}
			}

			// The forward page itself passes through this substring test, so forwarding to it does
			// not get denied again. The forward init parameter must be set, since it is
			// dereferenced here on every request.
			if (isAuthorizedURL || forward.contains(servletPath))
			{
				filterChain.doFilter(servletRequest, servletResponse);
			}
			else
			{
				logger.log(Level.INFO, "Not an Authorized URL :: " + servletPath + ":: Forwarding To :: " + forwardUrl);
				Map<String, String[]> extraReqParams = new TreeMap<String, String[]>();
				// Added after the request's own parameters in the wrapper, so it overrides any
				// methodToCall the client sent.
				extraReqParams.put("methodToCall", new String[]{"save"});// No I18N
				CustomRequestWrapper newReq = new CustomRequestWrapper((HttpServletRequest) servletRequest, extraReqParams);
				// The dispatcher is cached in the field after the first denial, so later denials
				// reuse it.
				if (root == null)
				{
					root = config.getServletContext().getRequestDispatcher(forwardUrl);
				}
				if (servletResponse.isCommitted())
				{
					// include receives the original request, so the methodToCall override reaches
					// the target only on the forward branch.
					root.include(servletRequest, servletResponse);
				}
				else
				{
					root.forward(newReq, servletResponse);
				}
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (ServletException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	/**
	 * Request view that merges the original parameters with a fixed extra map; on a name clash the
	 * extra value wins.
	 */
	class CustomRequestWrapper extends HttpServletRequestWrapper
	{

		private final Map<String, String[]> modifiableParameters;
		private Map<String, String[]> allParameters = null;

		public CustomRequestWrapper(final HttpServletRequest request, final Map<String, String[]> additionalParams)
		{
			super(request);
			// Copied into its own TreeMap so that later changes to the caller's map do not alter
			// this wrapper.
			modifiableParameters = new TreeMap<String, String[]>();
			modifiableParameters.putAll(additionalParams);
		}

		@Override
		public String getParameter(final String param)
		{

			// Looks up the merged map first and returns the first value; the superclass is asked
			// only for names missing from it.
			final String[] strings = getParameterMap().get(param);
			if (strings != null)
			{
				return strings[0];
			}
			return super.getParameter(param);
		}

		@Override
		public Map<String, String[]> getParameterMap()
		{
			// Built on the first read and reused afterwards; the extras are put in last so they
			// overwrite same-named request parameters.
			if (allParameters == null)
			{
				allParameters = new TreeMap<String, String[]>();
				allParameters.putAll(super.getParameterMap());
				allParameters.putAll(modifiableParameters);
			}
			// Returned read-only, so callers cannot change the merged parameters.
			return Collections.unmodifiableMap(allParameters);
		}

		@Override
		public Enumeration<String> getParameterNames()
		{

			return Collections.enumeration(getParameterMap().keySet());
		}

		@Override
		public String[] getParameterValues(final String param)
		{

			return getParameterMap().get(param);
		}

	}
}
