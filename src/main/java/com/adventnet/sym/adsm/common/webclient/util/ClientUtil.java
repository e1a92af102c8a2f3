package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.json.JSONObject;

public class ClientUtil
{
	/** The parts of the multipart request, parsed once and kept in the request. */
	private static List getItems(HttpServletRequest request) throws Exception
	{
		List items = (List) request.getAttribute(ClientUtil.class.getName());
		if(items == null)
		{
			items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			request.setAttribute(ClientUtil.class.getName(), items);
		}
		return items;
	}

	private static FileItem getFileItem(HttpServletRequest request, String fieldName) throws Exception
	{
		for(Iterator items = getItems(request).iterator(); items.hasNext();)
		{
			FileItem item = (FileItem) items.next();
			if(!item.isFormField() && item.getFieldName().equals(fieldName) && item.getSize() > 0)
			{
				return item;
			}
		}
		return null;
	}

	/** The file uploaded in the field of a multipart request, under its own name in a new temporary folder; null when none was sent. */
	public static File getFileFromRequest(HttpServletRequest request, String fieldName) throws Exception
	{
		FileItem item = getFileItem(request, fieldName);
		if(item == null)
		{
			return null;
		}
		File file = new File(Files.createTempDirectory("upload").toFile(), new File(item.getName()).getName());
		item.write(file);
		return file;
	}

	/** The name (without folders) of the file uploaded in the field; null when none was sent. */
	public static String getUploadedFileName(HttpServletRequest request, String fieldName) throws Exception
	{
		FileItem item = getFileItem(request, fieldName);
		return item == null ? null : new File(item.getName()).getName();
	}

	/** The text with &, <, >, " and ' written as HTML entities; null stays null. */
	public static String htmlEscape(String text)
	{
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** The text as the inside of a JavaScript string literal in a page; null stays null. */
	public static String scriptEscape(String text)
	{
		return text == null ? null : text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
	}

	/** The text as a value of a keytool distinguished name: \ , + = " < > ; # written with a backslash. */
	public static String keyToolEscape(String text)
	{
		return text == null ? null : text.replaceAll("([\\\\,+=\"<>;#])", "\\\\$1");
	}

	/** scheme://host:port and the context path of the request. */
	public static String getBaseURL(HttpServletRequest request)
	{
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}

	/** Whether the role of the signed-in login holds one of the actions. */
	public static boolean checkAuthorization(HttpServletRequest request, long[] actionIds)
	{
		ArrayList<Long> actions = ADMPUserHandler.getRoleActions(request);
		for(long id : actionIds)
		{
			if(actions != null && actions.contains(id))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the signed-in login may modify (of the kind mgmtType) what the action guards; asked as
	 * hide, whether it is hidden from the login, i.e. may not.
	 */
	public static boolean getModifyStatus(boolean hide, HttpServletRequest request, Long actionId, String mgmtType)
	{
		boolean permitted = checkAuthorization(request, new long[]{actionId});
		return hide ? !permitted : permitted;
	}

	/** The text of the file in the folder of the web root; "" when there is none. */
	public static String outWriter(HttpServletRequest request, String folder, String fileName)
	{
		try
		{
			File file = new File(new File(new File(System.getProperty("server.home"), "webapps/adssp"), folder), fileName);
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/** Answers the request with the JSON. */
	public static void setJSONElement(HttpServletResponse response, JSONObject json)
	{
		write(response, "application/json;charset=UTF-8", json.toString());
	}

	/** Answers the request with <response><name>value</name>...</response>, the i-th value under the i-th name (the last name for the rest). */
	public static void setAPCXMLElement(HttpServletResponse response, String[] fieldsName, ArrayList values)
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
		for(int i = 0; i < values.size(); i++)
		{
			String name = fieldsName[Math.min(i, fieldsName.length - 1)];
			xml.append('<').append(name).append('>').append(htmlEscape(String.valueOf(values.get(i)))).append("</").append(name).append('>');
		}
		write(response, "text/xml;charset=UTF-8", xml.append("</response>").toString());
	}

	/** Answers an Ajax request with its status: <response><status type="...">message</status></response>. */
	public static void setStatusXMLElement(HttpServletResponse response, String type, String message)
	{
		setStatusXMLElement(response, type, message, new Hashtable());
	}

	/** The status with further values, each an attribute of the status element. */
	public static void setStatusXMLElement(HttpServletResponse response, String type, String message, Hashtable extra)
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><status type=\"").append(htmlEscape(type)).append('"');
		for(Object key : extra.keySet())
		{
			xml.append(' ').append(key).append("=\"").append(htmlEscape(String.valueOf(extra.get(key)))).append('"');
		}
		write(response, "text/xml;charset=UTF-8", xml.append('>').append(htmlEscape(message)).append("</status></response>").toString());
	}

	private static void write(HttpServletResponse response, String contentType, String body)
	{
		response.setContentType(contentType);
		try
		{
			PrintWriter out = response.getWriter();
			out.print(body);
			out.flush();
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
