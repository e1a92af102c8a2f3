/*
 * Builds a gzipped zip of the .txt and .log files found in a given folder, then posts it to an
 * upload server through an HTTP proxy. main takes the zip name, the sender and the folder.
 * createSupportFile copies the matching files into a fresh support subfolder, zips that subfolder
 * with zipRecursively, gzips the zip into the same subfolder and probes the server with
 * CheckUploadAccess. The result comes back as "name&status"; when the status is "true",
 * uploadSupportFile hands the gzip path to DoUpload, which builds a multipart body with writeParam
 * and writeFile. Static fields carry the folder, the output name and the open streams between
 * steps, so main must set the folder first.
 */
package com.adventnet.ispro.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

/**
 * All members are static, so the state below lasts for the life of the JVM and is shared by every
 * caller.
 */
public class UploadZip
{
    private static String fs = File.separator;
    /**
     * Kept static so that cancelOperation can close a stream that an earlier run left open.
     */
    private static ZipOutputStream zipOut = null;
    private static GZIPOutputStream gzipOut = null;
    /**
     * Path of the intermediate .zip, which is deleted once it has been gzipped or when
     * cancelOperation runs.
     */
    private static File zipFile = null;
    /**
     * Holds "<name>.zip.gz" at first, and "<name>.zip.gz&true" or "&false" once createSupportFile
     * has appended the probe result.
     */
    private static String outFilename = null;
    /**
     * The source folder from the third argument; createSupportFile and uploadSupportFile build
     * paths from it, so main has to assign it before calling them.
     */
    private static String args1 = null;    
 
    //Arguments: zip file name, sender address and the folder whose .txt/.log files are collected.
    //The collected files are zipped, gzipped into the support folder of that location and uploaded.
    public static void main(String args[])
    {   
        try
        {
            // Also deletes the intermediate zip recorded by a previous call in the same JVM.
            cancelOperation();//Closes and removes anything left over from an earlier operation.
            String zipfile = args[0];
            String fromaddress = args[1];
            args1 = args[2];
            String receivedstring = createSupportFile(zipfile);      
            System.out.println("Supp File :" + receivedstring + " - ZIP : "+ zipfile + " - FROM : " +fromaddress+ " - LOCATION : "+ args1);
            //splitting the receivedstring to get the filename and status of connection to upload individually..
            String status = receivedstring.substring(receivedstring.indexOf("&")+1, receivedstring.length());
            // The text before the "&" is the bare gzip name, "report.zip.gz" in that example.
            String supportfileName = receivedstring.substring(0,receivedstring.indexOf("&"));
            
            if(supportfileName != null)
            {
                //The support file is uploaded only when a connection is available.
                if(status.equals("true"))
                {
                    System.out.println("support file before upload : " + supportfileName);
                    // uploadSupportFile rebuilds the path from the static outFilename and args1,
                    // not from supportfileName.
                    uploadSupportFile(fromaddress,supportfileName);

                }
                else
                    System.out.println("No connection found to upload the file");
            }   
            else
                System.out.println("Error in creating Zip File");                    
            
        }
        catch(Exception ex)
        {                     
            ex.printStackTrace();
        }                 
    }  
    /**
     * Returns the gzip file name joined to the connection probe result by "&". Example: with
     * zippedFileName "report" and args1 "C:\logs", it writes "report.zip" in the working
     * directory, gzips it to C:\logs\support\report.zip.gz, deletes report.zip and returns
     * "report.zip.gz&true" when the probe succeeds.
     */
    public static String createSupportFile(String zippedFileName) throws Exception
    {        
        FileInputStream fis = null;
        String destFile = "c:\\ADMPdemo";       
        try
        {            
            File sourcePath = new File(args1);
            File destinationPath = new File(args1+fs+"support");
            File destPath = new File(args1+fs+"support"+fs);
            // Clears out the previous support folder, including any earlier .zip.gz, so that only
            // freshly copied files are zipped.
            deleteDir(destinationPath);
            copyDirectory(sourcePath, destinationPath);    
            String mainDirName = System.getProperty("server.home"); 
            outFilename =  zippedFileName+".zip.gz";                   
            zippedFileName =  zippedFileName+".zip"; 
            String destinationdirpath = destPath.getCanonicalPath();              
            // A relative name, so the intermediate zip lands in the process working directory and
            // not inside the support folder being zipped.
            FileOutputStream fout = new FileOutputStream(zippedFileName);                
            zipOut = new ZipOutputStream(fout);     
            // Entries are named by the canonical absolute path of each file under the support
            // folder.
            zipRecursively(zipOut, destinationdirpath);
        }
        catch(Exception e)
        {           
            System.out.println("Error in zipping");
            throw e;
        } 
        finally 
        {
            // Closing writes the zip's central directory, which must be in place before the file
            // is read back for gzipping below.
            if(zipOut != null)
                zipOut.close();                    
        }        
        try
        {
            // zipFile names the intermediate zip in the working directory, and the finally block
            // deletes that path.
            zipFile = new File(zippedFileName);
            String zippedfilename = args1+ fs + "support"+fs+ outFilename;            
            // The gzip goes into the support folder, so the next run's deleteDir also removes it.
            gzipOut  = new GZIPOutputStream(new FileOutputStream(zippedfilename));                
            byte[] buffer = new byte[1024];
            int bytes_read;            
            fis = new FileInputStream(zippedFileName);                
            // read returns -1 at end of stream, which ends the loop; a 0 return would end it as
            // well.
            while((bytes_read = fis.read(buffer)) > 0) 
            {                
                gzipOut.write(buffer, 0, bytes_read);
            }   
        }
        catch(Exception e)
        {  
                 System.out.println("Error in zipping");          
                 throw e;
        }
        finally
        {  
            if(fis != null)
                fis.close();
            if(gzipOut != null)
            {
                // finish writes the gzip trailer before the stream is closed.
                gzipOut.finish();
                gzipOut.close();
            }
            zipFile.delete();  
        }
        try
        {
            String zippedfilename = args1+ File.separator + "support"+File.separator+ outFilename;           
            // Only probes whether an output stream can be opened; nothing is uploaded here.
            boolean status = CheckUploadAccess();//Checking whether there is connection availabe or not for uploading the file
            System.out.println(" Upload Status : "+status + " & supp File : "+outFilename);
            // If the probe throws, the catch below skips this line and outFilename keeps its bare
            // name.
            outFilename = outFilename+"&"+status;
        }       
        catch(Exception e)
        {           
            e.printStackTrace();              
        }
        //Returns the support file name followed by "&" and whether uploading is possible.
        return outFilename;
    }
    //Copies the .txt and .log files under srcDir to dstDir.
    //If dstDir does not exist, it will be created.
    public static void copyDirectory(File srcDir, File dstDir) throws IOException
    {
        // A plain file given here is handed straight to copyFile, which applies its own type test.
        if (srcDir.isDirectory())
        {
            if (!dstDir.exists())
            {
                dstDir.mkdir();
            }
            
            // The filter passes only names ending in .txt or .log, so a subfolder is descended
            // into only when its own name ends that way.
            String [] children = srcDir.list(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".txt") || name.endsWith(".log");
                }
            });
            
            for (int i=0; i<children.length; i++)
            {     
                // Entries named "support" are skipped; the recursive call copies each remaining
                // one under the same name in dstDir.
                if(!(children[i]).equalsIgnoreCase("support"))
                    copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]));
            }
        }
        else
        {
            copyFile(srcDir, dstDir);
        }
    }
    
    //Copies src file to dst file if it is a text document or log file.
    //If the dst file does not exist, it is created
    
    public static void copyFile(File src, File dst) throws IOException
    {
        // The description comes from the platform's file-type information through Swing. The files
        // accepted by the exact strings "Text Document" and "Log File" therefore depend on the OS
        // and locale. Other files are accepted when their names end in .txt or .log, and skipped
        // otherwise.
        JFileChooser jfc=new JFileChooser();
        String typedescription= jfc.getTypeDescription(src);  
         
        String srcName = src.getName();
        if("Text Document".equals(typedescription) || "Log File".equals(typedescription) || srcName.endsWith(".txt") || srcName.endsWith(".log"))
        {    
            InputStream in = new FileInputStream(src);
            // Creates dst or overwrites an existing file.
            OutputStream out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            // A 1024-byte buffer is copied until read signals the end of input.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }
    //Adds every file and folder under folderName to the zip stream.
    public static void zipRecursively(ZipOutputStream zos, String folderName) throws Exception
    {
        File folderPath = new File(folderName);
        File[] files = folderPath.listFiles();             
        String fileName = null;
        File file = null;
        ZipEntry entry =null;
        
        for(int i=0;i<files.length;i++)
        {
            file = files[i];     
            fileName = file.getCanonicalPath();
            
            if (file.isDirectory() )
            {   
                // A trailing separator marks the entry as a folder; the recursive call then adds
                // its contents after it.
                entry = new ZipEntry(fileName+File.separator);  
                try 
                {
                    zos.putNextEntry(entry);
                }
                catch(IOException ex)
                {
                    System.out.println("Problem while creating zip ");
                }
                
                zipRecursively(zos, file.getCanonicalPath());
            }
            else
            {
                entry = new ZipEntry(fileName);
                
                try 
                {
                    zos.putNextEntry(entry);
                }
                catch(IOException ex)
                {
                    System.out.println("Problem while creating zip ");
                }
                
                try
                {
                    // The bytes are written straight into zos, so they become the data of the
                    // entry opened just above.
                    getFileContents(file.getCanonicalPath(),zos);
                }
                catch(Exception e)
                {
                    System.out.println("Problem while creating zip ");
                }
                
            }            
            
        }      
        
    }
    //Writes the contents of inFile to out; returns false on failure.
    public static boolean getFileContents(String inFile, OutputStream out)throws Exception 
    {
        File file = new File(inFile);
        FileInputStream is = null;
        BufferedInputStream in = null;
        
        try 
        {      
            is = new FileInputStream(file);
            in = new BufferedInputStream(is);
        } 
        catch (FileNotFoundException ex) 
        {  
            System.out.println("Problem while creating zip ");
            return false;            
        }   
        try 
        {   
            int i;
            while (( i = in.read()) != -1)
            {
                out.write(i);
                
            }
        }
        catch (java.io.IOException ex) 
        {   
            System.out.println("Problem while creating zip ");
            return false;           
        }
        finally 
        {
            try 
            {
                if (is != null) 
                {
                    is.close();
                }
                if (in != null) 
                {
                    in.close();
                }
                
            }
            catch (java.lang.Exception ex) 
            {
                
                System.out.println("Problem while creating zip ");
            }
        }
        return true;
    }
    /**
     * Each step runs only when its field is non-null. A gzip stream that is still open gets its
     * trailer before it is closed.
     */
    public static void cancelOperation() throws Exception
    {
        if(zipOut != null)
            zipOut.close();  
        if(gzipOut != null)
        {   
            gzipOut.finish();
            gzipOut.close();         
        }
        if(zipFile != null)
            zipFile.delete();
    }
    /**
     * Used as the file part of the URL built in DoUpload and CheckUploadAccess, so the proxy
     * receives the full address.
     */
    private static String url = "http://upload.example/upload/index.jsp";
    private static String toAddress = "noreply@example.com";
    /**
     * One buffer shared by all writeFile calls; each read and write through it happens inside a
     * block synchronized on it.
     */
    private static byte[] buf = new byte[1024];
    
    //Uploads the file to the upload server.
    //Returns true if successful, false otherwise.
    public static synchronized boolean DoUpload(String fileName,String fromAddress, String msg) throws Exception 
    {
        DataOutputStream out= null;
        BufferedInputStream in= null;
        ByteArrayOutputStream baos = null;
        try
        {   
            //The set port and host are the  proxy port and host.             
            URL url1= new URL( "http", System.getProperty("upload.proxy.host", "web-proxy"), 80, url );           
            // The proxy host (setting upload.proxy.host, "web-proxy" by default) on port 80 gets the full upload URL as its path, so the request
            // line carries the absolute URL the way a proxy expects it.
            URLConnection conn = url1.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Inside the body each delimiter is "--" followed by this string, and the closing one
            // also ends in "--".
            String boundary="---------------------------7d226f700d0";
            conn.setRequestProperty("Content-type", "multipart/form-data; boundary="+boundary);  
            conn.setRequestProperty("Cache-Control", "no-cache");
            out =new DataOutputStream(conn.getOutputStream());
            // Opens the first part; each writeParam call then ends with the delimiter that opens
            // the next part.
            out.writeBytes("--"+boundary+"\r\n");
            writeParam("fromAddress",fromAddress, out, boundary);
            writeParam("toAddress",toAddress,out,boundary);
            writeParam("todo","upload",out,boundary);
            writeParam("userMessage",msg, out, boundary);         
            System.out.println("Support File Name :"+fileName);
            System.out.println("Support out name :"+out);
            System.out.println("Support boundary name :"+boundary);
            // Must come last, because writeFile writes the closing delimiter.
            writeFile("uploadfile",fileName, out, boundary);
            out.flush();
            // The request is sent when the response is requested, and any HTTP or network error
            // shows up here or in the read loop below.
            InputStream input = conn.getInputStream();
            in= new BufferedInputStream(input);
            baos = new ByteArrayOutputStream();
            int i=0;
            while((i=in.read())!=-1)
                baos.write(i);
            
        }
        catch(Exception e)
        {
            
            System.out.println("UploadAction -> Problem occurred in doUpload ");
            return false;
        }
        finally 
        { 
            try
            { 
                out.close();
                in.close();
                baos.close();
            }
            catch(Exception e2)
            {
                
            }
            
        }
        return true;
    }
    //used in doUpload method..
    private static void writeParam(String name,String value,DataOutputStream out, String boundary)
    {
        try
        { 
            // The blank line made by the second CRLF separates the part header from its value.
            out.writeBytes("content-disposition: form-data; name=\""+name+"\"\r\n\r\n");
            out.writeBytes(value);
            // Ends this part and opens the next one; a write error is only printed, so DoUpload
            // continues.
            out.writeBytes("\r\n--"+ boundary +"\r\n");
        }
        catch(Exception e)
        {
            System.out.println("SupportFileUploader -> Problem occurred in writeParam ");
        }
    }
    //used in doUpload method..
    private static void writeFile(String name,String fileName,DataOutputStream out, String boundary)throws Exception
    {
        FileInputStream fis = null;
        try
        {
            // fileName is sent as given, which here is the full local path of the gzip file.
            out.writeBytes("content-disposition: form-data; name=\""+name+"\"; filename=\""+fileName+"\""+"\r\n");
            out.writeBytes("content-type: application/octet-stream\r\n\r\n");
            fis = new FileInputStream(fileName);
            int read = 0;
            while(true)
            {
                synchronized(buf)
                {
                    // read returns -1 at end of file, which breaks out of the loop before anything
                    // else is written.
                    read = fis.read(buf);
                    if(read == -1)
                        break;
                    out.write(buf,0,read);
                }
            }
            // The file is the last part, so the closing delimiter ends the body.
            out.writeBytes("\r\n--"+ boundary +"--\r\n");
        }
        catch(Exception e)
        {
            System.out.println("SupportFileUploader-> writeFile-> Problem occurred");
            throw e;
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch(Exception e2)
            {
                
                System.out.println("SupportFileUploader-> writeFile-> Problem occurred");
            }
        }
    }
    /**
     * Reports true when a connection to the proxy yields an output stream. UnknownHostException,
     * which happens when the proxy host cannot be resolved, and any other exception both give
     * false. No request body is written.
     */
    public static boolean CheckUploadAccess() throws Exception 
    {   
        boolean uploadAlertFlag;
        URLConnection conn = null;
        DataOutputStream out= null;        
        try
        {
            //The set port and host are the  proxy port and host.             
            URL url1= new URL( "http", System.getProperty("upload.proxy.host", "web-proxy"), 80, url );
            conn = url1.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            String boundary="---------------------------7d226f700d0";
            conn.setRequestProperty("Content-type", "multipart/form-data; boundary="+boundary);  
            conn.setRequestProperty("Cache-Control", "no-cache");
            out =new DataOutputStream(conn.getOutputStream());
            System.out.println("The output stream is : "+out);
            if(out != null)
                uploadAlertFlag = true;
            else
                uploadAlertFlag = false;  
        }
        catch(UnknownHostException uhe)
        {            
            System.out.println("No access for uploading file");
            uploadAlertFlag = false; 
        }
        catch(Exception e)
        {            
            System.out.println("Unable to create connection to for uploading support file");
            uploadAlertFlag = false; 
        }        
        finally
        {
            if(out != null)
                out.close();
            // disconnect is called only on an HTTP connection, so that the probe does not keep the
            // connection open.
            if(conn instanceof HttpURLConnection)
                ((HttpURLConnection)conn).disconnect();
        }
        return uploadAlertFlag;
    }
    
    public static void uploadSupportFile(String fromAddress,String supportFileName)throws Exception
    {        
        try
        {           
            String zippedfilename = args1+ File.separator + "support"+File.separator+ outFilename;
            // Cuts off the "&status" suffix that createSupportFile appended:
            // "C:\logs\support\report.zip.gz&true" becomes "C:\logs\support\report.zip.gz".
            zippedfilename = zippedfilename.substring(0,zippedfilename.indexOf("&"));
            boolean uploadResult = DoUpload(zippedfilename,fromAddress, "Testing upload status" );
            System.out.println("Uploaded:"+uploadResult);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }       
    }
    
    /**
     * Removes dir and everything below it depth-first. It stops and returns false at the first
     * entry that cannot be deleted. A plain file is deleted directly, and a path that does not
     * exist gives false.
     */
    public static boolean deleteDir(File dir) 
    {
        if (dir.isDirectory()) 
        {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) 
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) 
                {
                    return false;
                }
            }
        }
        // Runs after the children are gone, because File.delete removes a directory only when it
        // is empty.
        return dir.delete();
    }
}
