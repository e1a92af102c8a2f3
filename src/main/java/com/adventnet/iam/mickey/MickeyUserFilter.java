/*
 * Servlet security filter that turns the ticket properties of an authenticated request into a
 * Credential for the persistence layer, creating or refreshing the matching user account in the
 * local AAA tables on first sight. The request path is doFilter, then the inherited processing,
 * which calls updateCredentials; that reuses a session-cached Credential or builds one through
 * constructCredential. Building one looks up the account (addUser creates it if absent, and
 * modifyUser updates it if it exists), then merges ticket roles with stored and optionally implied
 * roles. Static lookup helpers choose between a per-login SAS persistence bean and the cached or
 * plain persistence beans via PersistenceInitializer.onSAS(). Static fields set in init are shared
 * by every instance.
 */
package com.adventnet.iam.mickey;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * SecurityFilter for the persistence agent
 *
 */
public class MickeyUserFilter extends SecurityFilter {

    static final Logger logger = Logger.getLogger(MickeyUserFilter.class.getName());

    /**
     * Used as the session id and locale id of every Credential built in constructCredential.
     */
    static final Long      LONG_ZERO             = Long.valueOf(0l);

    public static final List <String>ACCOUNT_TABLES = Arrays.asList("AaaLogin", "AaaAccount", "AaaService");
    /**
     * Tables fetched together for user and account lookups, so one DataObject carries the login,
     * account, service, contact and status rows that later code reads with getRow and
     * getFirstValue.
     */
    public static final List<String> USER_TABLES    = Arrays.asList("AaaUser", "AaaUserStatus",
            "AaaLogin", "AaaAccount", "AaaService", "AaaUserContactInfo", "AaaContactInfo", "AaaAccountStatus");
    /**
     * Tables fetched for an account's authorized roles; constructCredential reads role names from
     * the AaaRole rows.
     */
    public static final List<String> ROLE_TABLES = Arrays.asList("AaaAuthorizedRole", "AaaRole");

    /**
     * Lookup columns used to build criteria; each pairs a table with one of its columns.
     */
    public static final Column SERVICE_NAME=  new Column("AaaService","NAME");
    public static final Column LOGIN_NAME =  new Column("AaaLogin","NAME");
    public static final Column EMAILID    =  new Column("AaaContactInfo","EMAILID");
    public static final Column USER_LOGINID=  new Column("AaaUser","LOGIN_ID");
    public static final Column USER_EMAILID=  new Column("AaaUser","EMAIL_ID");
    public static final Column ACCOUNT_ID=  new Column("AaaAccount","ACCOUNT_ID");


    /**
     * Service whose accounts are looked up and created; set in init and read by every instance,
     * since it is static.
     */
    public static String mickeyServiceName = null;
    /**
     * When true, addUser also creates an organization row linked to the new user and its contact
     * info.
     */
    public static boolean isorg = false;
    /**
     * When true, constructCredential expands the role list with implied roles from AaaImpliedRole.
     */
    public static boolean implyRoles = false;

    /**
     * Reads three init parameters after the parent filter has initialised. The service name
     * defaults to the inherited serviceName when mickey.service.name is absent. The two flags
     * default to false because Boolean.parseBoolean(null) returns false. Any failure is rethrown
     * as a ServletException, so the filter does not start.
     */
    public void init(FilterConfig fc) throws ServletException {
        try {
            super.init(fc);
            mickeyServiceName= fc.getInitParameter("mickey.service.name");
            if(mickeyServiceName== null){
                mickeyServiceName = serviceName;
            }
            implyRoles = Boolean.parseBoolean(fc.getInitParameter("implied.role"));
            isorg      = Boolean.parseBoolean(fc.getInitParameter("is.org"));
        }
        catch(Exception e) {
            throw new ServletException("Exception while initializing IAM Agent", e);
        }
    }
    
    /**
     * 
     * @param tablename - Name of the lookup table
     * @param getColName - Column name of which value needs to be fetched
     * @param gvnColName - Column name to be used to construct the criteria
     * @param value - value to be used for criteria
     * @return - The value of the column as Object
     * @throws DataAccessException
     */
    public static Object getObject(String tablename, String getColName, String gvnColName, Object value) throws DataAccessException
    {
    	logger.log(Level.FINE,"tablename {0} getColName {1} gvnColName {2} value {3}",new Object[] {tablename,getColName,gvnColName,value});
		// Builds a single-column criterion on gvnColName matching value; the query goes to the
		// non-cached Persistence bean.
		Criteria criteria = new Criteria(new Column(tablename, gvnColName),
				value, 0, false);
		DataObject dobj = null;
		try {
			// Any lookup failure, including a bean that could not be found, is wrapped in a
			// DataAccessException so callers see one checked type.
			dobj = getPersistence().get(tablename, criteria);
		} catch (Exception re) {
			throw new DataAccessException(
					"Exception occured while fetching dataobject", re);
		}
		// An empty result has no rows for the table, and the method then returns null rather than
		// throwing.
		if (dobj.containsTable(tablename))
			return dobj.getFirstValue(tablename, getColName);
		else
			return null;
    }

    /**
     * Only logs before delegating; credential handling happens in the inherited processing through
     * updateCredentials and cleanupCredentials.
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws ServletException, IOException {
        logger.log(Level.FINE,"Before processing ");
        super.doFilter(req, res, fc);
    }

    /**
     * Returns null when the lookup fails and only logs the error, so every accessor built on it
     * can return null and callers fail later inside their own try blocks.
     */
    public static Object getBeanInstance(String beanName) {
          Object instance = null;
          try {
                 instance = BeanUtil.lookup(beanName);
          } catch (Exception e) {
                 logger.log(Level.SEVERE, "Exception caught while looking up Bean : {0}  : {1}", new Object[] { beanName, e });
          }
          return instance;
    }
    
    public static Persistence getPersistence() {
        return (Persistence)getBeanInstance("Persistence");
    }
    
    /**
     * The PureCachedPersistence bean backs the non-SAS account, role and user lookups below.
     */
    public static ReadOnlyPersistence getCachedPersistence(){
        return (ReadOnlyPersistence)getBeanInstance("PureCachedPersistence");
    }
    
    public static Persistence getIAMPersistence() {
        try {
            // On SAS the bean is looked up with the "iamdb" qualifier; otherwise the unqualified
            // bean is used. A lookup failure is logged and null is returned.
            return PersistenceInitializer.onSAS() ? (Persistence)BeanUtil.lookup("Persistence", "iamdb"):(Persistence)BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            logger.log(Level.WARNING,"",e);
        }
        return null;
    }

    public static ReadOnlyPersistence getIAMCachedPersistence() {
        try {
            return PersistenceInitializer.onSAS() ? (ReadOnlyPersistence)BeanUtil.lookup("PureCachedPersistence", "iamdb"):(ReadOnlyPersistence)BeanUtil.lookup("PureCachedPersistence");
        } catch (Exception e) {
            logger.log(Level.WARNING,"",e);
        }
        return null;
    }
    
   
    
    /**
     * This function only returns the accountDO related to the serviceName passed
     * @param loginName
     * @param serviceName
     * @return DataObject
     */
    
    public static DataObject getSASAccountDO(String loginName,String serviceName){
    	try{
    		DataObject accountDobj = null;
    		// Matches rows where the service name and the login name both match, so a login that
    		// has accounts in several services yields only this service's account.
    		Criteria criteria =new Criteria(SERVICE_NAME, serviceName, 0, false);
    		criteria = criteria.and(new Criteria(LOGIN_NAME, loginName, 0, false));  
    		// Uses the persistence bean looked up with the login name, not the shared cached one.
    		accountDobj = getSASPersistence(loginName).get(USER_TABLES, criteria);
    		logger.log(Level.FINE,"The sas account DO is {0}",accountDobj);
    		return accountDobj;
    	}
    	catch(Exception e){
    		logger.log(Level.FINE,"",e);
    	}
    	return null;
    }
    
    /**
     * Same criteria as getSASAccountDO but read through the cached persistence; any failure is
     * logged at FINE and turned into null.
     */
    public static DataObject getAccountDO(String loginName,String serviceName){
    	try{
    		DataObject accountDobj = null;
    		Criteria criteria =new Criteria(SERVICE_NAME, serviceName, 0, false);
    		criteria = criteria.and(new Criteria(LOGIN_NAME, loginName, 0, false));  
    		accountDobj = getCachedPersistence().get(USER_TABLES, criteria);
    		logger.log(Level.FINE,"The account DO is {0}",accountDobj);
    		return accountDobj;
    	}
    	catch(Exception e){
    		logger.log(Level.FINE,"",e);
    	}
    	return null;
    }
    
    /**
     * Fetches the role tables for one account id through the login-specific persistence; returns
     * null on any failure.
     */
    public static DataObject getSASAuthRoleDO(String loginName,Long accountId){
    	try{
    		DataObject roleDobj = null;
    		Criteria criteria = new Criteria(ACCOUNT_ID, accountId ,0, false);
    		roleDobj = getSASPersistence(loginName).get(ROLE_TABLES, criteria);
    		logger.log(Level.FINE,"The sas role DO is {0}",roleDobj);
    		return roleDobj;
    	}
    	catch(Exception e){
    		logger.log(Level.FINE,"",e);
    	}
		return null;
    }
    
    /**
     * Cached counterpart of getSASAuthRoleDO; loginName is accepted but not used in the query.
     */
    public static DataObject getAuthRoleDO(String loginName,Long accountId){
    	try{
    		DataObject roleDobj=null;
    		Criteria criteria = new Criteria(ACCOUNT_ID, accountId,0, false);
    		roleDobj= getCachedPersistence().get(ROLE_TABLES, criteria);
    		logger.log(Level.FINE,"The role DO is {0}",roleDobj);
    		return roleDobj;
    	}
    	catch(Exception e){
    		logger.log(Level.FINE,"",e);
    	}
		return null;
    }

    /**
     * Looks up the Persistence bean with the login name as its second argument, so each login name
     * can resolve to its own bean; lookup exceptions propagate to the caller.
     */
    public static Persistence getSASPersistence(String loginName) throws Exception
    {
    	Persistence sasPersistence = (Persistence)BeanUtil.lookup("Persistence", loginName);
    	return sasPersistence;
    }
   
    /**
     * Matches on login name only, across all services, and returns null when the lookup or query
     * fails.
     */
    public static DataObject getSASUserDO(String loginName) {
        try {
         	 Persistence sasPersistence = getSASPersistence(loginName);
        	 DataObject userDO = null;
             Criteria criteria = new Criteria(LOGIN_NAME, loginName, 0, false);
             userDO = sasPersistence.get(USER_TABLES, criteria);
             logger.log(Level.FINE,"The user DO is {0}",userDO);
             return userDO;
         } catch (Exception e) {
             logger.log(Level.FINE,"",e);
         }
         return null;
    }
    public static DataObject getUserDO(String loginName,String emailId,boolean fromCache) {
        try {         	
            DataObject userDO = null;
            // Rows match when the login name matches or, if emailId is given, the contact email
            // matches; with a null emailId only the login name is used.
            Criteria criteria = new Criteria(LOGIN_NAME, loginName, 0, false);
            if(emailId!=null){
            	criteria = criteria.or(new Criteria(EMAILID, emailId, 0, false));
            }
            // fromCache selects the cached bean; addUser, deleteUser and modifyUser pass false to
            // read through the plain Persistence bean.
            if(fromCache){
            	userDO = getCachedPersistence().get(USER_TABLES, criteria);
            }else{
            	userDO = getPersistence().get(USER_TABLES, criteria);
            }
            logger.log(Level.FINE,"The user DO is {0}",userDO);
            return userDO;
        } catch (Exception e) {
            logger.log(Level.FINE,"",e);
        }
        return null;
    }
    
    public static DataObject getPrincipalDO(String principal){
    	try {
			// The principal is matched against both LOGIN_ID and EMAIL_ID of AaaUser, so either
			// form of identifier finds the user.
			Criteria criteria = new Criteria(USER_LOGINID,principal,0,false);
			criteria = criteria.or(new Criteria(USER_EMAILID,principal,0,false));
			// Reads through the CachedPersistence bean, which is distinct from the
			// PureCachedPersistence bean used elsewhere.
			return getCachedPersistenceLite().get("AaaUser",criteria);
		} catch (DataAccessException e) {
			logger.log(Level.FINE,"",e);
		}
		return null;
    }
    
    /**
     * Returns null when the user is not found, the query failed, or reading the row throws.
     */
    public static Long getPrincipalID(String principal){
    	DataObject userDO = getPrincipalDO(principal);
    	if(userDO != null && !userDO.isEmpty()){
    		try {
				return (Long)userDO.getRow("AaaUser").get("USER_ID");
			} catch (DataAccessException e) {
				logger.log(Level.FINE,"",e);
			}
    	}
    	return null;
    }
    
    /**
     * Returns the CachedPersistence bean, or null if the lookup fails.
     */
    public static ReadOnlyPersistence getCachedPersistenceLite(){
        return (ReadOnlyPersistence)getBeanInstance("CachedPersistence");
    }

   // ===================================================================================================================================================
   // <<<<  Service Specific Operations
   // ===================================================================================================================================================

    /**
     *
     * SERVICE_SPECIFIC
     */
    public boolean addUser(String userName, String emailId, String firstName, java.util.Properties props) {
        // Creates a user with every linked row needed for an account in mickeyServiceName, or
        // updates the user if one already exists. All rows go into one DataObject and are written
        // with a single add call. Returns false and logs on any exception.
        try{
            String loginName = userName;
            // Password and salt are random tokens, so the created account has no password known to
            // anyone.
            String pass      = randomToken();
            String salt      = randomToken();

			// Fall back to the email id as login name
            if(loginName == null)
            	loginName = emailId;
            
			if (firstName == null)
				firstName = loginName;

            DataObject userDO = null;
            // On SAS the existence check uses the login-specific bean, otherwise a non-cached read
            // by login name only.
            if(PersistenceInitializer.onSAS()){
            	userDO = getSASUserDO(loginName);
            }else{
            	userDO = getUserDO(loginName,null,false);
            }
			// An existing user is not duplicated; modifyUser is called with the same old and new
			// name, so only email and first name can change.
			if (userDO != null && !userDO.isEmpty()) {
				logger.log(
						Level.FINE,
						"User already exist. Can't add user, but update the do {0}",
						userDO);
				return modifyUser(loginName, loginName, emailId, firstName, null);
			}
            
            // One timestamp is shared by every CREATEDTIME and UPDATEDTIME set below, so all rows
            // of the user carry the same time.
            long now = System.currentTimeMillis();
            DataObject dobj = DataAccess.constructDataObject();
            Row user = new Row("AaaUser");
            Row ucontact = new Row("AaaUserContactInfo");
            Row contact = new Row("AaaContactInfo");
            Row login = new Row("AaaLogin");
            Row account = new Row("AaaAccount");
            Row password = new Row("AaaPassword");
            Row apass = new Row("AaaAccPassword");
            Row status = new Row("AaaUserStatus");
            Row role = new Row("AaaAuthorizedRole");
            Row astatus = new Row("AaaAccountStatus");
            Row profile = new Row("AaaAccOwnerProfile");
            
            // Child rows copy key columns from parent Row objects built earlier (user, then login,
            // account, password, contact), so parents must be filled before the children that
            // reference them.
            user.set("FIRST_NAME", firstName);
            user.set("CREATEDTIME", now);
            dobj.addRow(user);

            status.set("USER_ID", user.get("USER_ID"));
            status.set("STATUS", "ACTIVE");
            status.set("UPDATEDTIME", now);
            dobj.addRow(status);

            login.set("NAME", loginName);
            login.set("USER_ID", user.get("USER_ID"));
            dobj.addRow(login);

            // Service, account profile, password profile and role ids come from getObject lookups
            // by name; a name that is not found yields null for that column.
            account.set("SERVICE_ID", getObject("AaaService","SERVICE_ID","NAME", mickeyServiceName));
            account.set("LOGIN_ID", login.get("LOGIN_ID"));
            account.set("CREATEDTIME", now);
            account.set("ACCOUNTPROFILE_ID", getObject("AaaAccAdminProfile","ACCOUNTPROFILE_ID","NAME", "Profile 1"));
            dobj.addRow(account);

            profile.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            dobj.addRow(profile);

            astatus.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            astatus.set("STATUS", "NEW");
            astatus.set("EXPIREAT", -1L);
            astatus.set("UPDATEDTIME", now);
            dobj.addRow(astatus);

            password.set("PASSWORD", pass);
            password.set("SALT", salt);
            // Takes the password rule id from the rows read with a null criterion, using the first
            // AaaPasswordRule value returned.
            password.set("PASSWDRULE_ID",getCachedPersistence().get("AaaPasswordRule", (Criteria)null).getFirstValue("AaaPasswordRule", "PASSWDRULE_ID"));
            password.set("PASSWDPROFILE_ID", getObject("AaaPasswordProfile","PASSWDPROFILE_ID","NAME","Profile 1"));
            password.set("CREATEDTIME", now);
            dobj.addRow(password);

            Row pstatus = new Row("AaaPasswordStatus");
            pstatus.set("PASSWORD_ID", password.get("PASSWORD_ID"));
            pstatus.set("STATUS", "NEW");
            pstatus.set("EXPIREAT", -1L);
            pstatus.set("UPDATEDTIME", now);
            dobj.addRow(pstatus);

            apass.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            apass.set("PASSWORD_ID", password.get("PASSWORD_ID"));
            dobj.addRow(apass);

            role.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
            role.set("ROLE_ID", getObject("AaaRole","ROLE_ID","NAME","AccessAllTables"));
            dobj.addRow(role);

            contact.set("EMAILID", emailId);
            dobj.addRow(contact);

            ucontact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
            ucontact.set("USER_ID", user.get("USER_ID"));
            dobj.addRow(ucontact);

            // The organization name comes from the login name. For "jane.acme" the dot is at index
            // 4, so the name is "acme$o". For "jane", with no dot, it is "jane|" + now + "|ORG".
            if(isorg) {
                Row orgname = new Row("AaaOrganization");
                int index = loginName.indexOf('.');
                String orgNameVal = "";
                if(index < 0)
                    orgNameVal = loginName+"|"+now+"|ORG";
                else {
                    orgNameVal = loginName.substring(index+1);
                    orgNameVal = orgNameVal  + "$o";
                }
                orgname.set("NAME", orgNameVal);
                orgname.set("CREATEDTIME", now);
                dobj.addRow(orgname);

                Row orguser = new Row("AaaOrgUser");
                orguser.set("ORG_ID", orgname.get("ORG_ID"));
                orguser.set("USER_ID", user.get("USER_ID"));
                dobj.addRow(orguser);

                Row orgcontact = new Row("AaaOrgContactInfo");
                orgcontact.set("ORG_ID", orgname.get("ORG_ID"));
                orgcontact.set("CONTACTINFO_ID", ucontact.get("CONTACTINFO_ID"));
                dobj.addRow(orgcontact);
            }

            // A single add call persists the whole graph built above; any failure lands in the
            // catch block and the method returns false.
            dobj = getPersistence().add(dobj);
            logger.log(Level.FINE,"The user successfully added is {0}",dobj);

            return true;
        }
        catch( Exception  ex ){
        	logger.log(Level.WARNING,"",ex);
        }
        return false;

    }

    /**
     * 16 random bytes encoded as URL-safe Base64 without padding give a 22-character token.
     */
    private static String randomToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Returns false when the user is not found or any step throws, and true once the user is
     * deactivated or deleted.
     */
    public boolean deleteUser(String loginName, java.util.Properties props) {
        try {
        	// On SAS the user is kept and its AaaAccountStatus row is set to DEACTIVATED through
        	// the login-specific bean.
        	if(PersistenceInitializer.onSAS()){
            	DataObject userDO = getSASUserDO(loginName);
        		if(userDO != null && !userDO.isEmpty()){
        			Row status =  userDO.getRow("AaaAccountStatus");
        			status.set("STATUS","DEACTIVATED");
        			userDO.updateRow(status);
        			userDO = getSASPersistence(loginName).update(userDO);
           			logger.log(Level.FINE,"The user is deactivated {0}",userDO);
            	}else{
            		logger.log(Level.FINE,"The user does not exist {0}",loginName);
            		return false;
            	}
            }else{
           		 // Outside SAS the lookup goes to the non-cached persistence, and the AaaUser row
           		 // and the AaaContactInfo row are deleted with two separate calls.
           		 DataObject userDO = getUserDO(loginName, null,false);
           		 if(userDO==null || userDO.isEmpty()){
           			logger.log(Level.FINE,"The user does not exist {0}",loginName);
               		return false;
           		 }	
           		 Row user = userDO.getRow("AaaUser");
           		 Row contact = userDO.getRow("AaaContactInfo");
           		 getPersistence().delete(user);
           		 getPersistence().delete(contact);
            }
            return true;
         } catch (Exception e) {
             logger.log(Level.WARNING,"",e);
         }
         return false;
    }
                                                      
    /**
     * Looks up the user by its current name, then updates email, first name and login name in one
     * DataObject, which is saved once at the end. Returns false if the user is missing or any step
     * throws.
     */
    public boolean modifyUser(String userName, String newUserName, String emailId, String firstName, java.util.Properties props) {
        try {
        	DataObject userDO = null ;
          	if(PersistenceInitializer.onSAS()){
					userDO = getSASUserDO(userName);
					
					if (userDO == null || userDO.isEmpty()) {
						logger.log(Level.FINE,"The user does not exist {0}", userDO);
						return false;
					} else {
						// Email is changed only when a new value is given and the user already has
						// a contact row.
						if (emailId != null) {
							Row contact = userDO.getRow("AaaContactInfo");
							if (contact != null) {
								contact.set("EMAILID", emailId);
								userDO.updateRow(contact);
							}
						}
					}
            }else{
           		userDO = getUserDO(userName, null, false);
				if (userDO == null || userDO.isEmpty()) {
					logger.log(Level.FINE,"The user does not exist {0}", userDO);
					return false;
				} else {
					if (emailId != null) {
						Row contact = userDO.getRow("AaaContactInfo");
						if (contact != null) {
							contact.set("EMAILID", emailId);
							userDO.updateRow(contact);
						}
					}
				}
            }
        	
        	if(userDO==null || userDO.isEmpty()){
        		logger.log(Level.FINE,"The user does not exist {0}",userName);
        		return false;
        	}

			// A first name containing '@' is replaced by the email id;
			// firstName.indexOf('@') does not actually determine whether the
			// field is an email id or not
        	if(firstName!=null && firstName.indexOf('@')!=-1){
        		    firstName = emailId;
        	}
        	
        	
			if (firstName != null) {
				Row user = userDO.getRow("AaaUser");
				user.set("FIRST_NAME", firstName);
				userDO.updateRow(user);
			}        	
        	
			// The login name is always overwritten with newUserName, so callers that do not rename
			// must pass the current name, as addUser does.
			Row login = userDO.getRow("AaaLogin");
			login.set("NAME", newUserName);
			userDO.updateRow(login);
			
        	// The save goes through the same kind of persistence the user was read from, using the
        	// old userName for the SAS bean lookup.
        	if(PersistenceInitializer.onSAS()){
            	userDO = getSASPersistence(userName).update(userDO);
            } else {
            	userDO = getPersistence().update(userDO);
            }
			logger.log(Level.FINE,"The updated user DO is {0}",userDO);
			return true;
        } catch (Exception e) {
            logger.log(Level.WARNING,"",e);
        }
        return false;

    }
   
    /**
     * Binds a Credential to the current thread for each request. The Credential is cached in the
     * HTTP session under "Credential." plus the ticket, so it is built only once per ticket and
     * session. A failed build is not cached, so the next request tries again. The thread
     * credential is set even when it is null.
     */
    @Override
    public HttpServletRequest updateCredentials(HttpServletRequest iamHttpRequest, HttpServletResponse iamHttpResponse, Properties t) {
           String ticket = t.getProperty("TICKET");
           Credential cr = (Credential)iamHttpRequest.getSession().getAttribute("Credential."+ticket);
		   logger.log(Level.FINE,"session credential is  : {0} with the key {1}", new Object[]{cr, ticket});
           if (cr == null) {
                  cr = constructCredential(t);
                  if (cr != null) {
                         iamHttpRequest.getSession().setAttribute("Credential."+ticket, cr);
                  }
                  else {
                         logger.log(Level.WARNING,"Unable to construct credential for {0}", t);
                  }
           }
           logger.log(Level.FINE,"The credential set in the thread is {0}",cr);
           AuthUtil.setUserCredential(cr);
           return iamHttpRequest;
    }

    /**
     * Clears the thread-bound credential before the parent cleanup, so a pooled thread does not
     * carry one request's user into the next.
     */
    @Override
    public HttpServletRequest cleanupCredentials(HttpServletRequest request, Properties t) {
           AuthUtil.setUserCredential(null); //No i18n
           return super.cleanupCredentials(request, t);
    }
    
	/**
	 * Reads LOGIN_NAME, ROLES, EMAIL_ID and FIRST_NAME from the ticket properties and returns a
	 * Credential, or null when the account cannot be found or created or any step throws.
	 */
	private Credential constructCredential(Properties t) {
		String loginName = t.getProperty("LOGIN_NAME");
		String roleNames = t.getProperty("ROLES");
		logger.log(Level.FINE,"The ticket properties are {0}",t);
		String hostName = "";
		Long userId = null;
		Long loginId = null;
		Long accId = null;
		// Session and locale ids are always zero and the host name is empty; only user, login and
		// account ids come from the database.
		Long sessionId = MickeyUserFilter.LONG_ZERO;
		Long localeId = MickeyUserFilter.LONG_ZERO;
		DataObject accountDO = null;
		DataObject authRoleDO = null;
		Credential cr = null;
		boolean changed = false;
		try {
			// Locking on the interned login name lets one thread at a time run the check-then-add
			// for a given name in this JVM, so two requests for a new user do not both create it.
			// A null login name throws here, and the method returns null.
			synchronized (loginName.intern()) {
				if (PersistenceInitializer.onSAS()) {
					accountDO = getSASAccountDO(loginName, mickeyServiceName);
				} else {
					accountDO = getAccountDO(loginName, mickeyServiceName);
				}
				logger.log(Level.FINE,"The user account in the CredentialHandler {0}", accountDO);

				// Automatically add
				if (accountDO == null || accountDO.isEmpty()) {
					// addUser reports failure only through its return value, so the account is
					// looked up again; if it is still absent, the check after the lock returns
					// null.
					addUser(loginName, t.getProperty("EMAIL_ID"), t
							.getProperty("FIRST_NAME"), t);
					if (PersistenceInitializer.onSAS()) {
						accountDO = getSASAccountDO(loginName, mickeyServiceName);
					} else {
						accountDO = getAccountDO(loginName, mickeyServiceName);
					}
				} else {

					// Add a check to see if there is a difference in account
					// attributes between the provider and the agent
					// If there is a change, update the DB

					if (t.getProperty("EMAIL_ID") != null && !t.getProperty("EMAIL_ID").equals(
							accountDO.getFirstValue("AaaContactInfo",
									"EMAILID"))) {
						Row email = accountDO.getRow("AaaContactInfo");
						email.set("EMAILID", t.getProperty("EMAIL_ID"));
						accountDO.updateRow(email);
						changed = true;
					}

					if (t.getProperty("FIRST_NAME") != null && !t.getProperty("FIRST_NAME").equals(
							accountDO.getFirstValue("AaaUser", "FIRST_NAME"))) {
						Row user = accountDO.getRow("AaaUser");
						user.set("FIRST_NAME", t.getProperty("FIRST_NAME"));
						accountDO.updateRow(user);
						changed = true;
					}

					// Saves only when email or first name differed from the stored values, using
					// the same kind of persistence the account was read from.
					if (changed) {
						logger.log(Level.INFO,"Change in user attributes {0}. Going to update the db.",t);
						if (PersistenceInitializer.onSAS()) {
							accountDO = getSASPersistence(loginName).update(accountDO);
						} else {
							accountDO = getPersistence().update(accountDO);
						}
						logger.log(Level.INFO,"User attribute change updated successfully {0}", accountDO);
					}
				}
			}

			if (accountDO == null || accountDO.isEmpty()) {
				logger.log(Level.FINE,"Unable to construct credential. User is not present in the service db");
				return null;
			}
			// Ids are read from the account DataObject: the user and login ids from AaaLogin, the
			// account id from AaaAccount.
			userId = (Long) accountDO.getFirstValue("AaaLogin", "USER_ID");
			loginId = (Long) accountDO.getFirstValue("AaaLogin", "LOGIN_ID");
			accId = (Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID");

			// Starts from the ticket's roles; getRolesAsList returns a mutable list, so stored
			// roles can be appended to it.
			List<String> roleList = MickeyUserFilter.getRolesAsList(roleNames);
			if (PersistenceInitializer.onSAS()) {
				authRoleDO = getSASAuthRoleDO(loginName, accId);
			} else {
				authRoleDO = getAuthRoleDO(loginName, accId);
			}

			// If the role lookup returned null, this throws, and the catch returns null instead of
			// a Credential.
			Iterator<Row> authRoles = authRoleDO.getRows("AaaRole");
			while (authRoles.hasNext()) {
				Row authRoleRow = authRoles.next();
				String authRoleStr = (String) authRoleRow.get("NAME");
				logger.log(Level.FINE,"The authRole added is {0}", authRoleStr);
				// Stored role names not already in the ticket roles are added to both the list and
				// the string. For example, ticket "Admin" plus stored Admin and Reader gives
				// "Admin;Reader".
				if (!roleList.contains(authRoleStr)) {
					roleList.add(authRoleStr);
					roleNames = roleNames == null ? authRoleStr : roleNames + ";" + authRoleStr;
				}
			}

			if (implyRoles && roleNames != null) {
				roleNames = MickeyUserFilter.getImpliedRolesNames(roleNames);
			}
			// The list is rebuilt from the final string so it also contains any implied roles just
			// appended.
			roleList = MickeyUserFilter.getRolesAsList(roleNames);
			logger.log(Level.INFO," rolelist = {0}",roleList);
			// Writes the merged roles back into the caller's properties object, so later readers
			// of ROLES see the expanded set.
			if (roleNames != null)
				t.setProperty("ROLES", roleNames);

			cr = new Credential(userId, loginId, accId, sessionId, localeId,
					loginName, mickeyServiceName, hostName, null, null, roleList);
			logger.log(Level.FINE,"The credential constructed is {0}",cr);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"",e);
		}
		return cr;
	}
    
    /**
     * Splits on ';' with StringTokenizer, which skips empty tokens: "a;;b" gives [a, b] and null
     * gives an empty list. The returned list is always a new, modifiable ArrayList.
     */
    public static List<String> getRolesAsList(String roleNames) {
        List<String> roleList = new ArrayList<>(); 
        if(roleNames == null)
        	return roleList;
        StringTokenizer tokenizer = new StringTokenizer(roleNames,";");
        while(tokenizer.hasMoreTokens()) {
            roleList.add(tokenizer.nextToken());
        }
        return roleList;
    }
    
    /**
     * Runs one query that selects the requested roles by name, joins each to its AaaImpliedRole
     * rows on ROLE_ID, and then joins back to AaaRole under the alias MyRole on IMPLIEDROLE_ID.
     * Only the MyRole columns are selected, so the result rows are the implied roles. Each implied
     * name is appended to the input string; for example, "Admin" with implied Reader returns
     * "Admin;Reader".
     */
    public static String getImpliedRolesNames(String roleNames) throws Exception{
        List<String> rolesList = MickeyUserFilter.getRolesAsList(roleNames);
        //Form the query to get the implied roles for all the roles in the roleList
        SelectQuery roleSq = new SelectQueryImpl(new Table("AaaRole"));//NOI18N
        Criteria roleCr = new Criteria(new Column("AaaRole", "NAME"), rolesList.toArray(), 8);//NOI18N
        roleSq.setCriteria(roleCr);
        roleSq.addJoin(new Join("AaaRole", "AaaImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));//No I18N
        //Alias the implied role table so its rows can be read separately from the queried roles
        roleSq.addJoin(new Join(new Table("AaaImpliedRole"), new Table("AaaRole", "MyRole"), new String[]{"IMPLIEDROLE_ID"}, new String[]{"ROLE_ID"}, 1));//No I18N
        // Selecting only MyRole columns is what lets getRows("MyRole") below return the implied
        // roles rather than the queried ones.
        roleSq.addSelectColumn(new Column("MyRole", "*"));
        DataObject rolesDo = getPersistence().get(roleSq);
        logger.log(Level.INFO," roles do = {0}", rolesDo);
        Iterator<Row> roleIterator = rolesDo.getRows("MyRole");
        // The input string is kept in full and implied names are appended as they are, without
        // checking for names already present.
        StringBuilder builder = new StringBuilder(roleNames);
        while (roleIterator.hasNext()) {
            Row roleRow = roleIterator.next();
            builder.append(';'); //No i18n
            builder.append((String)roleRow.get("NAME"));//No i18n
        }
        return builder.toString();
    }
    
    
 }
