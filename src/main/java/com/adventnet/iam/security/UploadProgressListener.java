/*
 * Publishes Apache FileUpload progress into the HTTP session so that other requests can poll it.
 * Each update call overwrites four session attributes: bytes read, total size, item count and
 * elapsed milliseconds. Their keys join a per-request base name from SecurityFilter with a fixed
 * suffix, and the static getters rebuild those same keys for readers.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.ProgressListener;

/**
 * A ProgressListener to get the Apache FileUpload progress.
 */
public class UploadProgressListener implements ProgressListener
{
    
    /**
     * Stays -1 only until the constructor runs, so elapsed time counts from listener creation, not
     * from the first update.
     */
    long uploadStartTime = -1;
    
    SecurityRequestWrapper request = null;
    
    UploadProgressListener( SecurityRequestWrapper request )
    {
        this.request = request;
        uploadStartTime = System.currentTimeMillis();
    }
    
    public void update ( long pBytesRead, long pContentLength, int pItems )
    {
        // Values are autoboxed to Long or Integer, and each call replaces the previous snapshot.
        request.getSession().setAttribute( getBytesReadVariable(request) , pBytesRead );
        request.getSession().setAttribute( getTotalSizeVariable(request) , pContentLength );
        request.getSession().setAttribute( getFileItemNumberVariable(request) , pItems );
        // Example: created at 1000 ms and updated at 3500 ms gives 2500.
        request.getSession().setAttribute( getElapsedTimeVariable(request) , ( System.currentTimeMillis() - uploadStartTime ));
    }
    
    public static String getSessionVariableName ( HttpServletRequest request )
    {
        return SecurityFilter.getUploadProgressSessionVariable(request);
    }
    
    public static String getTotalSizeVariable ( HttpServletRequest request )
    {
        return SecurityFilter.getUploadProgressSessionVariable(request) + "_TOTAL_SIZE";
    }
    public static String getBytesReadVariable ( HttpServletRequest request )
    {
        return SecurityFilter.getUploadProgressSessionVariable(request) + "_BYTES_READ";
    }
    public static String getFileItemNumberVariable ( HttpServletRequest request )
    {
        return SecurityFilter.getUploadProgressSessionVariable(request) + "_ITEM_NUMBER";
    }
    public static String getElapsedTimeVariable ( HttpServletRequest request )
    {
        return SecurityFilter.getUploadProgressSessionVariable(request) + "_ELAPSED_TIME";
    }
    /**
     * Uses the same base name as the progress keys, so its key lives alongside them in the
     * session.
     */
    public static String getAntivirusSessionVariable ( HttpServletRequest request )
    {
        return SecurityFilter.getUploadProgressSessionVariable(request) + "_AV_FILE_NAME";
    }
}
