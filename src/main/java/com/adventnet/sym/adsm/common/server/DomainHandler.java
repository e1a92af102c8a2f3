package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The configured domains (ADSMDomainConfiguration: DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME,
 * DOMAIN_DISPLAY_NAME, DEFAULT_NAMING_CONTEXT and the connection values HOST_NAME, LDAP_PORT,
 * USER_NAME, PASSWORD), and the load of their users, groups and computers into the per-domain tables.
 */
public class DomainHandler {

    private static Logger logger = Logger.getLogger(DomainHandler.class.getName());

    /** The domain's configuration row as text values. */
    public static Properties getConfiguredValues(String domainName, Long loginId) throws NativeException {
        Row row = getDomainRow("DOMAIN_NAME", domainName);
        if (row == null) {
            throw new NativeException("adssp.native.err.domain_not_configured");
        }
        return toProperties(row);
    }

    /** The domain's configuration row as text values (the third value is not read). */
    public static Properties getConfiguredValues(String domainName, Long loginId, String unused) throws NativeException {
        return getConfiguredValues(domainName, loginId);
    }

    /** DEFAULT_NAMING_CONTEXT -> configuration of every configured domain. */
    public static Hashtable getConfiguredDomains() throws Exception {
        Hashtable domains = new Hashtable();
        Iterator rows = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Row) null).getRows("ADSMDomainConfiguration");
        while (rows.hasNext()) {
            Properties p = toProperties((Row) rows.next());
            domains.put(p.getProperty("DEFAULT_NAMING_CONTEXT"), p);
        }
        return domains;
    }

    /** The domain of the login (AaaLogin.DOMAINNAME), null when unknown. */
    public static String getDomainName(Long loginId) {
        try {
            DataObject login = CommonUtil.getPersistence().get("AaaLogin",
                    new Criteria(new Column("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            return login.isEmpty() ? null : (String) login.getFirstValue("AaaLogin", "DOMAINNAME");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the domain of the login " + loginId, e);
            return null;
        }
    }

    /** resultColumn of the domain whose keyColumn is keyValue (any letter case), null when none. */
    public static String getDomainData(String keyColumn, String keyValue, String resultColumn) {
        Row row = getDomainRow(keyColumn, keyValue);
        return row == null || row.get(resultColumn) == null ? null : String.valueOf(row.get(resultColumn));
    }

    /** Records the domain under the schedule and loads its objects; returns when the load is over. */
    public static void scheduleUpdate(String domainName, Long scheduleId) throws Exception {
        Row mapping = new Row("ADSMScheduleDomainMapping");
        mapping.set("SCHEDULE_ID", scheduleId);
        mapping.set("DOMAIN_NAME", domainName);
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        dataObject.addRow(mapping);
        CommonUtil.getPersistence().add(dataObject);
        updateDomain(domainName);
    }

    /**
     * Loads every configured domain, creating its tables first where they are missing; in a thread of
     * its own when inBackground, else before returning.
     */
    public static void startDomainDiscovery(boolean inBackground) {
        Runnable discovery = new Runnable() {
            public void run() {
                try {
                    for (Object domain : getConfiguredDomains().values()) {
                        updateDomain(((Properties) domain).getProperty("DOMAIN_NAME"));
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Domain discovery failed", e);
                }
            }
        };
        if (inBackground) {
            new Thread(discovery, "DomainDiscovery").start();
        } else {
            discovery.run();
        }
    }

    private static void updateDomain(String domainName) throws Exception {
        createTable(CommonUtil.getDomainUserTableName(domainName), DomainListener.userColumns, DomainListener.userDesc,
                DomainListener.userDataType, DomainListener.userLen, DomainListener.userNullable);
        createTable(CommonUtil.getDomainGroupTableName(domainName), DomainListener.groupColumns, DomainListener.groupDesc,
                DomainListener.groupDataType, DomainListener.groupLen, DomainListener.groupNullable);
        // each run needs a listener of its own: a listener keeps the state of the run started last
        DomainListener users = new DomainListener();
        DomainListener groups = new DomainListener();
        DomainListener computers = new DomainListener();
        users.addUsers(domainName, 1L);
        groups.addGroups(domainName, 1L);
        if (MetaDataUtil.getTableDefinitionByName(CommonUtil.getDomainComputerTableName(domainName)) == null) {
            computers.addDomainComputerTable(domainName);
        } else {
            computers.addComputers(domainName, 1L, false);
        }
        for (DomainListener listener : new DomainListener[] {users, groups, computers}) {
            listener.waitForCompletion();
            if (listener.getErrorMessage() != null) {
                logger.log(Level.WARNING, "Loading {0} failed: {1}", new Object[] {domainName, listener.getErrorMessage()});
            }
        }
    }

    /** Creates the table from DomainListener's parallel column arrays unless it exists. */
    private static void createTable(String tableName, String[] columns, String[] desc, String[] dataType, int[] len, boolean[] nullable) throws Exception {
        if (MetaDataUtil.getTableDefinitionByName(tableName) != null) {
            return;
        }
        TableDefinition tableDef = new TableDefinition();
        tableDef.setTableName(tableName);
        for (int i = 0; i < columns.length; i++) {
            ColumnDefinition coldef = new ColumnDefinition();
            coldef.setColumnName(columns[i]);
            coldef.setDescription(desc[i]);
            coldef.setDataType(dataType[i]);
            if (len[i] != -1) coldef.setMaxLength(len[i]);
            if ("BIGINT".equals(dataType[i])) coldef.setDefaultValue(0L);
            coldef.setNullable(nullable[i]);
            tableDef.addColumnDefinition(coldef);
        }
        PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
        pkDef.setName(tableName + "_PK");
        pkDef.addColumnName("OBJECT_GUID");
        pkDef.setTableName(tableName);
        tableDef.setPrimaryKey(pkDef);
        CommonUtil.getPersistence().createTable("adssp", tableDef);
    }

    private static Row getDomainRow(String keyColumn, String keyValue) {
        try {
            return CommonUtil.getPersistence().get("ADSMDomainConfiguration",
                    new Criteria(new Column("ADSMDomainConfiguration", keyColumn), keyValue, QueryConstants.EQUAL, false)).getFirstRow("ADSMDomainConfiguration");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the domain whose " + keyColumn + " is " + keyValue, e);
            return null;
        }
    }

    private static Properties toProperties(Row row) {
        Properties p = new Properties();
        for (Object column : row.getColumns()) {
            Object value = row.get((String) column);
            if (value != null) {
                p.setProperty((String) column, String.valueOf(value));
            }
        }
        return p;
    }

    /** The configuration row of the domain (DOMAIN_NAME in any letter case) as JSON; empty when it is not configured. */
    public static JSONObject getDomainDetails(String domainName) throws Exception {
        JSONObject details = new JSONObject();
        DataObject dobj = CommonUtil.getPersistence().get("ADSMDomainConfiguration", new Criteria(new Column("ADSMDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
        if (!dobj.isEmpty()) {
            Row row = dobj.getFirstRow("ADSMDomainConfiguration");
            for (Iterator columns = row.getColumns().iterator(); columns.hasNext();) {
                String column = (String) columns.next();
                details.put(column, row.get(column));
            }
        }
        return details;
    }

    /** The first configured domain (null when none is). */
    public static String getDefaultDomain() {
        try {
            return getDefaultDomain(null);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the configured domains", e);
            return null;
        }
    }

    /** The login's own domain, else the first configured domain (null when none is). */
    public static String getDefaultDomain(Long loginId) throws Exception {
        String domainName = getDomainName(loginId);
        if (domainName == null) {
            Iterator rows = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Row) null).getRows("ADSMDomainConfiguration");
            domainName = rows.hasNext() ? (String) ((Row) rows.next()).get("DOMAIN_NAME") : null;
        }
        return domainName;
    }

    /** The domains the login may report on: "domainList" (their configuration) and "dnDomainNameMap" (naming context to name). */
    public static Hashtable getDomainsAndOUs(Long loginId) throws Exception {
        ArrayList domainList = new ArrayList();
        Hashtable dnDomainNameMap = new Hashtable();
        Iterator rows = CommonUtil.getPersistence().get("ADSMDomainConfiguration", (Row) null).getRows("ADSMDomainConfiguration");
        while (rows.hasNext()) {
            Properties domain = toProperties((Row) rows.next());
            domainList.add(domain);
            dnDomainNameMap.put(domain.getProperty("DEFAULT_NAMING_CONTEXT"), domain.getProperty("DOMAIN_NAME"));
        }
        Hashtable domains = new Hashtable();
        domains.put("domainList", domainList);
        domains.put("dnDomainNameMap", dnDomainNameMap);
        return domains;
    }

    /** The name of the domain whose default naming context is the DN, null when none is configured. */
    public static String getDomainName(String domainDN) {
        return getDomainData("DEFAULT_NAMING_CONTEXT", domainDN, "DOMAIN_NAME");
    }

    /** The domain the login works on (getDefaultDomain) as DOMAIN_NAME; empty when no domain is configured. */
    public static Properties getSelectedDomain(Long loginId) throws Exception {
        Properties selected = new Properties();
        String domainName = getDefaultDomain(loginId);
        if (domainName != null) {
            selected.setProperty("DOMAIN_NAME", domainName);
        }
        return selected;
    }

    /** The domain's password policy (ADHandler.getPasswordPolicy); empty when it cannot be read. */
    public static Properties getPolicies(String domainName, long loginId) {
        try {
            return ADHandler.getPasswordPolicy(domainName, loginId);
        } catch (NativeException e) {
            logger.log(Level.WARNING, "Cannot read the password policy of " + domainName + ": " + e.getExceptionMsg());
            return new Properties();
        }
    }

    /** The fine-grained policy of the DN with the keys of getPolicies; empty when it cannot be read. */
    public static Properties getPSOProp(String domainName, String psoDN) {
        Properties policy = new Properties();
        try {
            Properties pso = ADHandler.getPSO(domainName, psoDN);
            policy.setProperty("maxPwdAge", String.valueOf(ADHandler.days(ADHandler.first(pso, "msDS-MaximumPasswordAge"))));
            policy.setProperty("minPwdAge", String.valueOf(ADHandler.days(ADHandler.first(pso, "msDS-MinimumPasswordAge"))));
            policy.setProperty("minPwdlength", ADHandler.first(pso, "msDS-MinimumPasswordLength"));
            policy.setProperty("pwdHistoryLength", ADHandler.first(pso, "msDS-PasswordHistoryLength"));
            policy.setProperty("pwdProperties", "TRUE".equalsIgnoreCase(ADHandler.first(pso, "msDS-PasswordComplexityEnabled")) ? "1" : "0");
        } catch (NativeException e) {
            logger.log(Level.WARNING, "Cannot read the password settings " + psoDN + ": " + e.getExceptionMsg());
        }
        return policy;
    }

    /**
     * The named columns of the fine-grained policy of the DN: MIN_PWD_AGE (Long, the directory's
     * 100-nanosecond count), PWD_COMPLEXITY (Boolean); empty when there is none.
     */
    public static Hashtable getPSOProp(String domainName, String psoDN, String[] columns) {
        Hashtable values = new Hashtable();
        if (psoDN == null || psoDN.equals("") || psoDN.equals("-")) {
            return values;
        }
        try {
            Properties pso = ADHandler.getPSO(domainName, psoDN);
            if (!pso.isEmpty()) {
                values.put("MIN_PWD_AGE", Long.valueOf(ADHandler.first(pso, "msDS-MinimumPasswordAge")));
                values.put("PWD_COMPLEXITY", "TRUE".equalsIgnoreCase(ADHandler.first(pso, "msDS-PasswordComplexityEnabled")));
                values.keySet().retainAll(java.util.Arrays.asList(columns));
            }
        } catch (NativeException e) {
            logger.log(Level.WARNING, "Cannot read the password settings " + psoDN + ": " + e.getExceptionMsg());
        }
        return values;
    }

    /** The configuration, without USER_NAME and PASSWORD, of the domain whose keyColumn is keyValue, read before anyone signs in; empty when none. */
    public static Properties getUnAuthenticatedDomainDetails(String keyValue, String keyColumn) {
        Row row = getDomainRow(keyColumn, keyValue);
        Properties details = row == null ? new Properties() : toProperties(row);
        details.remove("USER_NAME");
        details.remove("PASSWORD");
        return details;
    }

    /** The configured domains of the forest whose root naming context is given (every one when it is unknown). */
    public static ArrayList<Properties> getForestDomains(String rootDomainNamingContext, long loginId) throws Exception {
        ArrayList<Properties> domains = new ArrayList<Properties>();
        for (Object domain : (ArrayList) getDomainsAndOUs(loginId).get("domainList")) {
            String nc = ((Properties) domain).getProperty("DEFAULT_NAMING_CONTEXT", "");
            if (rootDomainNamingContext == null || nc.toLowerCase().endsWith(rootDomainNamingContext.toLowerCase())) {
                domains.add((Properties) domain);
            }
        }
        return domains;
    }

    /** The names of the configured domains the login may choose. */
    public static ArrayList<String> getConfiguredList(Long loginId) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        for (Object domain : (ArrayList) getDomainsAndOUs(loginId).get("domainList")) {
            names.add(((Properties) domain).getProperty("DOMAIN_NAME"));
        }
        return names;
    }
}
