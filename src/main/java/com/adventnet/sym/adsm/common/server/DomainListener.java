package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SecondaryAttributesHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.GinaReportUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Properties;

/** This class converts the objects retrieved from AD into rows and hands them over to
TableUpdate, which adds them to the DB table registered under the current key */ 
public class DomainListener implements NativeListener {
   
    /**
     * The user, group and computer arrays are parallel: index i of columns, attribs, desc, data
     * type, length and nullable describe one column, so all six must stay the same length and
     * order. DN_STRING and OU_NAME both read distinguishedName.
     */
    public static String [] userColumns = {  "OBJECT_GUID", "SID_STRING", "DISPLAY_NAME", "DN_STRING",
				      "OU_NAME", "SAM_ACCOUNT_NAME", "CREATION_TIME", "MODIFIED_TIME",
                                       "MAILBOX_STORE", "MAILBOX_SERVER", "MAIL_NICK_NAME", "NAME","E_MAIL",
                                       "PSO_RESULTANT", "PRIMARY_GROUP_ID", "MOBILE_NUMBER", "OTHER_MOBILE" } ;
	
    public static String [] userAttribs = { "objectGuid", "objectSid", "displayName", "distinguishedName", 
					"distinguishedName", "samAccountName", "whenCreated", 
					"whenChanged", "homeMDB", "msExchHomeServerName","mailnickname", "name", "mail",
                                        "msDS-ResultantPSO", "primaryGroupID", "mobile" , "otherMobile"  };
	
    public static String [] userDesc = { "Column to Store Guid", "Column to Store SID",
                              "Column to Store SID Name", "Column to Store Distinguished Name",
                              "Column to Store Fully Qualified Display Name",
                              "Column to Store Fully Qualified Display Name",
                              "Column to Store Fully Qualified Display Name",
                              "Column to Store Fully Qualified Display Name",
                              "Column to Store MailBox Store","Column to Store MailBox Server"  ,"Column to Store Mail Nick Name" ,
                              "Column to Store Full Name", "Email Address of the User", "Resultant PSO of the user" ,"Column to Store PrimaryGroupId", "Column to Store Mobile Number", "Column to Store Other Mobile" };
                              
    public static String [] userDataType = { "NCHAR", "NCHAR", "NCHAR", "NCHAR", "NCHAR", "NCHAR", 
				 "BIGINT", "BIGINT", "NCHAR", "NCHAR","NCHAR" , "NCHAR", "NCHAR", "NCHAR", "NCHAR", "NCHAR" , "NCHAR"};
    /**
     * -1 means no maximum length is set. It is used for the BIGINT time columns.
     */
    public static int [] userLen = { 100, 100, 300, 1000, 1000, 255, -1, -1, 500, 500,255,255,255,1000,50  , 500 , 500};
	
    public static boolean [] userNullable = { false, false, true, true, true, false, true, true, true, true,true, true,true,true,true , true , true };

    public static String [] groupColumns = { "OBJECT_GUID", "SID_STRING", "DISPLAY_NAME", "DN_STRING",
                                     "OU_NAME", "CREATION_TIME", "MODIFIED_TIME", "GROUP_TYPE", "GROUP_SCOPE",
                                     "DESCRIPTION","E_MAIL" ,"OBJECT_CLASS","DOMAIN_NAME"};
	
    public static String [] groupAttribs = { "objectGuid", "objectSid", "cn", "distinguishedName",
					   "distinguishedName", "whenCreated", "whenChanged", "groupType", "groupType",
                                           "description","mail","objectClass","domainName"};
	
    public static String [] groupDesc = { "Column to Store Guid", "Column to Store SID", 
                                  "Column to Store SID Name", "Column to Store Distinguished Name",
                                  "Column to Store Fully Qualified Display Name","Column to Store Fully Qualified Display Name",
                                  "Column to Store Fully Qualified Display Name",
                                  "Column to Store Group Type","Column to Store Group Scope","Description about the group", "mail ID of the group" , "objClass attribute specified in AD","Domain name"};
	
    public static String [] groupDataType = { "NCHAR", "NCHAR", "NCHAR", "NCHAR", "NCHAR", "BIGINT", "BIGINT",
				       "NCHAR", "NCHAR","NCHAR","NCHAR","NCHAR","NCHAR"};
	
    public static int [] groupLen = { 100, 100, 255, 1000, 1000, -1, -1, 50, 50, 1024, 256, 100,100};
	
    public static boolean [] groupNullable = { false, false, true, true, true, true, true, true, true, true, true, true ,false };

    public static String [] computerColumns = { "OBJECT_GUID", "DN_STRING", "OU_NAME", "NAME", "DNS_NAME", 
                                              "OS", "OS_VERSION", "LOCATION"};
	
    public static String [] computerAttribs = { "objectGuid", "distinguishedName",
					   "distinguishedName", "name", "dNSHostName", "operatingSystem", "operatingSystemVersion", "canonicalName"  };
	
    public static String [] computerDesc = { "Column to Store Guid", 
                                  "Column to Store Distinguished Name","Column to Store Fully Qualified Display Name", 
				  "Column to Store Full Name", "Column to Store DNS_NAME", "operatingSystem of the computer",
                                  "operatingSystem version of the computer","Column to Store Location"  };
	
    public static String [] computerDataType = { "NCHAR", "NCHAR", "NCHAR", "NCHAR", "NCHAR", "NCHAR", "NCHAR",
   				       "NCHAR"};
	
    public static int [] computerLen = { 100, 1000, 1000, 255, 255, 255, 255, 1000};
	
    public static boolean [] computerNullable = { false, false, false, false, true, true, true, true};
	
    /**
     * These fields describe the run started last. Starting another add method on the same instance
     * replaces columns, attribs and key while an earlier Action thread may still be reading them.
     */
    private String tableName = null;
    private String domainName = null;
    private String key = null;
    private String [] columns = null;
    private String [] attribs = null;
    private String [] mobAttribs = null;
    private String [] mailAttribs = null;
    private String errorMessage = null;
    private int attribLen = 0;
	
    
    /** Always returns false */
    public boolean isCompleted() {
	return false;
    }
	
    public void waitForCompletion() {
        // Blocks, polling every 100 ms, until TableUpdate reports the key of the most recent run
        // as complete. It never returns if that key is never completed. Exceptions from sleep are
        // printed and polling goes on.
        while( !TableUpdate.getInstance().isCompleted(key) ) {
            try {
                Thread.sleep(100);
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
	
    /** This method returns the Long value converted from the passed string objects. If it throws
    an exception it retuns the long value for current time */
	
    private Long getLong(String s) {
        Long t = System.currentTimeMillis();
        try {
            t = new Long(s);
        }catch(Exception e) {
            e.printStackTrace();
        }
        return t;
    }
	
    /** This method changes the Objects retrieved from AD to Row */
    public void addRow(Properties prop) {
	try {
	    // Row and the key for the Row at the DB
	    Row r = new Row(tableName);
	    String tableKey = null;
			
            // the GUID value acts as the key of the row
	    String GUID = (String)(((ArrayList)prop.get("objectGuid")).get(0));
	    // Reset for every row so the mobile cursor starts again at the first secondary attribute.
	    // Without this, the previous object's position would carry over.
	    attribLen = 0;
	    // Objects without a GUID, including the literal text "null", are skipped because the GUID
	    // is the row key. A missing objectGuid list throws before this check and the outer catch
	    // drops the row.
	    if( GUID == null || GUID.equals("") || GUID.equals("null")) {
                return;
            }else {
	
	        for(int i=0;i< columns.length;i++) {
                    ArrayList list = (ArrayList)prop.get(attribs[i]);
                    // Groups need DOMAIN_NAME (non-nullable). When AD returns no domainName, the
                    // domain this listener was started for is used.
                    if(list == null && columns[i].equals("DOMAIN_NAME")){
                        r.set(columns[i],domainName);
                        continue;
                       }
                    else if(columns[i].equals("MOBILE_NUMBER") || columns[i].equals("OTHER_MOBILE")){
                        String value = "";
                        if(mobAttribs != null){
                            // attribLen is a cursor into mobAttribs shared by MOBILE_NUMBER and
                            // OTHER_MOBILE. MOBILE_NUMBER takes attributes until the next one
                            // would overflow, and OTHER_MOBILE resumes at that same attribute. An
                            // attribute whose own joined values exceed the limit is left out of
                            // both columns.
                            for(int j=attribLen;j<mobAttribs.length;j++){
                                String mobStr = "";
                                ArrayList mobList = (ArrayList)prop.get(mobAttribs[j]);
                                if(mobList == null){
                                    attribLen++;
                                    continue;
                                }
                                for(int k=0;k<mobList.size();k++){
                                    String attrVal = mobList.get(k).toString().trim();
                                    // A comma goes before each non-empty value once anything is
                                    // already collected. For example, value "111" and values
                                    // ["222","333"] give ",222,333", so the column holds
                                    // "111,222,333". Blank values add neither text nor a comma.
                                    if((!value.equals("")|| !mobStr.equals("")) && !attrVal.equals("")){
                                        mobStr += ",";
                                    }
                                    mobStr += attrVal;
                                }
                                // The limit is read from userLen at the same index, even for
                                // non-user tables. For users, MOBILE_NUMBER and OTHER_MOBILE allow
                                // 500 characters and E_MAIL allows 255. An attribute that would
                                // pass the limit is dropped whole rather than cut.
                                if(value.length()+mobStr.length() > userLen[i]){
                                    break;
                                }
                                value += mobStr;
                                attribLen++;
                            }
                            // "-" marks an object with none of the configured attributes. The
                            // column is set only when the attribute array is non-null.
                            if(value.equals("")){
                                value ="-";
                            }
                            r.set(columns[i],value);
                        }    
                    }else if(columns[i].equals("E_MAIL")){
                        String value = "";
                        // mailAttribs holds the configured MAIL attributes in addUsers, and the
                        // group's own mail attribute for group runs. For other runs, E_MAIL is
                        // filled only if such a run happened on this instance earlier; otherwise
                        // the column stays unset.
                        if(mailAttribs != null){
                            for(int j=0;j<mailAttribs.length;j++){
                                String mailStr = "";
                                ArrayList mailList = (ArrayList)prop.get(mailAttribs[j]);
                                if(mailList == null){
                                    continue;
                                }
                                for(int k=0;k<mailList.size();k++){
                                    String attrVal = mailList.get(k).toString().trim();
                                    if((!value.equals("")|| !mailStr.equals("")) && !attrVal.equals("")){
                                        mailStr += ",";
                                    }
                                    mailStr += attrVal;
                                }
                                if(value.length()+mailStr.length() > userLen[i]){
                                    break;
                                }
                                value += mailStr;
                            }
                            if(value.equals("")){
                                value ="-";
                            }
                            r.set(columns[i],value);
                        }      
                    }else if (list == null || list.size() == 0) continue;

                    else if( columns[i].equals("CREATION_TIME") || columns[i].equals("MODIFIED_TIME") ||
                                                columns[i].equals("CREATED_ON") || columns[i].equals("CHANGED_ON")) {
                        // Uses the last value. An unparsable or null value is stored as the
                        // current time instead of failing the row.
                        Long time = getLong((String)list.get(list.size()-1));
                        r.set(columns[i],time);
                    }
                    else if( columns[i].equals("OU_NAME")) {
			String dn = (String)list.get(list.size()-1);
                        r.set(columns[i],StrUtil.getCanonicalName(dn,1));
                    }else if(columns[i].equals("OBJECT_CLASS")){
                        String objClass = (String)list.get(list.size()-1);
                        r.set(columns[i],objClass);
                    }else if(columns[i].equals("OS_VERSION")){
                        String osVersion = (String)list.get(0);
                        // operatingSystem must be present for any object that has a version.
                        // Otherwise osList is null, the exception drops the whole row, and the
                        // outer catch only prints it.
                        ArrayList osList = (ArrayList)prop.get("operatingSystem");
                        String osName = (String)osList.get(0);
                        if("Mac OS X".equals(osName)){
                            // Only "Mac OS X" versions are reduced to major.minor. For example,
                            // "10.15.7 (19H2)" becomes "10.15.7", then "10.15". With one dot or
                            // none, second is -1 and the token is kept. A non-empty name from
                            // GinaReportUtil then replaces it.
                            osVersion =((osVersion.split(" "))[0]);
                            int first = osVersion.indexOf(".");
                            int second = osVersion.indexOf(".",first+1);
                            if(second > first){
                                osVersion = osVersion.substring(0,second);
                            }
                            String osVerNam = GinaReportUtil.getOSName(GinaReportUtil.MAC_OS_TYPE,osVersion);
                            if(osVerNam != null && !"".equals(osVerNam)){
                                osVersion = osVerNam;
                            }
                        }
                        r.set(columns[i],osVersion);
                    }else if(columns[i].equals("LOCATION")){
                        String canonicalName = (String)list.get(0);
                        if (canonicalName != null && canonicalName.lastIndexOf("/")!= -1){
                            // Drops the last path segment. For example, "a.b/Computers/PC1" is
                            // stored as "a.b/Computers".
                            canonicalName = canonicalName.substring(0,canonicalName.lastIndexOf("/"));
                        }
                        r.set(columns[i],canonicalName);
                    }
                    else {
                        String value = (String)list.get(0);
                        r.set(columns[i],value);
                        // The GUID column goes through this generic branch, so tableKey stays null
                        // unless OBJECT_GUID is among the columns.
                        if( columns[i].equals("OBJECT_GUID")) tableKey = value;
                    }
		}
			
                // trying to add the record to the table
		TableUpdate.getInstance().add(key,tableKey,r);
	    }
	}catch(Exception e) {
	    e.printStackTrace();
	}

    }

    public void addRowForGina(Properties prop,String extra) {
        System.out.println("AddRowForGina in DomainListener");
    }


    /** This method is used to add the propereties of all users and store them into the table
    using the other methods declared in this scope */
	
    public void addUsers(String domainName,Long loginId) {
	try {		
			
	    tableName = CommonUtil.getDomainUserTableName(domainName);
            // The key is the table name plus current millis, so it differs per run unless two runs
            // start in the same millisecond.
            key = tableName+(new Long(System.currentTimeMillis())).toString();
            this.domainName = domainName;
			
            // sets the class variable with the static variable declared for ADUsers
            columns = userColumns;
            attribs = userAttribs;
            ArrayList mobileAttr = SecondaryAttributesHandler.getAttributes(domainName,"MOBILE");
            String []mobAttribs = new String[mobileAttr.size()];
            for(int i=0;i<mobileAttr.size();i++){
                mobAttribs[i] = (String)mobileAttr.get(i);
            }
            this.mobAttribs = mobAttribs;
            
            ArrayList mailAttr = SecondaryAttributesHandler.getAttributes(domainName,"MAIL");
            String []mailAttribs = new String[mailAttr.size()];
            for(int i=0;i<mailAttr.size();i++){
                mailAttribs[i] = (String)mailAttr.get(i);
            }
            this.mailAttribs = mailAttribs;

	    String searchString = "(&(objectCategory=person)(objectClass=user))";
			
	    // creates a slot at the table for updating it after the retrieval of the objects
	    TableUpdate.getInstance().registerForUpdation(tableName,key);

	    // creation of the action which will do the needful along with searchString and the domainName
	    Action action = new Action(domainName,searchString,loginId,this);
			
	    // starts the action asynchronously
	    action.start();
	}catch(Exception e) {
	    e.printStackTrace();
	}
    }
    
    /** This method is used to add the propereties of all computers and store them into the table
    using the other methods declared in this scope */
    public void addComputers(String domainName,Long loginId, boolean updateEnrollment) {

        try {		
			
	    tableName = CommonUtil.getDomainComputerTableName(domainName);
            key = tableName+(new Long(System.currentTimeMillis())).toString();
            this.domainName = domainName;
			
            // sets the class variable with the static variable declared for ADComputers
            columns = computerColumns;
            attribs = computerAttribs;
            String searchString = "(&(objectCategory=computer)(objectClass=computer))";
            System.out.println("Adding computers...............");
			
	    // creates a slot at the table for updating it after the retrieval of the objects
	    TableUpdate.getInstance().registerForUpdation(tableName,key);

	    // creation of the action which will do the needful along with searchString and the domainName
	    Action action = new Action(domainName,searchString,loginId,this);

	    // starts the action asynchronously
	    action.start();
	}catch(Exception e) {
	    e.printStackTrace();
  	}
        

    }

    /* 
    This method is used for creating the actual table with the properties specified and for
    filling the table with data from
    computer objects from Active Directory by calling the addComputers in this class
    */
    public void addDomainComputerTable(String domainName) {
        try{
            tableName = CommonUtil.getDomainComputerTableName(domainName);
            TableDefinition tableDef = new TableDefinition();
            tableDef.setTableName(tableName);
            for( int i=0; i<computerColumns.length; i++) {
               ColumnDefinition coldef = new ColumnDefinition();
               coldef.setColumnName(computerColumns[i]);
               coldef.setDescription(computerDesc[i]);
               coldef.setDataType(computerDataType[i]);
               if( computerLen[i]!=-1) coldef.setMaxLength(computerLen[i]);
               // The string == comparison holds only because both sides are literals. No computer
               // column is BIGINT, so no default is set here.
               if( computerDataType[i] == "BIGINT" ) coldef.setDefaultValue(0L);
               coldef.setNullable(computerNullable[i]);
               tableDef.addColumnDefinition(coldef);
            }
            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(tableName+"_PK");
            pkDef.addColumnName("OBJECT_GUID");
            pkDef.setTableName(tableName);	
            tableDef.setPrimaryKey(pkDef);
   	    // If creation throws, only "Exception" is printed and the computers are not loaded.
   	    CommonUtil.getPersistence().createTable("adssp",tableDef);
            addComputers(domainName,1L,true);
        }catch(Exception e){
            System.out.println("Exception");
        }
    }

    /** This method is used to add the propereties of all groups and store them into the table
    using the other methods declared in this scope */
    public void addGroups(String domainName,Long loginId) {
	try {
	    this.domainName = domainName;
            tableName = CommonUtil.getDomainGroupTableName(domainName);
	    key = tableName+(new Long(System.currentTimeMillis())).toString();
			
	    // sets the class variable with the static variable declared for ADGroups
	    columns = groupColumns;
	    attribs = groupAttribs;
	    mailAttribs = new String[]{"mail"};
			
	    String searchString = "(&(objectCategory=Group)(objectClass=group))";
			
	    // creates a slot at the table for updating it after the retrieval of the objects
	    TableUpdate.getInstance().registerForUpdation(tableName,key);
			
	    // creation of the action which will do the needful along with searchString and the domainName
	    Action action = new Action(domainName,searchString,loginId,this);
	
	    // starts the action asynchronously
	    action.start();
	}catch(Exception e) {
	    e.printStackTrace();
	}
    }

    /** This method is used to add the properties of the given type and store them into the table
    given as the arguement, using the given columns and attributes.
    (objType : "user" for users, "computer" for computers, "group" for groups; anything else is ignored) */

    public void addObjectsToTable(String domainName,String tableName,String columns[],String []attribs,String objType, Long loginId) {
        try {

            this.domainName = domainName;
            this.tableName = tableName;
            key = tableName+Long.toString(System.currentTimeMillis());
            this.columns = columns;
            this.attribs = attribs;

            String searchString = "";

            if(objType.equalsIgnoreCase("group")) {
                searchString = "(&(objectCategory=Group)(objectClass=group))";
                this.mailAttribs = new String[]{"mail"};
            }else if(objType.equalsIgnoreCase("user")) {
                searchString = "(&(objectCategory=person)(objectClass=user))";
            }else if(objType.equalsIgnoreCase("computer")) {
                searchString = "(&(objectCategory=computer)(objectClass=computer))";
            }

            // Unknown object types return before registering, so no slot is created and no thread
            // runs.
            if( searchString.equals("") ) return;

            TableUpdate.getInstance().registerForUpdation(tableName,key);

            Action action = new Action(domainName,searchString,loginId,this);

            action.start();

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** this class will act as the main actor for the adding objects. It internally calls the 
    AD handler for getting the objects. it uses nativeListener so that the objects
    will be added directly to the table when they are retrieved from the AD */
	
    private class Action extends Thread {
		
	private String searchString = null;
	private Long loginId = null;
	private String domainName = null;
	private NativeListener listener = null;
	private String runKey = key;
		
	public Action(String domain, String search, Long login, NativeListener listener) {
	    this.domainName = domain;
	    this.searchString = search;
	    this.loginId = login;
	    this.listener = listener;
	}
		
	public void run() {
            errorMessage = null;
            try {
	        // NEED_DN is set so entries come back with their distinguished name, which DN_STRING
	        // and OU_NAME read. The search starts at the domain's default naming context.
	        Properties domainDetails = DomainHandler.getConfiguredValues(domainName,loginId);
                domainDetails.put("NEED_DN","true");
	        ADHandler.getObjects(domainDetails,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),getAttributeList(searchString),searchString,listener);
            }catch(NativeException ne) {
                // The failure text stays readable through getErrorMessage until the next run
                // starts and clears it.
                errorMessage = ne.getExceptionMsg();
                ne.printStackTrace();
            }catch(Exception e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
	    }finally {
		// deregistering the key once the retrieval is over
		TableUpdate.getInstance().deRegister(runKey);
	    }
        }
    }
    /**
     * Builds the requested attributes once each, in column order. For user searches, "mobile",
     * "otherMobile" and "mail" are replaced by the domain's configured MOBILE and MAIL secondary
     * attributes, so the base names are requested only if they are configured.
     */
    private ArrayList getAttributeList(String searchString){
        ArrayList list = new ArrayList();
        for(int i =0;i < attribs.length;i++){
            if(!list.contains(attribs[i])){
                if(searchString.indexOf("(objectClass=user)") != -1 && (attribs[i].equals("mobile") || attribs[i].equals("otherMobile"))){
                   ArrayList mobileAttr = SecondaryAttributesHandler.getAttributes(domainName,"MOBILE");
                   for(int j=0;j<mobileAttr.size();j++){
                        if(!list.contains((String)mobileAttr.get(j))){
                            list.add((String)mobileAttr.get(j));
                       }
                   }
                   }else if(searchString.indexOf("(objectClass=user)") != -1 && attribs[i].equals("mail")){
                       ArrayList mailAttr = SecondaryAttributesHandler.getAttributes(domainName,"MAIL");
                       for(int j=0;j<mailAttr.size();j++){
                            if(!list.contains((String)mailAttr.get(j))){
                                list.add((String)mailAttr.get(j));
                            }
                       }
  
                }else{
                    list.add(attribs[i]);
                }  
            }
        }
        return list;     
        }
    
    public String getErrorMessage() {
        return this.errorMessage;
    }
}
