/*
 * Builds a support zip of server logs. createSupportFile copies MySQL .err and hs_err*.log files
 * from server.dir into server.home/logs. It then copies the .txt, .log and .err files in logs into
 * logs/support and zips that folder into logs, deleting each copy as it goes. Finally it moves the
 * zip into support. The static fields carry state between calls: zipOut lets cancelOperation close
 * a running zip, and the two flags mark whether a build is under way.
 */
package com.adventnet.sym.adsm.common.webclient.support;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

public class CompressLogFiles
{
   private static String fs = File.separator;
   private static Logger logger = Logger.getLogger(CompressLogFiles.class.getName());
   /**
    * Static so that cancelOperation, called from another request, can close the stream
    * createSupportFile is writing.
    */
   private static ZipOutputStream zipOut = null;
   /**
    * isZipProcessing is true while a build runs, and isCompleted is false until that build's
    * finally block resets both flags.
    */
   private static boolean isCompleted = true;
   private static boolean isZipProcessing = false;
   private static String fileName = "ADSelfServicePlus_Logs.zip";

   /**
    * When a build is already marked as running, this call polls every three seconds until it
    * completes and returns the name without building again. Otherwise it builds the zip and
    * returns the same fixed name.
    */
   public static synchronized String createSupportFile(HttpServletRequest request) throws Exception
   {
      if( isZipProcessing ) 
      {
    	  while(!isCompleted ) 
    	  {
    		waitForZip();  
    	  }  
      } 
      else 
      {
    	  isZipProcessing = true;
    	  isCompleted = false;
    	  zipOut = null;
	      String homeDir = System.getProperty("server.dir");
	      String s = System.getProperty("server.home") + fs + "logs";
	      File logsDir = new File(s);
	      File supportDir = new File(s+fs+"support");
	      try
	      {
	         // Paths here are joined with backslashes, so this looks for the Windows layout under
	         // server.dir.
	         File mySqlErrDir = new File(homeDir + "\\" + "mysql" + "\\" + "data");
	         if( mySqlErrDir.exists() )
	         {
	            String[] files = mySqlErrDir.list();
	            for( int i=0; i<files.length; i++ )
	            {
	               logger.log(Level.INFO, "MySQL Folder File Names ......."+files[i]);
	               if( files[i].endsWith(".err") )
	               {
	                  File mySqlErrFile = new File(homeDir + "\\" + "mysql" + "\\" + "data" + "\\" + files[i]);
	                  copyFile(mySqlErrFile,new File(logsDir,files[i]),request);
	                  // Only the first .err file found is copied.
	                  break;
	               }
	            }
	         }
	         File nativeLogDir = new File(homeDir + "\\" + "bin" );
	         if( nativeLogDir.exists() )
	         {
	            String[] files = nativeLogDir.list();
	            for( int i=0; i<files.length; i++ )
	            {
	               logger.log(Level.INFO, "BIN Folder File Names ......."+files[i]);
	               if( files[i].endsWith(".log") )
	               {
	                  // Every .log file starting with hs_err is copied, not just the first one.
	                  if( files[i].startsWith("hs_err") )
	                  {
	                     File nativeLogFile = new File(homeDir + "\\" + "bin" + "\\" + files[i]);
	                     copyFile(nativeLogFile,new File(logsDir,files[i]),request);
	                  }
	               }
	            }
	         }
	         copyDirectory(logsDir,supportDir,request);
	         logger.log(Level.INFO, "Delete Old File : " +logsDir+File.separator+"support"+File.separator+fileName);
	         // Removes the previous archive from support so that it is not zipped into the new
	         // one.
	         File deleteOldFile = new File(logsDir+File.separator+"support"+File.separator+fileName);
	         if(deleteOldFile.exists()){
	        	 deleteOldFile.delete();
	         }
	         String zipDir = supportDir.getAbsolutePath();
	         logger.log(Level.INFO, "ZIP NEW FILE ::: " +logsDir+File.separator+File.separator+fileName);
	         // The zip is written into logs, outside the support folder being zipped, so the
	         // archive never contains itself.
	         zipOut = new ZipOutputStream(new FileOutputStream(logsDir+File.separator+File.separator+fileName));
	         zipRecursively(zipOut,zipDir);
	      }
	      catch (Exception e)
	      {
	         logger.log(Level.WARNING, "Error in zipping");
	         throw e;
	      }
	      finally
	      {
	         try {
	             if( zipOut != null )
	             {
	                 zipOut.finish();
	                 zipOut.close();
	             }
	         } catch (Exception e) {
	             throw e;
	         } finally {
	             // Both flags are reset even when closing the stream fails.
	             isCompleted  = true;
	             isZipProcessing = false;
	         }
	         // Reached only when closing succeeded; if closing threw, the exception leaves before
	         // the zip is moved into support.
	         File moveZip = new File(logsDir+File.separator+fileName);
	         if(moveZip.exists()){
	        	 moveZip.renameTo(new File(logsDir+File.separator+"support"+File.separator+fileName));
	         }
	      }
      }
      return fileName;
   }

   /**
    * Recurses into directories and copies plain files through copyFile. Because the listing uses a
    * suffix filter, only entries ending in .txt, .log or .err are visited. In practice that means
    * the files at the top level of logs.
    */
   public static void copyDirectory(File srcDir, File dstDir, HttpServletRequest request) throws IOException
   {
      if( srcDir.isDirectory() )
      {
         if( !dstDir.exists() )
         {
            dstDir.mkdir();
         }
         FilenameFilter filter = new FilenameFilter()
    	 {
            public boolean accept(File currentDir, String name)
            {
               return name.endsWith(".txt") || name.endsWith(".log") || name.endsWith(".err");
            }
         };
         String[] subdirectory = srcDir.list(filter);
         for( int i=0; i < subdirectory.length; i++ )
         {
            if( !subdirectory[i].equalsIgnoreCase("support") )    
            {  
               copyDirectory(new File(srcDir,subdirectory[i]),new File(dstDir,subdirectory[i]), request);
            }
         }
      }
      else 
      {
         copyFile(srcDir,dstDir, request);
      }

   }

   /**
    * Takes the extension after the last dot; a name like ".log", whose only dot comes first, keeps
    * its full name. The bytes are copied in 1 KB chunks, and the streams are closed by
    * try-with-resources.
    */
   public static void copyFile(File src, File dst, HttpServletRequest request) throws IOException
   {
      Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);
      String fileTypeName = src.getName();
      int pos = fileTypeName.lastIndexOf(".");
      if (pos > 0)
      {
         fileTypeName = fileTypeName.substring(pos+1,fileTypeName.length());
      }
      if( locale.equals(new String("en_US")) )
      {
         if(fileTypeName.equalsIgnoreCase("txt") || fileTypeName.equalsIgnoreCase("log") || fileTypeName.equalsIgnoreCase("err"))
         {
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
            {
               byte[] buf = new byte[1024];
               int len;
               while ((len = in.read(buf)) > 0)
               {
                  out.write(buf, 0, len);
               }
            }
         }
      }
      else 
      {
         try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
         {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
               out.write(buf, 0, len);
            }
         }
      }
   }

   /**
    * Closing the shared stream makes the later writes of a running zipRecursively fail; those
    * failures are logged per entry.
    */
   public static void cancelOperation() throws Exception
   {
      if( zipOut != null )
      {
         zipOut.close();
      }
   }

    /**
     * A directory becomes an entry named by its full path plus a separator, followed by its
     * contents. A file becomes an entry named "parentName/fileName", so logs/support/app.log is
     * stored as support plus separator plus app.log. A file is deleted after its bytes are copied,
     * and a directory after its contents are zipped. A failing entry is logged and the loop goes
     * on.
     */
    public static void zipRecursively(ZipOutputStream jos,String directory) throws Exception {

        File dir = new File(directory);
        File[] files = dir.listFiles();
        ZipEntry je = null;
        String fi = null;
        File file = null;
        for (int i=0; i<files.length; i++) {
            file = (File)files[i];
            fi = file.getPath();
            if(file.isDirectory()) {
                je = new ZipEntry(fi+File.separator);
                try {
                    jos.putNextEntry(je);
                } catch (IOException ioe) {
                    logger.log(Level.SEVERE, "Problem while creating zip ");
                }
                zipRecursively(jos, file.getAbsolutePath());//calling recursively.
                file.delete();
            } else {
                //To remove the parentDir path from Zip File record.
                fi = file.getParentFile().getName()+File.separator+file.getName();
                je = new ZipEntry(fi);
                try {
                    jos.putNextEntry(je);
                } catch (IOException ioex) {
                    logger.log(Level.SEVERE, "Problem while creating zip ");
                }
                try {
                    getFileContents(file.getAbsolutePath(),jos);
                    file.delete();
                } catch(Exception fe) {
                    logger.log(Level.SEVERE, "Problem while creating zip ");
                }
            }
        }
    }

    /**
     * Copies one byte at a time through a buffered reader into the open zip entry. Returns false
     * when the file cannot be opened or a read or write fails, and true otherwise. The output
     * stream stays open for the next entry.
     */
    public static boolean getFileContents(String fileName, OutputStream ous) throws Exception {
        File fi = new File(fileName);
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(fi);
            bis = new BufferedInputStream(fis);
        } catch (FileNotFoundException fnfe) {
            logger.log(Level.SEVERE, "Problem while creating zip ");
            return false;
        }
        try {
            int i = 0;
            while((i = bis.read()) != -1) {
                ous.write(i);
            }
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Problem while creating zip ");
            return false;
        } finally {
            try {
                if(fis != null) {
                    fis.close();   
                }
                if(bis != null) {
                    bis.close();
                }
            }catch (Exception e) {
                logger.log(Level.SEVERE, "Problem while creating zip ");
            }
        }
        return true;
    }

    /**
     * Sleeps three seconds; an interruption is printed and ignored, so the caller's loop simply
     * polls again.
     */
    public static void waitForZip(){
        try
        {
            Thread.sleep(3000);
        }catch (Exception e){
        	e.printStackTrace();
        }
    }
}
