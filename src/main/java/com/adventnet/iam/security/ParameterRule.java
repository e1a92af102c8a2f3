package com.adventnet.iam.security;

import com.adventnet.iam.security.antivirus.VirusHandler;
import com.adventnet.iam.security.antivirus.VirusResult;
import com.adventnet.iam.xss.XSSFilter;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.w3c.dom.Element;

/**
 * The rule of one parameter of a URLRule: &lt;param name="..." [regex="..."] [secret="true"]
 * [xss="filter name"] [antivirus="true"]/&gt;. A value must match the regex; a secret value is
 * masked in the access log; the named XSS filter cleans each value; the files uploaded in the
 * field are scanned for viruses.
 */
public class ParameterRule
{
	private static final Logger LOGGER = Logger.getLogger(ParameterRule.class.getName());

	private final String name;
	private final Pattern regex;
	private final boolean secret;
	private final String xss;
	private final boolean antivirus;

	ParameterRule(Element param)
	{
		name = param.getAttribute("name");
		regex = param.hasAttribute("regex") ? Pattern.compile(param.getAttribute("regex")) : null;
		secret = Boolean.parseBoolean(param.getAttribute("secret"));
		xss = param.hasAttribute("xss") ? param.getAttribute("xss") : null;
		antivirus = Boolean.parseBoolean(param.getAttribute("antivirus"));
	}

	public boolean isSecret()
	{
		return secret;
	}

	/**
	 * @return the value as the request hands it on (cleaned by the XSS filter)
	 * @throws IAMSecurityException PATTERN_NOT_MATCHED
	 */
	String check(String value, SecurityFilter filter, HttpServletRequest request)
	{
		if(regex != null && !regex.matcher(value).matches())
		{
			throw SecurityFilter.error("PATTERN_NOT_MATCHED", request);
		}
		if(xss == null)
		{
			return value;
		}
		XSSFilter xssFilter = filter.xssConfiguration.getFilter(xss);
		String cleaned = xssFilter.filterXSS(request.getServerName(), value, request.getCharacterEncoding());
		if(XSSFilter.IS_ALTERED())
		{
			LOGGER.log(Level.FINE, "Parameter {0} cleaned by the XSS filter {1}", new Object[]{name, xss});
		}
		return cleaned;
	}

	/**
	 * Scans the uploaded file when the rule asks for it.
	 * @throws IAMSecurityException VIRUS_DETECTED, or VIRUS_SCAN_FAILED when no verdict came
	 */
	void check(FileItem file, SecurityFilter filter, SecurityRequestWrapper request)
	{
		if(!antivirus)
		{
			return;
		}
		String avFileName = UploadProgressListener.getAntivirusSessionVariable(request);
		request.getSession().setAttribute(avFileName, file.getName());
		VirusResult result = null;
		try
		{
			VirusHandler handler = filter.virusHandlerFactory.getHandler();
			try
			{
				result = handler.containsVirus(file.getInputStream());
				handler.release(false);
			}
			catch(Exception e)
			{
				handler.release(true);
				throw e;
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING, "Virus scan of " + file.getName() + " failed", e);
		}
		finally
		{
			request.getSession().removeAttribute(avFileName);
		}
		if(result == null || result.getStatus() == VirusResult.UNKNOWN)
		{
			throw SecurityFilter.error("VIRUS_SCAN_FAILED", request);
		}
		if(result.getStatus() == VirusResult.VIRUS_FOUND)
		{
			LOGGER.log(Level.WARNING, "Virus {0} in the upload {1}", new Object[]{result.getVirusName().trim(), file.getName()});
			throw SecurityFilter.error("VIRUS_DETECTED", request);
		}
	}
}
