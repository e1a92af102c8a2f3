package com.adventnet.iam.security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The rule of the URLs whose path (within the web application) matches a regex:
 * &lt;url path="/app/.*" [methods="GET,POST"] [strict="true"]&gt; &lt;param .../&gt; ... &lt;/url&gt;.
 * Methods not listed are refused; with strict, so is every parameter that has no rule.
 */
public class URLRule
{
	private final Pattern path;
	private final List<String> methods;
	private final boolean strict;
	private final Map<String, ParameterRule> parameterRules = new HashMap<String, ParameterRule>();

	URLRule(Element url)
	{
		path = Pattern.compile(url.getAttribute("path"));
		methods = url.hasAttribute("methods") ? Arrays.asList(url.getAttribute("methods").toUpperCase().split(",")) : null;
		strict = Boolean.parseBoolean(url.getAttribute("strict"));
		for(Element param : SecurityFilter.children(url, "param"))
		{
			parameterRules.put(param.getAttribute("name"), new ParameterRule(param));
		}
	}

	boolean matches(String requestPath)
	{
		return path.matcher(requestPath).matches();
	}

	boolean allows(String method)
	{
		return methods == null || methods.contains(method);
	}

	boolean isStrict()
	{
		return strict;
	}

	/**
	 * @return the rule of the parameter, null when it has none
	 */
	public ParameterRule getParameterRule(String paramName)
	{
		return parameterRules.get(paramName);
	}
}
