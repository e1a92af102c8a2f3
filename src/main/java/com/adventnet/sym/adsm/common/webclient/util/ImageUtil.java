/*
 * Reads image facts in two ways. The first is the pixel size of an image file through ImageIO. The
 * second is the signed-in domain user's directory photo: a directory query's listener stores the
 * jpegPhoto values in a one-element array, and the method reads that array after
 * ADHandler.getObjects returns.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ImageUtil
{
	/** ImageWidth and ImageHeight (Integer) of the image file. */
	public static Properties getImageProperties(File file) throws Exception
	{
		BufferedImage image = ImageIO.read(file);
		Properties prop = new Properties();
		prop.put("ImageWidth", image.getWidth());
		prop.put("ImageHeight", image.getHeight());
		return prop;
	}

	/** The photo (jpegPhoto) of the signed-in domain user from the directory; null when there is none. */
	public static byte[] getUserProfilePhoto(HttpServletRequest request) throws Exception
	{
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		String userDN = (String) session.getAttribute("USER_DN");
		// Without both a login id and a DN in the session there is no domain user to look up, so
		// there is no photo.
		if(loginId == null || userDN == null)
		{
			return null;
		}
		// This is an array because the anonymous listener can capture only effectively final
		// locals; addRow writes into it and the outer method reads it afterwards.
		final ArrayList[] photo = new ArrayList[1];
		Properties domain = DomainHandler.getConfiguredValues(DomainHandler.getDomainName(loginId), loginId);
		ADHandler.getObjects(domain, userDN, new ArrayList(Arrays.asList("jpegPhoto")), "(objectClass=user)", new NativeListener()
		{
			public void addRow(Properties prop)
			{
				photo[0] = (ArrayList) prop.get("jpegPhoto");
			}

			public void addRowForGina(Properties prop, String extra)
			{
			}

			public boolean isCompleted()
			{
				// Reports completion once addRow has stored a jpegPhoto list.
				return photo[0] != null;
			}

			public void waitForCompletion()
			{
			}
		});
		// Only the first value is used, decoded from Base64 text into bytes; an empty list gives
		// null, as an absent one does.
		return photo[0] == null || photo[0].isEmpty() ? null : Base64.getDecoder().decode((String) photo[0].get(0));
	}
}
