package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.NativeException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.json.JSONObject;

/**
 * A user's photo on its way to the directory: the uploaded image kept under server.home/temp/photos
 * (GUID.upload), its cropped JPEG (GUID.jpg), and the photo the directory holds, kept for display
 * under server.home/photos/GUID.jpg.
 */
public class PhotoUpload
{
	private static File file(String dir, String guid, String suffix)
	{
		File folder = new File(System.getProperty("server.home"), dir);
		folder.mkdirs();
		return new File(folder, guid.replaceAll("[^0-9A-Za-z-]", "") + suffix);
	}

	/** Keeps the image of the request's file field as the user's uploaded photo. */
	public static void temporaryUpload(HttpServletRequest request, String guid) throws Exception
	{
		for(FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(new ServletRequestContext(request)))
		{
			if(!item.isFormField())
			{
				item.write(file("temp/photos", guid, ".upload"));
				return;
			}
		}
	}

	/** Crops the uploaded photo to the area x, y, w, h (pixels; the whole image without them) and keeps it as JPEG. */
	public static void cropPhoto(HttpServletRequest request, String guid) throws Exception
	{
		BufferedImage image = ImageIO.read(file("temp/photos", guid, ".upload"));
		int x = intParam(request, "x", 0), y = intParam(request, "y", 0);
		int w = Math.min(intParam(request, "w", image.getWidth()), image.getWidth() - x);
		int h = Math.min(intParam(request, "h", image.getHeight()), image.getHeight() - y);
		BufferedImage cropped = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		cropped.getGraphics().drawImage(image.getSubimage(x, y, w, h), 0, 0, null);
		ImageIO.write(cropped, "jpg", file("temp/photos", guid, ".jpg"));
	}

	private static int intParam(HttpServletRequest request, String name, int def)
	{
		String value = request.getParameter(name);
		return value == null || value.isEmpty() ? def : Math.max(0, (int) Double.parseDouble(value));
	}

	/**
	 * The key of the check of the cropped photo of the user (session objGuid) against the layout's
	 * photo settings (MAX_SIZE in KB): success, no photo, or too large.
	 */
	public static String validatePhoto(HttpServletRequest request, String photoUploadConfig) throws Exception
	{
		File photo = file("temp/photos", (String) request.getSession().getAttribute("objGuid"), ".jpg");
		if(!photo.exists())
		{
			return "adssp.domain_user.my_info.photo_not_uploaded";
		}
		JSONObject config = photoUploadConfig == null || photoUploadConfig.isEmpty() ? new JSONObject() : new JSONObject(photoUploadConfig);
		if(config.has("MAX_SIZE") && photo.length() > config.getLong("MAX_SIZE") * 1024)
		{
			return "adssp.domain_user.my_info.photo_size_exceeded";
		}
		return "adssp.domain_user.my_info.update_photo_attrib.success";
	}

	/** Writes the cropped photo to the user's attribute (jpegPhoto or thumbnailPhoto) as the domain's account. */
	public static NativeError uploadPhoto(HttpServletRequest request, String guid, String dn, String domainName, long adminId, String attrib)
	{
		NativeError error = new NativeError();
		try
		{
			File photo = file("temp/photos", guid, ".jpg");
			Hashtable values = new Hashtable();
			values.put(attrib, Files.readAllBytes(photo.toPath()));
			ADHandler.modifyObject(DomainHandler.getConfiguredValues(domainName, adminId), dn, values);
			photo.delete();
			file("temp/photos", guid, ".upload").delete();
		}
		catch(NativeException e)
		{
			error.addErrorMessage(guid, e.getExceptionMsg());
		}
		catch(Exception e)
		{
			error.addErrorMessage(guid, e.getMessage());
		}
		return error;
	}

	/** Keeps the photo the directory holds for the user for display; none there, none kept. */
	public static void createPhoto(String guid, String dn, String domainName, long adminId, String attrib) throws Exception
	{
		ArrayList attrs = new ArrayList();
		attrs.add(attrib);
		Properties user = ADHandler.getObjectFromGUID(DomainHandler.getConfiguredValues(domainName, adminId), guid, attrs);
		ArrayList photo = (ArrayList) user.get(attrib);
		File shown = file("photos", guid, ".jpg");
		if(photo == null || photo.isEmpty())
		{
			shown.delete();
		}
		else
		{
			Files.write(shown.toPath(), Base64.getDecoder().decode((String) photo.get(0)));
		}
	}
}
