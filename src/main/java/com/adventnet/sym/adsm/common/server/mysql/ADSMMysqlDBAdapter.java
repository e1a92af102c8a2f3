/*
 * Backs up the MySQL product tables by running the bundled mysqldump once per table into a
 * directory named after the current minute, then zips that directory and deletes it. The class
 * also makes a restore fail when the backup zip has no version.conf entry, and skips the default
 * database preparation on MySQL 4.0. backupDB and abortBackup share two static flags:
 * backupDBRunning is set and cleared under the class lock and turns away a second run, while the
 * volatile backupDBInProgress lets abortBackup stop the table loop from another thread.
 */
package com.adventnet.sym.adsm.common.server.mysql;

import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSMMysqlDBAdapter extends MysqlDBAdapter
{
    
    /**
     * Cleared by abortBackup and read before each table is dumped. It is volatile so the backup
     * thread sees the change without taking the class lock.
     */
    private static volatile boolean backupDBInProgress = false;

    /**
     * True from the start of a backup run until it has fully finished, even after an abort.
     * Guarded by the class lock.
     */
    private static boolean backupDBRunning = false;
    
    Logger logger = Logger.getLogger(ADSMMysqlDBAdapter.class.getName());
    
    public ADSMMysqlDBAdapter()
    {
    }
    
    /**
     * The fileName argument is not used; the excluded tables come from DBUtil and the backup name
     * is built from the current time.
     */
    public int backupDB(String backupDir, String fileName) throws Exception
    {
        ArrayList<String> excludedTables = DBUtil.getExcludedTableList();
        return backupDB(backupDir, excludedTables);
    }

    /**
     * Returns 1 on success, 2 when mysqldump is missing, 3 when a backup is already running or the
     * target name exists, and 4 on abort or a null product version. Must not get a null
     * excludedTables, because contains is called on it for each table.
     */
    public int backupDB(String backupDir, ArrayList<String> excludedTables) throws Exception
    {
		Connection connection = null;
        logger.log(Level.INFO,"Backup Directory :: "+backupDir);	
		
		// Checking and setting the flag in one locked block stops two callers from both passing.
		// The finally block clears both flags under the same lock, including on the early returns.
		synchronized ( ADSMMysqlDBAdapter.class )
		{
		if ( backupDBRunning )
		{
			logger.log(Level.WARNING,"Already a backup DB process is running.");
			return 3;
		}		

		backupDBRunning = true;
		backupDBInProgress = true;
		}
		
		try{
		String mysqlPath = System.getProperty("db.home")+"/bin/mysqldump";
		
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("window")>=0)
		{
			mysqlPath = mysqlPath+".exe";						
		}
		
		File file = new File(mysqlPath);
		if(!file.exists())
		{	
			logger.log(Level.SEVERE, mysqlPath+" is not bundled with the database. Hence backup is not possible.");
			return 2;
		}	
		Date today = Calendar.getInstance().getTime();
		
        // The name has minute precision, so a second backup started in the same minute gets the
        // same path and is turned away with 3 by the check below.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd-HHmm");
        String datenewformat = formatter.format(today);

		String path = backupDir+"/"+datenewformat;
		file = new File(path);
        File zipFile = new File(path+".zip");
		if (zipFile.exists() || file.exists()|| file.isDirectory())
		{
			// possibly another backup is taking place at present.
			// Please check after a minute.
			logger.log(Level.INFO,"Already a file/directory with this name ["+path+".zip] is found. Take the backup after a minute.");
			return 3;
		}

		// if directory doesn't exists, create one.
		file.mkdirs();
		// information about the product & version are stored in version.conf file
		if ( backupRestoreHandler != null )
		{
			String version = backupRestoreHandler.getCurrentVersion();
			if ( version == null )
			{
				logger.log(Level.SEVERE,"Current version cannot be null. Provide proper version.");
				return 4;
			}
			Properties versionProp = new Properties();
			versionProp.put("handler",backupRestoreHandler.getClass().getName());
			versionProp.put("version",version);
			writePropertiesToFile(versionProp,path,"version.conf","version properties");			
		}
		if(BackupDB.SHOW_STATUS)
			ConsoleOut.print("BackingUp DB...");
		try
        {
            RelationalAPI relapi = RelationalAPI.getInstance();
            connection = relapi.getConnection();
			// only product tables are backed up
			List tableList = getAllProductTablesFromDB(connection);
            int noOfTables = tableList.size();
            String[] tableNames = (String[])(String[])tableList.toArray(new String[0]);
            String[] dumpcmd = null;
            String username, hostName, password, url;
            Integer port;
			String database;
            Properties properties = getDBProps();
            username = properties.getProperty("username");
            password = properties.getProperty("password", "");
            url = properties.getProperty("url");
            if(url.contains("?"))
            {
            	url = url.substring(0, url.indexOf("?"));
            }
            hostName = (String) properties.get("Server");
            port = (Integer) properties.get("Port");
			database = url.substring(url.lastIndexOf("/")+1, url.length());
            if(hostName.equals("localhost")){
            	try{
                	InetAddress address = InetAddress.getByName("127.0.0.1"); 
                	hostName = address.getHostName();
                } catch (UnknownHostException ex){
                	ex.printStackTrace();
                	throw ex;
                }
            }
            Properties props = new Properties();
            for (int i = 0; i < noOfTables; i++)
            {
				// An abort is only seen here, between tables, so the dump that is running finishes
				// first. The partial directory is deleted and 4 is returned.
				if ( !backupDBInProgress )
				{
					logger.log(Level.INFO,"BackupDB is aborted"+path);
					CommonUtil.deleteFiles(path);
					return 4;
				}
                // Every table, excluded ones too, is recorded in dump order as table0, table1 and
                // so on.
                props.put("table" + i, tableNames[i]);
				if ( excludedTables.contains(tableNames[i]) )
				{
					// Excluded tables are dumped with --no-data, so only their structure is saved.
					// -Q quotes identifiers and -r writes the dump to the given file.
					dumpcmd = new String[] { mysqlPath, "--no-defaults", "--no-data", "--user=" + username, "--password=" + password, "--host=" + hostName, "--port="+port, database ,tableNames[i], "-Q", "-r", path + File.separator + tableNames[i] + ".sql" };
					
				} 
				else 
				{				
					dumpcmd = new String[] { mysqlPath, "--no-defaults", "--user=" + username, "--password=" + password, "--host=" + hostName, "--port="+port, database ,tableNames[i], "-Q", "-r", path + File.separator + tableNames[i] + ".sql" };
											
				}
				// execute the dumpcmd
				CommonUtil.executeCommand(dumpcmd);												
				// display the progress in console
				if(BackupDB.SHOW_STATUS)
					ConsoleOut.print(".");
            }//for
			// get all versions from specs.xml
			File specsFile = new File(System.getProperty("server.home") + "/Patch/specs.xml");
			if ( specsFile.exists() )
			{
				// Only added when the specs file exists, so a backup may have no AllVersions key.
				props.setProperty("AllVersions", getAllVersions(specsFile));
			}
            //write build number to the backuprestore.conf file
            Properties pdtDetails = LicenseUtil.getProductDetails();
            props.setProperty("buildNumber",pdtDetails.getProperty("product.build_number"));
            //store the props in backuprestore.conf file
            
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(new File(path+"/backuprestore.conf"));
                props.store(fos, "Backup Tables");
            }
            finally
            {
                if(fos != null)
                {
                    fos.close();
                }
            }
        }//try
        catch (Exception e)
        {
			CommonUtil.deleteFiles(path);
            logger.log(Level.INFO,"Unable to retrieve tables from DB");
            e.printStackTrace();
            throw e;
        }
        
        // The zip is made next to the directory with the same base name, and the unzipped
        // directory is then deleted.
        CommonUtil.zip(path);
		CommonUtil.deleteFiles(path);
		logger.log(Level.INFO,"Backup File "+path+".zip");
		if( BackupDB.SHOW_STATUS)
		{
			ConsoleOut.println("\nBackup File:"+path+".zip");			
		}
		return 1;
		}
		finally
		{
			synchronized ( ADSMMysqlDBAdapter.class )
			{
				backupDBInProgress = false;
				backupDBRunning = false;
			}
			if ( connection != null )
			{
				try
				{
					connection.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
    }

    public boolean abortBackup() throws Exception
	{
		// Returns false when no backup loop can see the flag. Otherwise it only clears the flag.
		// If the last table is already being dumped, the backup still completes and returns 1.
		if ( !backupDBInProgress )
		{
			return false;
		}
		backupDBInProgress = false;
		return true;		
	}
	protected String getAllVersions(File specsFile) throws Exception
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(specsFile);
			// Reads at most 4096 bytes in one read, so both markers must fall within the first
			// bytes returned. If either marker is missing, indexOf gives -1 and substring may
			// throw.
			byte[] b = new byte[4096];
			fis.read(b);
			String strFromSpecsFile = new String(b);
			// " AllVersions=" is 13 characters, so +14 skips the marker and one more character.
			// The -1 drops the character just before " Versions=".
			String versionString = strFromSpecsFile.substring(strFromSpecsFile.indexOf(" AllVersions=")+14, strFromSpecsFile.indexOf(" Versions=")-1);
			return versionString;
		}
		finally
		{
			if ( fis != null )
			{
				try
				{
					fis.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}	
		}
	}
	
	/**
	 * Check the version of mysql. For 4.0.x versions the default preparation is skipped; for others, the default install parameters will be used
	 */
	
	@Override
	public void prepareDatabase(Connection conn) throws Exception
	{
		logger.log(Level.INFO, "Inside ADSMMysqlDBAdapter#prepareDatabase");
		DatabaseMetaData dbm = conn.getMetaData();
		int majorVersion = dbm.getDatabaseMajorVersion();
		int minorVersion = dbm.getDatabaseMinorVersion();

		// Only exactly 4.0 is skipped. For example, 4.1 or 5.0 still run the parent preparation.
		if( ( majorVersion==4 ) && (minorVersion==0 ) )
		{
			logger.log(Level.INFO,"MySQL 4.0 detected");
		}
		else
		{
			super.prepareDatabase(conn);
		}
	}
	/**
	 * we need to check whether the version.conf is present in backup file or not. Or else while restoring it will fail. Returns 6 if version is missing
	 */
	@Override
	public int restoreDB(String src) throws Exception
	{
		boolean isVersionFilePresent = false;
		try
		{

			// The entry is checked before the parent restore, so a zip without version.conf never
			// reaches it.
			isVersionFilePresent = isFileExistsInZip(src,"version.conf");
			if(isVersionFilePresent)
			{
				return super.restoreDB(src);
			}
			else
			{
				ConsoleOut.println("version.conf missing. Please check version of backup file");
				return 6;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// When the version file was found, the exception came from the parent restore and is
			// rethrown. A failure while reading the zip is reported as 6 instead.
			if ( isVersionFilePresent )
			{
				throw e;
			}
			return 6;
		}
		
	}
  
}
