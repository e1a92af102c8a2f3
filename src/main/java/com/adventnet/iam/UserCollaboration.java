/*
 * Holds one collaboration link between a user (ZUID) and another user (collabZUID), with a status
 * code and a groups string. It is built either directly or from a map keyed ZUID, COLLAB_ZUID,
 * COLLAB_STATUS and COLLAB_GROUPS, and isConfirmed treats only OFFLINE and ONLINE as confirmed.
 */
package com.adventnet.iam;

import java.util.Map;

public class UserCollaboration extends VO {

    public static final int OFFLINE = 0;

    public static final int ONLINE = 1;

    public static final int PENDING = 2;

    public static final int REJECTED = 3;

    public static final int DEACTIVATED = 4;

    private long ZUID = -1;

    private long collabZUID = -1;

    /**
     * Starts at 2, which is PENDING, so a default-constructed link is unconfirmed.
     */
    private int collabStatus = 2;

    private String groups = "";

    public UserCollaboration() {

    }

    /**
     * Sets the four fields only; unlike the map constructor, no map is handed to VO here.
     */
    public UserCollaboration(long zuid, long collabZUID, int collabStatus, String groups) {
        this.ZUID = zuid;
        this.collabZUID = collabZUID;
        this.collabStatus = collabStatus;
        this.groups = groups;
    }

    public UserCollaboration(Map<String, Object> data) {
        super(data);
        initialize(data);
    }

    @Override
    public void initialize(Map<String, Object> data) {
        super.initialize(data);
        // All four keys are read unconditionally, so every field is overwritten on each call.
        this.ZUID = getLong(data.get("ZUID"));
        this.collabZUID = getLong(data.get("COLLAB_ZUID"));
        this.collabStatus = getInteger(data.get("COLLAB_STATUS"));
        this.groups = (String) data.get("COLLAB_GROUPS");
    }

    @Override
    public String toString() {
        // Joins the four fields with a "|" separator in the order ZUID, collabZUID, status,
        // groups.
        return concat("|", this.ZUID, this.collabZUID, this.collabStatus, this.groups);// no i18n
    }

    public long getZUID() {
        return this.ZUID;
    }

    public void setZUID(long ZUID) {
        this.ZUID = ZUID;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getGroups() {
        return this.groups;
    }

    public long getCollabZUID() {
        return this.collabZUID;
    }

    public void setCollabZUID(long collabZUID) {
        this.collabZUID = collabZUID;
    }

    public int getCollabStatus() {
        return this.collabStatus;
    }

    public void setCollabStatus(int collabStatus) {
        this.collabStatus = collabStatus;
    }

    public boolean isConfirmed() {
        return collabStatus == UserCollaboration.OFFLINE || collabStatus == UserCollaboration.ONLINE;
    }

}
