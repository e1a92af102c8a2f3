/*
 * The constructor does all the checking and leaves a finished parameter map that the getters only
 * read. It tests the method, gathers every value per name from the request and then from the
 * multipart fields, runs each value through its ParameterRule, and last has each file's rule scan
 * the upload. Any IAMSecurityException aborts construction, so no wrapper exists for a refused
 * request. The body is buffered before parsing because the parser reads it back through
 * getInputStream.
 */
package com.adventnet.iam.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * A request checked against its URLRule. Its parameters are those of the request and, for a
 * multipart body (parsed with commons-fileupload, the progress kept in the session by an
 * UploadProgressListener), the body's fields, each checked and cleaned by its ParameterRule; the
 * body itself stays readable (getInputStream) as often as it is read, so that the files in it can
 * be parsed again beneath other wrappers.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private final URLRule urlRule;
	private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	/**
	 * Null unless the request is multipart; then it is the whole raw body, held in memory.
	 */
	private byte[] body;

	/**
	 * @throws IAMSecurityException when the request breaks its rule
	 */
	SecurityRequestWrapper(HttpServletRequest request, URLRule urlRule, SecurityFilter filter) throws IOException
	{
		super(request);
		this.urlRule = urlRule;
		// Checked before any parameter or the body is read.
		if(!urlRule.allows(request.getMethod()))
		{
			throw SecurityFilter.error("METHOD_NOT_ALLOWED", request);
		}
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		for(Map.Entry<String, String[]> entry : request.getParameterMap().entrySet())
		{
			// Mutable copies, so multipart fields can be appended and cleaned values set in place;
			// query a=1 plus field a=2 yields [1, 2].
			values.put(entry.getKey(), new ArrayList<String>(Arrays.asList(entry.getValue())));
		}
		parameters.putAll(request.getParameterMap());
		List<FileItem> files = new ArrayList<FileItem>();
		if(ServletFileUpload.isMultipartContent(request))
		{
			readMultipart(values, files);
		}
		for(Map.Entry<String, List<String>> entry : values.entrySet())
		{
			ParameterRule rule = check(entry.getKey());
			List<String> checked = entry.getValue();
			// A null rule, allowed only when the URL rule is not strict, leaves the values as they
			// came.
			for(int i = 0; rule != null && i < checked.size(); i++)
			{
				checked.set(i, rule.check(checked.get(i), filter, this));
			}
			parameters.put(entry.getKey(), checked.toArray(new String[0]));
		}
		// Files are scanned only after every field has passed, so a bad field throws before any
		// scan starts.
		for(FileItem file : files)
		{
			ParameterRule rule = check(file.getFieldName());
			if(rule != null)
			{
				rule.check(file, filter, this);
			}
		}
	}

	private void readMultipart(Map<String, List<String>> values, List<FileItem> files) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The wrapped request is read directly; body must be set before parseRequest, whose
		// context reads this wrapper's getInputStream and so gets the buffered copy.
		InputStream in = getRequest().getInputStream();
		for(int n = in.read(buf); n != -1; n = in.read(buf))
		{
			out.write(buf, 0, n);
		}
		body = out.toByteArray();
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setProgressListener(new UploadProgressListener(this));
		try
		{
			for(FileItem item : upload.parseRequest(new ServletRequestContext(this)))
			{
				if(item.isFormField())
				{
					String encoding = getCharacterEncoding();
					List<String> list = values.get(item.getFieldName());
					if(list == null)
					{
						values.put(item.getFieldName(), list = new ArrayList<String>());
					}
					// With no declared charset, field values are decoded as UTF-8.
					list.add(item.getString(encoding == null ? "UTF-8" : encoding));
				}
				else
				{
					files.add(item);
				}
			}
		}
		catch(FileUploadException | UnsupportedEncodingException e)
		{
			// Parse failures surface as IOException, not IAMSecurityException, so doFilter does
			// not turn them into a 400.
			throw new IOException(e);
		}
	}

	/**
	 * @return the rule of the parameter
	 * @throws IAMSecurityException when it has none and the URL rule is strict
	 */
	private ParameterRule check(String name)
	{
		ParameterRule rule = urlRule.getParameterRule(name);
		if(rule == null && urlRule.isStrict())
		{
			// The error records this wrapper's URI, client address and referer.
			throw SecurityFilter.error("UNKNOWN_PARAMETER", this);
		}
		return rule;
	}

	public URLRule getURLActionRule()
	{
		return urlRule;
	}

	@Override
	public String getParameter(String name)
	{
		String[] values = parameters.get(name);
		// First value only; null for an unknown name or an empty array.
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name)
	{
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames()
	{
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public ServletInputStream getInputStream() throws IOException
	{
		if(body == null)
		{
			return super.getInputStream();
		}
		// A fresh stream over the same bytes on every call, so each reader starts at the
		// beginning.
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return new ServletInputStream()
		{
			@Override
			public int read()
			{
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len)
			{
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished()
			{
				// Finished once every buffered byte has been read.
				return in.available() == 0;
			}

			@Override
			public boolean isReady()
			{
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener)
			{
				// Only blocking reads are supported.
				throw new IllegalStateException("Not an asynchronous request");
			}
		};
	}
}
