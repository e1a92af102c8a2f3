/*
 * Runs as a scheduled task that, when mail settings exist, sends at most one license mail per run.
 * That mail is either a user-count limit mail, rate limited through a stored send time, or
 * otherwise a license-expiry mail sent through LicenseExpiryAlarm. executeTask first merges the
 * license mail id and the admin mail id into one recipient list and writes it back into the mail
 * settings used for sending. isNotifyAllowed checks the stored time, and isLicExpToNotify decides
 * the expiry case from the license details, a notification interval map and a stored sent flag.
 * ignoreNotification suppresses expiry mail on the expiry date itself.
 */
package com.adventnet.sym.adsm.common.server.taskengine;

import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.InputFileParser;
import com.adventnet.tools.prevalent.User;
import com.manageengine.ads.fw.alarm.LicenseExpiryAlarm;
import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProductUsageMailer implements Task
{
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Parameter key holding the millisecond time of the last limit mail; executeTask writes it and
     * isNotifyAllowed reads it.
     */
    private static final String DUL_MST = "DU_LIMIT_MAIL_SENT_TIME";

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            out.log(Level.INFO, "ProductUsageMailer TaskEngine called");
            JSONObject serverProps = MailHandler.getMailSettings();
            if (serverProps.length() != 0) {                
                JSONObject licenseObj = null;

                // checking for user count limit
                JSONObject licenseDetails = LicenseManager.getLicenseDetails();
                // Example: license id X and admin id Y give toAddress "X,Y", which replaces
                // ADMIN_MAIL_ID in serverProps; if the two are equal or no admin id is set,
                // serverProps is left as it is.
                String toAddress = licenseDetails.has("LICENSE_MAIL_ID") ? licenseDetails.getString("LICENSE_MAIL_ID") : null;
                if(serverProps.has("ADMIN_MAIL_ID") && !serverProps.getString("ADMIN_MAIL_ID").equals(toAddress)){
                    toAddress = (toAddress == null) ? serverProps.getString("ADMIN_MAIL_ID") : toAddress+","+serverProps.getString("ADMIN_MAIL_ID");
                    serverProps.put("ADMIN_MAIL_ID", toAddress);
                }
                // The checks short-circuit, so the license limit is computed only when the 30-day
                // window allows it and the product is registered; licenseObj is assigned inside
                // this condition. If any of the three is false, the expiry branch is tried
                // instead.
                if(isNotifyAllowed(DUL_MST, 30) && com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager.getInstance().isRegistered() && (licenseObj = LicenseUtil.isLicenseLimitReached()).getBoolean("IS_LIMIT_REACHED")) {
                    out.log(Level.INFO, "ProductUsageMailer : Domain User License Count Limit Reached");

                    ADSResourceBundle rb = I18N.getInstance().getBundle();
                    String subject = rb.getString("adssp.header.tab_component.license.user_count_exceeded_sub");
                    // The default text uses the exceeded wording, which is replaced below when
                    // some licenses remain unused.
                    String message = MessageFormat.format(rb.getString("adssp.header.tab_component.license.du_limit_exceeded_body"), toAddress);

                    int unusedCount = licenseObj.getInt("UNUSED_LIC_COUNT");
                    // Example: UNUSED_LIC_COUNT 5, USED_LIC_COUNT 95 and PURCHASED_LIC_COUNT 100
                    // fill the reached subject with 5, and the body with 5, 95, 100 and the
                    // recipients, in that order.
                    if(unusedCount > 0) {
                        int totalLicCount = licenseObj.getInt("PURCHASED_LIC_COUNT");
                        int usedCount = licenseObj.getInt("USED_LIC_COUNT");

                        subject = MessageFormat.format(rb.getString("adssp.header.tab_component.license.user_count_reached_sub"), unusedCount);
                        message = MessageFormat.format(rb.getString("adssp.header.tab_component.license.du_limit_reached_body"), unusedCount, usedCount, totalLicCount, toAddress);
                    }

                    JSONObject mailProps = new JSONObject();
                    mailProps.put("SUBJECT", subject);
                    mailProps.put("MESSAGE", message);
                    mailProps.put("ENABLE_HTML_FORMAT", true);
                    MailAction.sendMail(mailProps, serverProps);

                    // The send time is stored only after sendMail returns, so a failed send keeps
                    // the old time and the next run may try again.
                    ADSMPersUtil.updateSyMParameter(DUL_MST, String.valueOf(System.currentTimeMillis()));
                    taskContext.setAuditStatusMessage("LIC_LIMIT_SENT");
                }
                else if(!com.adventnet.sym.adsm.common.server.util.licensing.LicenseManager.getInstance().isFreeTool() && isLicExpToNotify(licenseDetails, toAddress)) {
                    LicenseExpiryAlarm.triggerMail(false);
                    taskContext.setAuditStatusMessage("LIC_EXP_SENT");
                }
            }else{
                out.log(Level.INFO, "Mail setting is not configured");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void stopTask() {}

    /**
     * Returns false only when the stored time is fewer whole days old than days, or when the value
     * is DENY; a missing value and any read or parse error allow the notice.
     */
    public static boolean isNotifyAllowed(String param, int days) {
        Long currentTimeInMillis = Long.valueOf(System.currentTimeMillis());
        try {
            String lastNotifyTime = ADSMPersUtil.getSyMParameter(param);
            if(lastNotifyTime != null && !lastNotifyTime.equalsIgnoreCase("DENY")) {
                Long diffInMillis = currentTimeInMillis - Long.parseLong(lastNotifyTime);
                // Integer division counts whole days, so 29 days and 23 hours gives 29, which is
                // below 30 and blocks the mail.
                Long daysSent = diffInMillis/(1000 * 60 * 60 * 24) ;
                if(daysSent < days) {
                    return false;
                }
                return true;
            } else if(lastNotifyTime==null) {
                return true;
            }
            // Reached only for DENY in any letter case, which blocks the notice regardless of
            // time.
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }
    
    
    /**
     * Handles the registered, trial and free codes separately; the notification interval object is
     * used only as a set of day-count keys.
     */
    public static boolean isLicExpToNotify(JSONObject licenseDetails, String toAddress) throws Exception {
        out.log(Level.INFO, "Invoked : isLicExpToNotify");
        JSONObject notificationInterval = LicenseManager.getNotificationInterval();
        // A missing DAYS_TO_EXPIRE counts as 0, so it matches only a 0 key in the interval.
        long daysToExpire = licenseDetails.has("DAYS_TO_EXPIRE") ? licenseDetails.getLong("DAYS_TO_EXPIRE") : 0L;
        String licenseTypeCode = licenseDetails.getString("LICENSE_TYPE_CODE");
        String expiryDate = licenseDetails.has("EXPIRY_DATE") ? licenseDetails.getString("EXPIRY_DATE") : null;
        boolean ignoreNotifications = ignoreNotification(expiryDate);
        String mailSent = CommonUtil.getProductParamValue("IS_EXPIRED_MAIL_SENT");
        boolean isMailSent = mailSent==null ? false : (Boolean.parseBoolean(mailSent));

        //reset the expired mail flag for non-free licenses
        if(!licenseTypeCode.equals("F") && isMailSent){
            // The stored flag is removed for later runs, but isMailSent stays true in this call,
            // so none of the branches below return true this run.
            CommonUtil.removeProductParam(CommonUtil.getProductId(), "IS_EXPIRED_MAIL_SENT");
        }
        
        // Every past expiry maps to the single key -1; for example, -7 becomes -1.
        if (daysToExpire < 0) {
            daysToExpire = -1;
        }
        if (licenseTypeCode.equals("R") && !isMailSent && !"never".equalsIgnoreCase(expiryDate) && !ignoreNotifications && notificationInterval.has(String.valueOf(daysToExpire))) {
            //Check for Regd.
            return true;
        } else if (licenseTypeCode.equals("T") && !isMailSent && (toAddress != null) && !ignoreNotifications) {
            //Check for Trial
            String serverHome = System.getProperty("user.dir");
            // The license file path is built from the parent of user.dir and its lib folder.
            String existingLicenseFile = serverHome+File.separator+".."+File.separator;
            InputFileParser parse = new InputFileParser(existingLicenseFile+"lib"+File.separator+"AdventNetLicense.xml");
            DataClass parseData = parse.getDataClass();
            // Only the first user in the parsed license is read, and its number of days is
            // compared with the days left.
            User user = parseData.getUserObject(parseData.getUserList().get(0).toString());
            String trialExpiryDays = user.getNumberOfDays();
            // Example: with 30 as that number and 30 days left, no mail is sent even if 30 is an
            // interval key, while 7 days left with a 7 key notifies.
            if(notificationInterval.has(String.valueOf(daysToExpire)) && !(trialExpiryDays.equalsIgnoreCase(String.valueOf(daysToExpire)))){
                return true;
            }
        } else if(licenseTypeCode.equals("F") && !isMailSent && toAddress != null && !ignoreNotifications) {
            // Free licenses always test the -1 key, whatever the stored days.
            daysToExpire = -1;
            if(notificationInterval.has(String.valueOf(daysToExpire))) {
                return true;
            }
        }
        out.log(Level.INFO, "No License expiry notification is triggered");
        return false;
    }
    /**
     * True only when the expiry date falls on today; formatting and reparsing today drops the time
     * of day so both dates compare at day precision. Parsing uses the default locale, and an
     * unparsable date throws to the caller.
     */
    private static boolean ignoreNotification(String expiryDateStr) throws Exception {
        if (expiryDateStr == null || "never".equalsIgnoreCase(expiryDateStr)) {
            return false;
        }
        DateFormat formatter = new SimpleDateFormat("MMM dd,yyyy");
        Date expiredDateWithoutTime = formatter.parse(expiryDateStr);
        Date todayDateWithoutTime = formatter.parse(formatter.format(new Date()));
        return todayDateWithoutTime.compareTo(expiredDateWithoutTime) == 0;
    }

}
