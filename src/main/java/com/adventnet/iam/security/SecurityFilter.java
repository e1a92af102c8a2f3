package com.adventnet.iam.security;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.filter.IAMFilter;
import com.adventnet.iam.logging.LogUtil;
import com.adventnet.iam.security.antivirus.VirusHandlerFactory;
import com.adventnet.iam.xss.XSSFilterConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The IAM agent's security layer over its sign-in filter: each request is first checked against
 * the rules of the configuration file that the init-param security.config names (a path in the
 * web application), then handed on as a SecurityRequestWrapper (also kept as the request
 * attribute of that class's name). The file:
 * <pre>
 * &lt;security&gt;
 *   &lt;antivirus host="localhost" port="3310" [persist="true"] [keepalive="600000"] [timeout="60000"]/&gt;
 *   &lt;xss name="basic" class="com.adventnet.iam.xss.JSoupXSSFilter"&gt;
 *     &lt;property name="jsoup-htmltags-whitelist-type" value="BASIC"/&gt;
 *   &lt;/xss&gt;
 *   &lt;url path="..."&gt; (see URLRule and ParameterRule) &lt;/url&gt;
 * &lt;/security&gt;
 * </pre>
 * Attribute values may name system properties as ${name} or ${name:default}. The first URL rule
 * whose path matches is the request's; a request with none, or that breaks its rule, is answered
 * 400 with the error code.
 */
public class SecurityFilter extends IAMFilter
{
	private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());
	private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?\\}");

	private final List<URLRule> urlRules = new ArrayList<URLRule>();
	XSSFilterConfiguration xssConfiguration = new XSSFilterConfiguration();
	VirusHandlerFactory virusHandlerFactory = null;

	@Override
	public void init(FilterConfig fc) throws ServletException
	{
		super.init(fc);
		String file = fc.getInitParameter("security.config");
		try(InputStream in = file == null ? null : fc.getServletContext().getResourceAsStream(file))
		{
			if(in == null)
			{
				throw new IOException("No security configuration " + file);
			}
			Element security = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			expand(security);
			for(Element av : children(security, "antivirus"))
			{
				virusHandlerFactory = new VirusHandlerFactory(av.getAttribute("host"), Integer.parseInt(av.getAttribute("port")),
					!"false".equals(av.getAttribute("persist")), attribute(av, "keepalive", 600000), attribute(av, "timeout", 60000));
			}
			for(Element xss : children(security, "xss"))
			{
				Properties props = new Properties();
				for(Element property : children(xss, "property"))
				{
					props.setProperty(property.getAttribute("name"), property.getAttribute("value"));
				}
				xssConfiguration.addFilter(xss.getAttribute("name"), xss.getAttribute("class"), props);
			}
			for(Element url : children(security, "url"))
			{
				urlRules.add(new URLRule(url));
			}
		}
		catch(Exception e)
		{
			throw new ServletException("Exception while reading the security configuration", e);
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws ServletException, IOException
	{
		HttpServletRequest request = (HttpServletRequest)req;
		SecurityRequestWrapper wrapper;
		try
		{
			wrapper = new SecurityRequestWrapper(request, getURLRule(request), this);
		}
		catch(IAMSecurityException e)
		{
			LOGGER.log(Level.WARNING, "Request {0} refused: {1}", new Object[]{request.getRequestURI(), e.getErrorCode()});
			((HttpServletResponse)res).sendError(HttpServletResponse.SC_BAD_REQUEST, e.getErrorCode());
			return;
		}
		request.setAttribute(SecurityRequestWrapper.class.getName(), wrapper);
		super.doFilter(wrapper, res, fc);
	}

	/**
	 * Also names the user in the access log and, until cleanupCredentials, in the thread's name
	 * ("&lt;ZUID&gt;_###_&lt;name&gt;").
	 */
	@Override
	public HttpServletRequest updateCredentials(HttpServletRequest request, HttpServletResponse response, Ticket t)
	{
		LogUtil.setCurrentUser(t.getZUID(), IAMUtil.MD5(t.getTicket()));
		Thread.currentThread().setName(t.getZUID() + "_###_" + Thread.currentThread().getName());
		return super.updateCredentials(request, response, t);
	}

	/**
	 * @throws IAMSecurityException URL_RULE_NOT_CONFIGURED when no rule matches
	 */
	private URLRule getURLRule(HttpServletRequest request)
	{
		String path = request.getRequestURI().substring(request.getContextPath().length());
		for(URLRule rule : urlRules)
		{
			if(rule.matches(path))
			{
				return rule;
			}
		}
		throw error("URL_RULE_NOT_CONFIGURED", request);
	}

	static IAMSecurityException error(String code, HttpServletRequest request)
	{
		return new IAMSecurityException(code, request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));
	}

	/**
	 * The session attributes of an upload's progress begin with this name: "UPLOAD", or
	 * "UPLOAD_" and the request's uploadid parameter (on the upload's URL and on the page that
	 * polls its progress).
	 */
	public static String getUploadProgressSessionVariable(HttpServletRequest request)
	{
		String id = request.getParameter("uploadid");
		return id == null ? "UPLOAD" : "UPLOAD_" + id;
	}

	static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element && name.equals(n.getNodeName()))
			{
				list.add((Element)n);
			}
		}
		return list;
	}

	private static int attribute(Element e, String name, int defaultValue)
	{
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : defaultValue;
	}

	/**
	 * Replaces ${name} and ${name:default} in the attribute values with system properties.
	 */
	private static void expand(Element e)
	{
		for(int i = 0; i < e.getAttributes().getLength(); i++)
		{
			Node attr = e.getAttributes().item(i);
			Matcher m = PROPERTY.matcher(attr.getNodeValue());
			StringBuffer value = new StringBuffer();
			while(m.find())
			{
				String property = System.getProperty(m.group(1), m.group(2));
				m.appendReplacement(value, Matcher.quoteReplacement(property == null ? "" : property));
			}
			attr.setNodeValue(m.appendTail(value).toString());
		}
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n instanceof Element)
			{
				expand((Element)n);
			}
		}
	}
}
