/*
 * Posts one call to a linked product's REST API and keeps its reply: execute builds a form body
 * from params, posts it to url and stores the trimmed UTF-8 reply, which getResponseText returns
 * afterwards ("" before any call). apiId only names the call in the log, through RestAPIUtil.
 */
package com.manageengine.ads.fw.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** One call of a linked product's REST API: its parameters posted as a form, the reply kept as text. */
public class RestAPI
{
	private static Logger logger = Logger.getLogger(RestAPI.class.getName());
	private String responseText = "";

	public void execute(Long apiId, StringBuilder url, Properties params) throws Exception
	{
		// Keys and values are URL-encoded in UTF-8 and pairs joined with &, so {a=1 2, b=x} gives
		// a=1+2&b=x or b=x&a=1+2.
		StringBuilder body = new StringBuilder();
		for (Map.Entry<Object, Object> param : params.entrySet())
		{
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey().toString(), "UTF-8"))
				.append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		logger.log(Level.INFO, "Calling {0} ({1})", new Object[] {RestAPIUtil.getAPIName(apiId), url});
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// A connect or read over 10 seconds throws, leaving responseText from any earlier call.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = connection.getInputStream())
		{
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads 4096-byte chunks until read returns -1.
			for (int n = in.read(buf); n > 0; n = in.read(buf))
			{
				reply.write(buf, 0, n);
			}
			responseText = reply.toString("UTF-8").trim();
		}
	}

	public String getResponseText()
	{
		return responseText;
	}
}
