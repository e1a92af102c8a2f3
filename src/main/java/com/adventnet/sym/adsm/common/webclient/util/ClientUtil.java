package com.adventnet.sym.adsm.common.webclient.util;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ClientUtil
{
	/** The file uploaded in the field of a multipart request, under its own name in a new temporary folder; null when none was sent. */
	public static File getFileFromRequest(HttpServletRequest request, String fieldName) throws Exception
	{
		for(Iterator items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).iterator(); items.hasNext();)
		{
			FileItem item = (FileItem) items.next();
			if(!item.isFormField() && item.getFieldName().equals(fieldName) && item.getSize() > 0)
			{
				File file = new File(Files.createTempDirectory("upload").toFile(), new File(item.getName()).getName());
				item.write(file);
				return file;
			}
		}
		return null;
	}

	/** The text with &, <, >, " and ' written as HTML entities; null stays null. */
	public static String htmlEscape(String text)
	{
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
