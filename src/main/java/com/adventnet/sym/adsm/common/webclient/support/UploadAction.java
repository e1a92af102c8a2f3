package com.adventnet.sym.adsm.common.webclient.support;

import com.adventnet.ispro.utils.UploadZip;

import javax.servlet.http.HttpServletRequest;

/**
 * Sends a support file to the maker's upload server through the HTTP proxy, as the support-log
 * program does (setting upload.proxy.host).
 */
public class UploadAction
{
	/** Whether the upload server answers through the proxy. */
	public static boolean checkUploadAccess() throws Exception
	{
		return UploadZip.CheckUploadAccess();
	}

	/** Posts the file with the sender's address and message; false when the upload failed. */
	public static boolean uploadSupportFile(HttpServletRequest request, String filePath, String fromAddress, String message) throws Exception
	{
		return UploadZip.DoUpload(filePath, fromAddress, message);
	}
}
