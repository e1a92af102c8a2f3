/*
 * Extends the Postgres adapter with four pieces: table selection for backup, a per-table pg_dump
 * backup, a startup failure handler and a restore guard. backupDB calls getTableNamesForBackUp to
 * list the tables. It then runs executeCommand once per table, writing one .sql file each into a
 * fresh directory. After that it writes backuprestore.conf, and version.conf when a handler is
 * set, then zips the directory and removes it. The backupDBInProgress flag is read inside the
 * loop, so clearing it mid-run aborts the backup and deletes partial output. restoreDB passes a
 * zip to the parent restore only when it contains version.conf.
 */
package com.adventnet.sym.adsm.common.server.postgres;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.util.OSCheckUtil;
import com.adventnet.sym.adsm.common.server.i18n.SystemResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.SystemResourceBundleHandler;
import com.adventnet.sym.adsm.common.server.mysql.ADSMMysqlDBAdapter;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ADSMPostgresDBAdapter extends PostgresDBAdapter {
	
	Logger logger = Logger.getLogger(ADSMMysqlDBAdapter.class.getName());
	
	/**
	 * Builds a duplicate-free list of physical table names. Plain tables are added by name, and
	 * each template table adds every instance its template handler reports. Order follows the
	 * metadata definitions, so backup files and the table0, table1 entries follow it too.
	 */
	protected List<String> getTableNamesForBackUp() {
			final List<String> tableList = new ArrayList<String>();
			final List excludedTableList = DBUtil.getExcludedTableList();
	        final Iterator itr;
	        logger.log(Level.INFO, "ADSMPostgresDBAdapter :: getTableNamefor backup");
	        try {
	            itr = (Iterator)MetaDataUtil.getTableDefinitions().iterator();
	            while (itr.hasNext()) {
	                TableDefinition tDef = (TableDefinition)itr.next();
	                if (!tDef.isTemplate()) {
	                String tableName = tDef.getTableName();
	                 // A repeated name is skipped and only logged.
	                 if(!tableList.contains(tableName)){
	                	tableList.add(tDef.getTableName());
	                	}     
	                else{
	                	logger.log(Level.INFO, " Excluded Table List "+ tableName);
	                	}
	                	}
	                else {
	                    final TemplateMetaHandler templateHandler = MetaDataUtil.getTemplateHandler();
	                    final List<String> templateInstances = templateHandler.getTemplateInstancesForBackUp(tDef.getTableName());
	                    // A null instance list means the template adds no tables.
	                    if (templateInstances != null) {
	                        for (int k = 0; k < templateInstances.size(); ++k) {
	                        	 if(!tableList.contains(templateInstances.get(k))){
	                     		    tableList.add(templateInstances.get(k));}
	                        	 }
	                    }
	                }
	            }
	        }
	            catch (final MetaDataException e) {
	        	e.printStackTrace();
	        	throw new IllegalStateException("Unable to read table definitions for backup", e);
	        }

	        logger.log(Level.INFO, "Total table list going to backup "+tableList.size());

	        return tableList;
	}
	
	@Override
	public void setUpDB(String connectionURL, String userName, String password) throws IOException {
        // The pg_ctl path is used only in the error message. db.home wins; otherwise it is
        // server.home plus pgsql.
        String dbHome = System.getProperty("db.home",
                System.getProperty("server.home") + File.separator + "pgsql");
        String pgctlPath = dbHome + File.separator + "bin" + File.separator + "pg_ctl.exe";
		try {
            super.setUpDB(connectionURL, userName, password);
        }
        catch (Exception ex) {         
			ex.printStackTrace();
			// Opens a help page through the Windows URL handler. Any failure is printed and
			// ignored, so the dialog below still appears.
			try{
				String clientURL = "http://www.product-help.example/products/self-service-password/startup-failed.html";
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", clientURL).start();
			} catch (Exception e){
				e.printStackTrace();
			}

            // SERVER_HOME gets a default before the resource bundle handler is created.
            if (System.getProperty("SERVER_HOME")==null) {
    	    	System.setProperty("SERVER_HOME", "../");
    	    }
			SystemResourceBundle rb = new SystemResourceBundleHandler().getLocalizedBuildBundle();
        	String errorMessage = MessageFormat.format(rb
        			.getString("adssp.startup.stat_msg.check_antivirus_quarantined_this_file"),
        			pgctlPath);

			JOptionPane.showMessageDialog(null, errorMessage ,"Information", JOptionPane.INFORMATION_MESSAGE);
        	// Only the message is kept and the original exception is not chained as the cause, so
        	// callers see an IOException carrying the parent's text.
        	throw new IOException(ex.getMessage());
        }
    }
	
	/**
	 * Return codes are 1 for success, 2 for missing pg_dump, a name clash or any failure, 3 when a
	 * backup is already running, and 4 for a missing version or an abort. The working directory
	 * backupDir/name is zipped to name.zip and then removed. The in-progress flag is reset in
	 * finally whatever the outcome.
	 */
	public int backupDB(String backupDir, String backupFile) throws Exception {
		if (backupDBInProgress) {
            logger.log(Level.WARNING, "Already a backup DB process is running.");
            return 3;
        }
		this.backupDBInProgress = true;
        try {
			// pg_dump is taken from db.home/bin, with .exe appended on Windows. If it is absent,
			// code 2 is returned before anything is created.
			String pgDumpPath = System.getProperty("db.home")+"/bin/pg_dump";
			boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
			if (isWindows) {
				pgDumpPath += ".exe";
			}
			File file = new File(pgDumpPath);
			if (!file.exists()) {
				logger.log(Level.SEVERE, "{0} is not bundled with the database. Remote machine backup invoked.", pgDumpPath);
				return 2;
			}
            backupFile = getBackUpFileName(backupFile);
            String path = backupDir+"/"+backupFile;            
            file = new File(path);
			File zipFile = new File(path+".zip");
			// Refuses to reuse either an existing working directory or an earlier zip of the same
			// name.
			if(zipFile.exists() || file.exists() || file.isDirectory()){
				logger.log(Level.INFO, "Already a file/directory with this name [{0}.zip] is found. Take the backup after a minute.", path);
				return 2;
			}
			file.mkdirs();
			// version.conf records the handler class and version, and restoreDB later requires it
			// inside the zip.
			if (this.backupRestoreHandler != null) {
				String version = this.backupRestoreHandler.getCurrentVersion();
				if (version == null) {
					logger.log(Level.SEVERE, "Current version cannot be null. Provide proper version.");
					return 4;
				}
				Properties versionProp = new Properties();
				versionProp.put("handler", this.backupRestoreHandler.getClass().getName());
				versionProp.put("version", version);
				writePropertiesToFile(versionProp, path, "version.conf", "version properties");
			}
			if (BackupDB.SHOW_STATUS) {
                logger.log(Level.INFO, "Backup DB started...");
            }
			try {
				List tableList = this.getTableNamesForBackUp();
				String[] tables = (String[])tableList.toArray(new String[0]);
				Properties properties = this.getDBProps();
				String username= properties.getProperty("username");
				String password = properties.getProperty("password","");
				String sock = System.getProperty("db.home")+"/tmp/";
				String url = properties.getProperty("url");
				if (url.contains("?")) {
					url = url.substring(0, url.indexOf("?"));
				}
				String hostName = (String)properties.get("Server");
				// Port must be stored as an Integer in the DB properties, or the cast throws and
				// the method ends with code 2.
				Integer port = (Integer)properties.get("Port");
				String database = url.substring(url.lastIndexOf("/")+1,url.length());
				Properties props = new Properties();
				int index = 0;
				Properties envProp = new Properties();
				// The password goes to the child through PGPASSWORD, and -w keeps pg_dump from
				// prompting.
				envProp.setProperty("PGPASSWORD", password);
				for(String tableName:tables){
					// Checked before every table, so another caller clearing the flag stops the
					// run, removes the partial directory and yields 4.
					if (!backupDBInProgress) {
						logger.log(Level.INFO,"backupDB is aborted"+path);
						deleteFiles(path);
						return 4;
					}
					List<String> dumpcmd = new ArrayList<String>();
					// props maps table0, table1 and so on to table names in dump order, for
					// backuprestore.conf.
					props.put("table"+index,tableName);
					dumpcmd.add(pgDumpPath);
					dumpcmd.add("-U"+username);
					if (!hostName.equals("localhost")) {
						dumpcmd.add("-h");
						dumpcmd.add(hostName);
					} else {
						String hostAddress= InetAddress.getByName(hostName).getHostAddress();
						logger.log(Level.INFO, "hostAddress of localhost is {0}", hostAddress);
						dumpcmd.add("-h");
						dumpcmd.add(hostAddress);
					}
					dumpcmd.add("--port=" + port);
					dumpcmd.add("-w");					//NO I18N
					dumpcmd.add("-t");
					String dbSpecificTableName = sqlGen.getDBSpecificTableName(tableName);
					// On Windows the name is wrapped in escaped double quotes when auto-quoting is
					// on or the DB-specific name differs from the logical one; everywhere else it
					// is passed bare.
					dumpcmd.add(isWindows && (!isWindows || isAutoQuoteEnabled || !dbSpecificTableName.equals(tableName))?"\\\""+dbSpecificTableName+"\\\"":dbSpecificTableName);
					// Excluded tables are dumped with structure only and no rows.
					if (DBUtil.getExcludedTableList().contains(tableName)) {
						dumpcmd.add("--schema-only"); 	//No I18N
					}
					dumpcmd.add("-f");
					dumpcmd.add(file.getCanonicalPath()+File.separator+tableName+".sql");//No I18N
					dumpcmd.add(database);					
					ConsoleOut.println("Backing up: "+tableName);
					Process process = executeCommand(dumpcmd, envProp);
					String errorStreamString = null;
					BufferedReader errStreamBuff = new BufferedReader(
								new InputStreamReader(process.getErrorStream()));
					try {
						// stderr is read to the end before waitFor. Any line that lacks "
						// ignored." aborts the whole backup.
						while ((errorStreamString = errStreamBuff.readLine()) != null) {
							logger.log(Level.WARNING,errorStreamString);
							errorStreamString = errorStreamString.toLowerCase(Locale.ENGLISH);
							if (errorStreamString != null && !errorStreamString.contains(" ignored.")) {
								throw new Exception("Error occured while backup "
									+ tableName + " table ::" + " ErrorStream message ::: "
									+ errorStreamString);
							}
						}
						process.waitFor();
					} finally {
						errStreamBuff.close();
						process.getInputStream().close();
						process.getOutputStream().close();
						process.destroy();
					}
					if (BackupDB.SHOW_STATUS) {
						logger.log(Level.INFO,"Backup table name :: " + tableName);
					}
					index++;
				}
				// Reached only after every table dumped without a fatal stderr line; a failure
				// skips the zip because the catch deletes the directory and rethrows.
				addSpecXMLEntryToProps(props);
				writePropertiesToFile(props, path, "backuprestore.conf", "Backup Tables");
				
			} catch (Exception ex) {				
				deleteFiles(path);
				logger.log(Level.INFO,"Unable to retrieve tables from DB"); 
				throw ex;
			}			
			zip(path);
			deleteFiles(path);
			logger.log(Level.INFO, "Backup File {0}.zip", path);
            if (BackupDB.SHOW_STATUS) {
				logger.log(Level.INFO, "\nBackup File " + path + ".zip");
            }
			ConsoleOut.println("Postgres DB backup successfully");
			return 1;

		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		} finally {
			this.backupDBInProgress = false;
		}
	}

	

	/**
	 * Starts the command without a shell, so each list element is one argument. envVariables, when
	 * given, are added to the inherited environment. The caller owns the returned process and its
	 * streams.
	 */
	Process executeCommand(List<String> commandList, Properties envVariables) throws IOException {
		logger.log(Level.INFO,"Command to be executed {0} ",commandList);
		final ProcessBuilder processBuilder = new ProcessBuilder(commandList);
		final Map<String, String> environment = processBuilder.environment();
		if(envVariables != null) {
			Enumeration<Object> keys = envVariables.keys();
			while(keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				environment.put(key,envVariables.getProperty(key));
			}
		}
		return  processBuilder.start();

	}

	/**
	 * Returns 6 when version.conf is absent or when the zip check itself throws. Once the file is
	 * found, failures from the parent restore are rethrown.
	 */
	@Override
	public int restoreDB(String src) throws Exception {
		boolean isVersionFilePresent = false;
		try {
			isVersionFilePresent = isFileExistsInZip(src, "version.conf");
			if (isVersionFilePresent) {
                return super.restoreDB(src);
            } else {
                ConsoleOut.println("version.conf missing. Please check version of backup file");
                return 6;
            }
		} catch (Exception e) {
			e.printStackTrace();
			if (isVersionFilePresent) {
				throw e;
			}
			return 6;
		}
	}
}
