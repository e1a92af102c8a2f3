package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SoonToExpireHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The reports (ADSMReports), their generations, scheduled runs, and mails to the administrator. */
public class ReportHandler {

    private static Logger logger = Logger.getLogger("ReportLogger");

    public static DataObject getReportDetails(Integer reportId) throws Exception {
        return CommonUtil.getPersistence().get("ADSMReports", new Criteria(new Column("ADSMReports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
    }

    /** The report's name in the default language. */
    public static String getSSPReportName(String reportId) throws Exception {
        Row report = getReportDetails(Integer.valueOf(reportId)).getFirstRow("ADSMReports");
        return ResourceBundleMgr.getInstance().getBundle().getString((String) report.get("REPORT_NAME"));
    }

    /** The generation's row (ADSMReportGeneration: REPORT_ID, LOGIN_ID, DOMAIN_NAME, CREATION_TIME, STATUS). */
    public static Row getGeneratedReportDetails(Long generationId, Long loginId) throws Exception {
        return CommonUtil.getPersistence().get("ADSMReportGeneration", new Criteria(new Column("ADSMReportGeneration", "GENERATION_ID"), generationId, QueryConstants.EQUAL))
                .getFirstRow("ADSMReportGeneration");
    }

    /**
     * Runs the SCHEDULED_REPORT_IDS of a schedule on each of its DOMAIN_LIST. The expiry reports
     * (2-5) find their users in the directory; with NOTIFY_USERS "true" each of them with a mail
     * address gets MAIL_SUBJECT and MAIL_CONTENT (%days% the days left), recorded in the
     * notification audit. With CHECK_LICENSE the users barred from the program are left out.
     */
    public static void executeReport(Hashtable props) throws Exception {
        Hashtable inputs = props.get("inputParams") == null ? new Hashtable() : (Hashtable) props.get("inputParams");
        int days = inputs.get("noOfDays") == null ? 0 : Integer.parseInt(inputs.get("noOfDays").toString());
        boolean checkLicense = Boolean.TRUE.equals(props.get("CHECK_LICENSE"));
        for (Object id : (ArrayList) props.get("SCHEDULED_REPORT_IDS")) {
            Integer reportId = (Integer) id;
            String reportName = (String) getReportDetails(reportId).getFirstValue("ADSMReports", "REPORT_NAME");
            for (Object domain : (ArrayList) props.get("DOMAIN_LIST")) {
                ArrayList<Properties> users = SoonToExpireHandler.getInstance().getUsers(reportId, (String) domain, days);
                logger.log(Level.INFO, "{0} of {1}: {2} users", new Object[] {reportName, domain, users.size()});
                if ("true".equals(props.get("NOTIFY_USERS"))) {
                    notifyUsers(props, reportName, (String) domain, users, checkLicense);
                }
            }
        }
    }

    private static void notifyUsers(Hashtable props, String reportName, String domainName, ArrayList<Properties> users, boolean checkLicense) throws Exception {
        Properties server = ServerUtil.getMailServerSettings();
        DataObject audit = CommonUtil.getPersistence().constructDataObject();
        for (Properties user : users) {
            String mail = user.getProperty("E_MAIL");
            if (mail == null || (checkLicense && PolicyHandler.isUserRestricted(user.getProperty("OBJECT_GUID")))) {
                continue;
            }
            String status = sendMail(server, mail, (String) props.get("MAIL_SUBJECT"),
                    String.valueOf(props.get("MAIL_CONTENT")).replace("%days%", user.getProperty("DAYS_LEFT")).replace("%userName%", user.getProperty("DISPLAY_NAME")), new Hashtable());
            Row row = new Row("ADSMNotificationAudit");
            row.set("SCHEDULE_ID", props.get("SCHEDULE_ID"));
            row.set("LOGIN_NAME", user.getProperty("SAM_ACCOUNT_NAME"));
            row.set("DOMAIN_NAME", domainName);
            row.set("ACTION_NAME", reportName);
            row.set("NOTIFY_TYPE", "adssp.reports.audit_rep.notify_type.mail");
            row.set("STATUS", status);
            row.set("SENT_TIME", props.get("MAIL_SENT_TIME"));
            audit.addRow(row);
        }
        CommonUtil.getPersistence().add(audit);
    }

    /**
     * Mails the report to EMAIL_ID (subject MAIL_SUBJECT, else SCHEDULE_NAME; text MAIL_CONTENT)
     * with the files of DIRECTORY_PATH attached (only the zip when ATTACHMENT_TYPE is ZIP), and
     * sets MAIL_STATUS to the key of the result.
     */
    public static void mailToAdmin(Hashtable mailProps, boolean attachReports) throws Exception {
        Properties server = ServerUtil.getMailServerSettings();
        if ("".equals(server.getProperty("MAIL_SERVER"))) {
            mailProps.put("MAIL_STATUS", "adssp.common.text.mail_server_not_configured");
            return;
        }
        Hashtable files = new Hashtable();
        File[] inDir = mailProps.get("DIRECTORY_PATH") == null ? null : new File((String) mailProps.get("DIRECTORY_PATH")).listFiles();
        boolean zip = "ZIP".equals(mailProps.get("ATTACHMENT_TYPE"));
        for (int i = 0; attachReports && inDir != null && i < inDir.length; i++) {
            if (inDir[i].isFile() && zip == inDir[i].getName().endsWith(".zip")) {
                files.put(inDir[i].getName(), inDir[i]);
            }
        }
        Object subject = mailProps.get("MAIL_SUBJECT");
        mailProps.put("MAIL_STATUS", sendMail(server, (String) mailProps.get("EMAIL_ID"), subject == null || "".equals(subject) ? (String) mailProps.get("SCHEDULE_NAME") : (String) subject,
                mailProps.get("MAIL_CONTENT") == null ? "" : (String) mailProps.get("MAIL_CONTENT"), files));
    }

    /** Mails the text and the files (name to File) to the addresses (comma separated); returns the status key. */
    private static String sendMail(Properties server, String to, String subject, String text, Hashtable files) {
        HashMap mail = new HashMap();
        mail.put("MAIL_IDS", to.split("\\s*,\\s*"));
        mail.put("MAIL_SUBJECT", subject);
        mail.put("MAIL_CONTENT", text);
        return SendMailAPI.getInstance().sendMail(mail, files, server);
    }
}
