/*
 * Stand-in for the maker's framework: the authenticated principal of a request. Kept in the HTTP
 * session and set on the request thread through AuthUtil.setUserCredential.
 */
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.List;

public class Credential implements Serializable {

    private final Long userId;
    private final Long loginId;
    private final String loginName;
    private final String domainName;

    /**
     * Only the members the program reads are kept; the tenth argument is null at every caller.
     */
    public Credential(Long userId, Long loginId, Long accountId, Long sessionId, Long localeId,
            String loginName, String serviceName, String hostName, String domainName, Object unused,
            List<String> roles) {
        this.userId = userId;
        this.loginId = loginId;
        this.loginName = loginName;
        this.domainName = domainName;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String toString() {
        return loginName + " (login " + loginId + ", domain " + domainName + ")";
    }
}
