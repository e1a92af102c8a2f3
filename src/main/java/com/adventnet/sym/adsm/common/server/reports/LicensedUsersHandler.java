package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The domain users holding a licence seat (their logins, AaaLogin with the domain's name). */
public class LicensedUsersHandler {

    private static Logger logger = Logger.getLogger(LicensedUsersHandler.class.getName());

    /** Frees the seats of the given logins (LOGIN_ID values) of the domain. */
    public static void deleteLicensedUsers(String domainName, String[] loginIds) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (String id : loginIds) {
            ids.add(Long.valueOf(id));
        }
        CommonUtil.getPersistence().delete(new Criteria(new Column("AaaLogin", "LOGIN_ID"), ids, QueryConstants.IN)
                .and(new Criteria(new Column("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL)));
        logger.log(Level.INFO, "Licences of {0} users of {1} freed", new Object[] {ids.size(), domainName});
    }
}
