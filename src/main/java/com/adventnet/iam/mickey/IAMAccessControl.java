/*
 * Access checks for the persistence layer, driven by static state that AccessControlFilter.init
 * fills: a disabled flag plus lists of allowed space names and ids. The four-argument
 * isResourceAllowed routes on the resource id's type. String ids go to the name check
 * isSpaceAllowed, and Long ids go to the id check isSpaceIdAllowed. Long ids fall back to a
 * ResourcePermission query matching the current user, their groups from getZGIDs and their
 * organization. Most paths log exceptions and return false instead of throwing, and while checks
 * are disabled the three instance checks grant access at once.
 */
package com.adventnet.iam.mickey;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.Group;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserAPI;
import com.adventnet.mfw.bean.Initializable;
import com.adventnet.persistence.AccessControl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class acts as a generic Access control class for persistence/ or any
 * module that want to use it.
 */
public class IAMAccessControl implements Initializable, AccessControl {

    final static Logger logger = Logger.getLogger(IAMAccessControl.class.getName());
    /**
     * Shared with AccessControlFilter, which sets it from its disable parameter; being static, it
     * applies to every instance.
     */
    static boolean accessControlDisabled = false;
    
    /**
     * Operation codes compared with the OPERATION column; IMPORT is 3 and EXPORT is 4, unlike
     * their declaration order.
     */
    public static final int READ = 0;
    public static final int WRITE = 1;
    public static final int SHARE = 2;
    public static final int EXPORT = 4;
    public static final int IMPORT = 3;

    @Override
    public void initialize(DataObject dobj) throws Exception {
        logger.log(Level.FINE, "initialize :{0}", dobj);
    }

    /**
     * Returns each group's ZGID in the order UserAPI lists them. It returns null when there are no
     * groups or the lookup throws, and the caller then adds no group criteria.
     */
    public static long[] getZGIDs(long ZUID) throws Exception {
        try{
        IAMProxy proxy = IAMProxy.getInstance();
        UserAPI uapi = proxy.getUserAPI();
        List<Group> groups = uapi.getUserGroups(ZUID);
        if (groups != null && groups.size() > 0) {
            long[] zgids = new long[groups.size()];
            for (int i = 0; i < zgids.length; i++) {
                zgids[i] = groups.get(i).getZGID();
            }
            return zgids;
        }
        }catch(Exception exp){
            logger.log(Level.WARNING, null, exp);
        }
        return null;
    }

    /**
     * Space names split from allowed.spaces; while it is null, every name check is denied unless
     * checks are disabled.
     */
    static String[] allowedSpaces = null;

    /**
     * Access is granted when checks are disabled, when there is no current user, or when swSpace
     * equals the user's own login name. Otherwise only names listed in allowedSpaces pass. A null
     * allowedSpaces denies even the user's own space, because that test comes first.
     */
    public boolean isSpaceAllowed(String swSpace) {

        logger.log(Level.FINE, "isSpaceAllowed accessControlDisabled : {0}  : allowedSpaces {1}", new Object[]{accessControlDisabled, allowedSpaces});
        if (accessControlDisabled) {
            return true;
        }
        else if (allowedSpaces == null) {
            return false;
        }
        try{
        String curUserName = null;
        User u = IAMUtil.getCurrentUser();
        if (u != null) {
            curUserName = u.getLoginName();
        }
        logger.log(Level.FINE, "isSpaceAllowed swSpace : {0}  curUserName : {1}", new Object[]{swSpace, curUserName});
        // A null swSpace with a logged-in user throws here, and the catch then returns false.
        if (curUserName != null && !swSpace.equals(curUserName)) {
            for (String awSpace : allowedSpaces) {
                if (awSpace.equals(swSpace)) {
                    return true;
                }
            }
            logger.log(Level.FINE, "RET False isSpaceAllowed swSpace : {0}  curUserName : {1}", new Object[]{swSpace, curUserName});
            return false;
        }
        return true;
         }
        catch(Exception e){
            logger.log(Level.WARNING, e.getMessage());
         }
        return false;
    }

    /**
     * Ids parsed from allowed.spaceids; entries that failed to parse hold -1.
     */
    static long[] allowedSpaceIds = null;

    /**
     * Equal ids always pass. Otherwise access is granted when either id appears in
     * allowedSpaceIds. Example: with [5], curUserId 3 and destUserId 9 is denied, while curUserId
     * 5 passes for any destination.
     */
    public boolean isSpaceIdAllowed(long curUserId, long destUserId) {
        logger.log(Level.FINE, "isSpaceIdAllowed accessControlDisabled : {0}  : allowedSpaceIds {1}", new Object[]{accessControlDisabled, allowedSpaceIds});
        if (accessControlDisabled) {
            return true;
        }
        logger.log(Level.FINE, "isSpaceIdAllowed curUserId : {0}  destUserId : {1}", new Object[]{curUserId, destUserId});
        try{
        if (destUserId == curUserId) {
            logger.log(Level.FINE, "RET True curUserId : {0}  destUserId : {1}", new Object[]{curUserId, destUserId});
            return true;
        } else if (allowedSpaceIds == null) {
            return false;
        }

        for (long awSpaceId : allowedSpaceIds) {
            if (awSpaceId == destUserId || awSpaceId == curUserId) {
                logger.log(Level.FINE, "RET True curUserId : {0}  destUserId : {1}", new Object[]{curUserId, destUserId});
                return true;
            }
        }
        logger.log(Level.FINE, "RET False curUserId : {0}  destUserId : {1}", new Object[]{curUserId, destUserId});
        }
        catch(Exception e){
            logger.log(Level.WARNING, e.getMessage());
        }

        return false;
    }

    @Override
    public boolean isResourceAllowed(
            long curUserId,
            long destId,
            Object resourceId,
            int operation) {
        logger.log(Level.FINE, "isResourceAllowed curUserId : {0}  resourceId : {1} operation {2}", new Object[]{curUserId, resourceId, operation});
        try{
            
        // String ids use only the name check. Long ids pass on the id check or, failing that, on
        // the permission query for the unboxed id. Any other type, including null, falls through
        // to the logged false.
        if (resourceId instanceof String) {
            if(!isSpaceAllowed((String)resourceId)) {
                logger.log(Level.WARNING, "Access Prohibited : {0}. User name based switching to be deprecated shortly", resourceId);
                return false;
            }
            return true;
        } else if (resourceId instanceof Long) {
            return isSpaceIdAllowed(curUserId, destId)
                    || isResourceAllowed((Long) resourceId, operation);
        }
        } 
        catch(Exception e){
            logger.log(Level.WARNING, e.getMessage());
        }
        logger.log(Level.WARNING, "RET False curuser {0} dest {1} res  {2} ", new Object[]{curUserId, destId, resourceId});
        return false;
    }

    /**
     * Denies when there is no current user. Returns true when at least one ResourcePermission row
     * matches this resource id and operation for the user's ZUID, any of their group ids, or their
     * org id. An org id of -1 is left out of the criteria.
     */
    @Override
    public boolean isResourceAllowed(long resourceId, int operation) {       
        if(accessControlDisabled) {
            return true;
        }
        
        String curUserName = null;
        User u = IAMUtil.getCurrentUser();
        if(u!=null) {
            curUserName = u.getLoginName();
        }else {
            return false;
        }
        
        logger.log(Level.FINE, "curUserName:{0}  ResourceId:{1} operation : {2} ", new Object[]{curUserName, resourceId, operation});
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ResourcePermission"));
            sq.addSelectColumn(new Column("ResourcePermission", "ZID"));
            sq.addSelectColumn(new Column("ResourcePermission", "RESOURCE_ID"));
            sq.addSelectColumn(new Column("ResourcePermission", "OPERATION"));
         long zuid = u.getZUID();
            // The ZID criteria are ORed together first and only then ANDed with the resource and
            // operation pair, so a row must name this exact resource and operation.
            Criteria crt1 = new Criteria(new Column("ResourcePermission", "ZID"), zuid, 0);
            long[] zgids = getZGIDs(zuid); 
            if(zgids != null){
                logger.log(Level.FINE, "GROUP not null add in CRITERIA");  
                Criteria tmpCrt = new Criteria(new Column("ResourcePermission", "ZID"), zgids, 8);
                crt1 = crt1.or(tmpCrt);
            }
            long zoid =  u.getZOID();
            if(zoid != -1){
                logger.log(Level.FINE, "ORG not null add in CRITERIA"); 
                Criteria tmpCrt = new Criteria(new Column("ResourcePermission", "ZID"), zoid, 8);
                crt1 = crt1.or(tmpCrt);
            }             
            Criteria crt2 = new Criteria(new Column("ResourcePermission", "RESOURCE_ID"), resourceId, 0).and(new Criteria(new Column("ResourcePermission", "OPERATION"), operation, 0));
            Criteria crt = (crt1).and(crt2);
            
            sq.setCriteria(crt);
            DataObject data = DataAccess.get(sq);
            logger.log(Level.FINE, "The data for the ResPerm table : {0} ", data);
            Iterator iter = data.getRows("ResourcePermission");
            if (iter != null && iter.hasNext() && iter.next() != null) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage());
            // After a query failure the result stays false; the account lookup only decides
            // whether an extra warning is logged.
            if (isAccountIdValid(resourceId)) {
                logger.log(Level.WARNING, "Permission could not be verified for resource {0}", resourceId);
            }
        }
        return false;
    }

    /**
     * True when AaaAccount has a row with this ACCOUNT_ID; any exception along the way is logged
     * and gives false.
     */
    public static boolean isAccountIdValid(Long accId) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("AaaAccount"));
            sq.addSelectColumn(new Column("AaaAccount", "ACCOUNT_ID"));
            Criteria crt = new Criteria(new Column("AaaAccount", "ACCOUNT_ID"), accId, 0);
            sq.setCriteria(crt);
            DataObject data = DataAccess.get(sq);
            Iterator iter = data.getRows("AaaAccount");
            if (iter != null && iter.next() != null) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, e.getMessage());
        }
        return false;
    }

    /**
     * Splits on commas and strips the whitespace around each comma, so "a , b,c" gives [a, b, c];
     * null stays null.
     */
    public static String[] getStringAsArray(String valStr) {
        if (valStr == null) {
            return null;
        }
        return valStr.split("\\s*,\\s*");
    }

    /**
     * Splits on commas and trims each entry. An entry that does not parse as a long becomes -1 and
     * is logged, so "12, x ,7" gives [12, -1, 7] and an empty string gives [-1]. Null input
     * returns null.
     */
    public static long[] getStringAsLongArray(String valStr) {
        if (valStr == null) {
            return null;
        }
        String[] rsArr = valStr.split(",");
        if (rsArr != null && rsArr.length > 0) {
            long[] shArr = new long[rsArr.length];
            for (int i = 0; i < rsArr.length; i++) {
                try {
                    shArr[i] = Long.parseLong(rsArr[i].trim());
                } catch (Exception e) {
                    shArr[i] = -1;
                    logger.log(Level.WARNING, e.getMessage());
                }
            }
            if (shArr != null && shArr.length > 0) {

                return shArr;
            }
        }
        return null;
    }
}
