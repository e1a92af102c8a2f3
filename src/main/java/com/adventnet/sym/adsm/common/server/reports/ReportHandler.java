package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.server.admin.SoonToExpireHandler;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.mail.MailHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;

/** The reports (ADSMReports), their generations, scheduled runs, and mails to the administrator. */
public class ReportHandler {

    private static Logger logger = Logger.getLogger("ReportLogger");

    static final String MAIL_SENT = "adssp.common.text.mail_sent_success";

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
        JSONObject server = MailHandler.getMailSettings();
        DataObject audit = CommonUtil.getPersistence().constructDataObject();
        for (Properties user : users) {
            String mail = user.getProperty("E_MAIL");
            if (mail == null || (checkLicense && PolicyHandler.isUserRestricted(user.getProperty("OBJECT_GUID")))) {
                continue;
            }
            String status = "adssp.common.text.success";
            try {
                sendMail(server, mail, (String) props.get("MAIL_SUBJECT"),
                        String.valueOf(props.get("MAIL_CONTENT")).replace("%days%", user.getProperty("DAYS_LEFT")).replace("%userName%", user.getProperty("DISPLAY_NAME")), null);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot mail " + mail, e);
                status = "adssp.common.text.mail_sent_failure";
            }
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
    public static void mailToAdmin(Hashtable mailProps, boolean attachReports) {
        try {
            JSONObject server = MailHandler.getMailSettings();
            if (server.length() == 0) {
                mailProps.put("MAIL_STATUS", "adssp.common.text.mail_server_not_configured");
                return;
            }
            ArrayList<File> files = new ArrayList<File>();
            File[] inDir = mailProps.get("DIRECTORY_PATH") == null ? null : new File((String) mailProps.get("DIRECTORY_PATH")).listFiles();
            boolean zip = "ZIP".equals(mailProps.get("ATTACHMENT_TYPE"));
            for (int i = 0; attachReports && inDir != null && i < inDir.length; i++) {
                if (inDir[i].isFile() && zip == inDir[i].getName().endsWith(".zip")) {
                    files.add(inDir[i]);
                }
            }
            Object subject = mailProps.get("MAIL_SUBJECT");
            sendMail(server, (String) mailProps.get("EMAIL_ID"), subject == null || "".equals(subject) ? (String) mailProps.get("SCHEDULE_NAME") : (String) subject,
                    mailProps.get("MAIL_CONTENT") == null ? "" : (String) mailProps.get("MAIL_CONTENT"), files);
            mailProps.put("MAIL_STATUS", MAIL_SENT);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot mail the report", e);
            mailProps.put("MAIL_STATUS", "adssp.common.text.mail_sent_failure");
        }
    }

    /** A mail from the administrator's address of the mail settings to the addresses (comma separated). */
    static void sendMail(JSONObject server, String to, String subject, String text, ArrayList<File> files) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", server.getString("MAIL_SERVER"));
        props.setProperty("mail.smtp.port", server.optString("MAIL_PORT", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        InternetAddress[] from = InternetAddress.parse(server.getString("ADMIN_MAIL_ID"));
        message.setFrom(from[0]);
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        MimeMultipart body = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text, "UTF-8");
        body.addBodyPart(textPart);
        for (int i = 0; files != null && i < files.size(); i++) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile(files.get(i));
            body.addBodyPart(attachment);
        }
        message.setContent(body);
        Transport.send(message);
    }
}
