/*
 * Struts dispatch methods for support files. sendSupportInfo names or builds the support zip, and
 * uploadSupportFile sends a file from logs/support through UploadAction. cancelAction closes any
 * running zip and deletes the support folder. Every method ends by forwarding to a named view.
 */
package com.adventnet.sym.adsm.common.webclient.support;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SendSupportAction extends DispatchAction {
   private Logger out = Logger.getLogger(SendSupportAction.class.getName());



    private static String fs = File.separator;

   public ActionForward sendSupportInfo(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
      // A given file name is passed on to the view unchanged.
      String fileName = request.getParameter("file");
      // Without a support file named, one is made from the logs.
      if (fileName == null) {
         fileName = CompressLogFiles.createSupportFile(request);
      }
      request.setAttribute("FileName" ,fileName);
      return mapping.findForward("sendSupport");
   }
   public ActionForward uploadSupportFile(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
         out.log(Level.WARNING,"Starting Upload .... ");
         String fromAddress = request.getParameter("fromAddress");
         out.log(Level.WARNING,"fromAddress "+fromAddress);
         String userMessage = request.getParameter("userMessage");
         out.log(Level.WARNING,"userMessage "+userMessage);
         String supportFile = request.getParameter("supportfile");
         out.log(Level.WARNING,"supportFile "+supportFile);
         request.setAttribute("FileName" ,supportFile);
         request.setAttribute("supportfile", supportFile);

         try {
            // The access check is only logged, so a failure here does not stop the upload attempt.
            boolean accessAvailable = UploadAction.checkUploadAccess();
            out.log(Level.WARNING,"Connection got while uploading:"+accessAvailable);
         }catch(Exception e){
            out.log(Level.WARNING,"Error while obtaining Connection",e);
         }

         try {
            // only a plain file name inside the support folder is accepted
            if (supportFile != null) {
               // For example, "../x/report.zip" becomes "report.zip" before it is joined to the
               // support folder path.
               supportFile = new File(supportFile).getName();
            }
            supportFile = System.getProperty("server.home") + File.separator + "logs" + File.separator +"support" + File.separator + supportFile;
            boolean uploaded = UploadAction.uploadSupportFile(request,supportFile,fromAddress,userMessage);
            out.log(Level.WARNING,"Uploaded:"+uploaded);
            request.setAttribute("uploaded",Boolean.valueOf(uploaded));
            // The same view is used on success and on failure; only the uploaded attribute
            // differs.
            return mapping.findForward("sendSupport");
         }catch(Exception e){
            out.log(Level.WARNING,"Error while uploading support file"+e.toString(),e);
            request.setAttribute("uploaded",Boolean.FALSE);
         }
         return mapping.findForward("sendSupport");
   }

   /**
    * Errors are logged and the user is still sent to "insert".
    */
   public ActionForward cancelAction(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
      try{
         CompressLogFiles.cancelOperation();
         String serverDir = System.getProperty("server.home");
         String desPath = serverDir + fs + "logs" + fs + "support";
         File dir = new File(desPath);
         deleteDir(dir);
      }catch(Exception e){
         out.log(Level.WARNING,"Error while deleting support file"+e.toString(),e);
      }
      return mapping.findForward("insert");
   }

   /**
    * Deletes depth-first and stops at the first child that cannot be deleted, returning false.
    * Otherwise it returns the result of deleting dir itself.
    */
   public static boolean deleteDir(File dir)
   {
      if (dir.isDirectory())
      {
         String[] dirobject = dir.list();
         for (int i=0; i<dirobject.length; i++)
         {
            boolean success = deleteDir(new File(dir,dirobject[i]));
            if (!success)
            {
               return false;
            }
         }
      }
      return dir.delete();
   }
}
