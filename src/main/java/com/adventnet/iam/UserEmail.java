package com.adventnet.iam;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to hold the user emailId details.
 * <p>
 * Class that holds the user emailId, created time and status.
 * </p>
 * 
 */
public class UserEmail extends VO {

    private long ZUID = -1;

    private String emailId = null;

    private long createdTime = -1;

    public static final int ZOHO_ID = 0;

    public static final int CONFIRMED_PRIMARY = 1;

    public static final int CONFIRMED_SECONDARY = 2;

    public static final int UNCONFIRMED_PRIMARY = 3;

    public static final int UNCONFIRMED_SECONDARY = 4;

    public static final int SCREEN_NAME = 5;

    public static final int GROUP_EMAIL = 7;

    /**
     * The default is ZOHO_ID (0), so a new instance reports isLoginName() as true and isEmailId()
     * as false.
     */
    private int status = ZOHO_ID;

    /**
     * Default constructor to create UserEmail instance.
     */
    public UserEmail() {

    }

    public UserEmail(String emailId, long zuid, long createdTime, int status) {
        // This constructor fills the same four keys the map constructor reads, so both paths set
        // the fields through initialize.
        Map<String, Object> data = new HashMap<String, Object>(4);
        data.put("EMAIL_ID", emailId); // No I18N
        data.put("ZUID", zuid); // No I18N
        data.put("CREATED_TIME", createdTime); // No I18N
        data.put("EMAIL_STATUS", status); // No I18N
        initialize(data);
    }

    public UserEmail(Map<String, Object> data) {
        super(data);
        initialize(data);
    }

    @Override
    public void initialize(Map<String, Object> data) {
        this.emailId = (String) data.get("EMAIL_ID");
        this.ZUID = getLong(data.get("ZUID"));
        this.createdTime = getLong(data.get("CREATED_TIME"));
        this.status = getInteger(data.get("EMAIL_STATUS"));
        super.initialize(data);
    }


    /**
     * Returns the user emailId.
     * 
     * @return the user emailId.
     */
    public String getEmailId() {
        return emailId;
    }

    /**
     * Sets the user emailId address.
     * 
     * @param emailId
     *            user emailId
     */
    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    /**
     * Returns the user emailId added time.
     * 
     * @return the user emailId added time.
     */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Sets the user emailId created time.
     * 
     * @param createdTime
     *            user emailId added time
     */
    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /**
     * Returns the user emailId status.
     * 
     * @return the user emailId status.
     * @see UserEmail#ZOHO_ID
     * @see UserEmail#CONFIRMED_PRIMARY
     * @see UserEmail#CONFIRMED_SECONDARY
     * @see UserEmail#UNCONFIRMED_PRIMARY
     * @see UserEmail#UNCONFIRMED_SECONDARY
     *      {@link UserEmail#UNCONFIRMED_SECONDARY}
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets the user emailId status. The status should be any one of
     * UNCONFIRMED_PRIMARY(3),UNCONFIRMED_SECONDARY(4),CONFIRMED_PRIMARY(1),CONFIRMED_SECONDARY(2)
     * defined fields in UserEmail.
     * 
     * @param status
     *            Status of the user emailId.
     * @see UserEmail#CONFIRMED_PRIMARY
     * @see UserEmail#CONFIRMED_SECONDARY
     * @see UserEmail#UNCONFIRMED_PRIMARY
     * @see UserEmail#UNCONFIRMED_SECONDARY
     *      {@link UserEmail#UNCONFIRMED_SECONDARY}(4).
     */
    public void setConfirmed(int status) {
        // Any int is stored without a check, including ZOHO_ID, SCREEN_NAME and GROUP_EMAIL,
        // although the javadoc lists only 1 to 4.
        this.status = status;
    }

    /**
     * Returns the user id of the user emailId.
     * @return user id.
     */

    public long getZUID(){

        return ZUID;
    }

    public boolean isLoginName() {
        return status == ZOHO_ID;
    }

    /**
     * To find whether the emailId is primary.
     * 
     * @return <code>true</code> for primary emailId otherwise <code>false</code>.
     */
    public boolean isPrimary() {
        // GROUP_EMAIL counts as primary here, although isEmailId excludes it.
        return status == CONFIRMED_PRIMARY || status == UNCONFIRMED_PRIMARY || isGroupEmail();
    }

    /**
     * To find whether the emailId is confirmed.
     * @return <code>true</code> for confirmed emailId otherwise <code>false</code>.
     */
    public boolean isConfirmed() {
        return status == CONFIRMED_PRIMARY || status == CONFIRMED_SECONDARY;
    }

    /**
     * To set the email address status as confirm or not-confirm for the particular user if the
     * <b>confirm</b> is <code>true</code>, the emailId status will be set to <b>CONFIRMED</b> [Any
     * one of CONFIRMED_PRIMARY(1),CONFIRMED_SECONDARY(2)] otherwise <b>UNCONFIRMED</b> [Any one of
     * UNCONFIRMED_PRIMARY(3),UNCONFIRMED_SECONDARY(4)].
     * @param confirm
     *            <code>true</code> for confirmed emailId otherwise <code>false</code>.
     */
    public void setConfirmed(boolean confirm) {
        if (confirm) {
            // Only the two unconfirmed statuses change here. ZOHO_ID, SCREEN_NAME, GROUP_EMAIL and
            // the confirmed statuses stay as they are.
            if (status == UNCONFIRMED_PRIMARY) {
                status = CONFIRMED_PRIMARY;
            } else if (status == UNCONFIRMED_SECONDARY) {
                status = CONFIRMED_SECONDARY;
            }
        } else {
            status = (status == CONFIRMED_PRIMARY || status == UNCONFIRMED_PRIMARY) ? UNCONFIRMED_PRIMARY : UNCONFIRMED_SECONDARY;
        }
    }

    /**
     * To set the emailId as primary or secondary for the particular user if the <b>primary</b> is
     * <code>true</code>, the emailId status will be set to <b>PRIMARY</b> [Any one of
     * CONFIRMED_PRIMARY(1),UNCONFIRMED_PRIMARY(3)] otherwise <b>SECONDARY</b> [Any one of
     * CONFIRMED_SECONDARY(2),UNCONFIRMED_SECONDARY(4)].
     * @param primary
     *            <code>true</code> for primary emailId otherwise <code>false</code>.
     */
    public void setPrimary(boolean primary) {
        if (primary) {
            // Only the two secondary statuses change here. ZOHO_ID, SCREEN_NAME, GROUP_EMAIL and
            // the primary statuses stay as they are.
            if (status == CONFIRMED_SECONDARY) {
                status = CONFIRMED_PRIMARY;
            } else if (status == UNCONFIRMED_SECONDARY) {
                status = UNCONFIRMED_PRIMARY;
            }
        } else {
            status = (status == CONFIRMED_PRIMARY || status == CONFIRMED_SECONDARY) ? CONFIRMED_SECONDARY : UNCONFIRMED_SECONDARY;
        }
    }

    /**
     * To compute the emailId status based on confirmed and primary status of the emailId.
     * @param confirmed
     *            <code>true</code> for confirmed emailId otherwise <code>false</code>.
     * @param primary
     *            <code>true</code> for primary emailId otherwise <code>false</code>.
     * @return emailId status.
     */
    public static int computeStatus(boolean confirmed, boolean primary) {
        // Exactly one of the four conditions holds, so the starting value of -1 is never returned.
        // For example, (false, true) gives UNCONFIRMED_PRIMARY (3), and (true, false) gives
        // CONFIRMED_SECONDARY (2).
        int status = -1;
        if (confirmed && primary) {
            status = UserEmail.CONFIRMED_PRIMARY;
        }
        if (confirmed && !primary) {
            status = UserEmail.CONFIRMED_SECONDARY;
        }
        if (!confirmed && primary) {
            status = UserEmail.UNCONFIRMED_PRIMARY;
        }
        if (!confirmed && !primary) {
            status = UserEmail.UNCONFIRMED_SECONDARY;
        }
        return status;
    }

    public boolean isGroupEmail() {
        return status == GROUP_EMAIL;
    }
    
    public boolean isEmailId() {
    	// This is true only for statuses 1 to 4; ZOHO_ID, SCREEN_NAME and GROUP_EMAIL are
    	// excluded.
    	return status == CONFIRMED_PRIMARY || status == CONFIRMED_SECONDARY || status == UNCONFIRMED_PRIMARY || status == UNCONFIRMED_SECONDARY;
    }
}
