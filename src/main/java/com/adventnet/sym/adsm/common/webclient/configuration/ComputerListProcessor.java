/*
 * Installs agent packages on a list of computers in the background. The thread reads the domain's
 * admin credentials once, registers its session with the shared server thread pool, then fills in
 * each computer's host name and IP and queues one install task per computer under that session.
 * Each task installs the package and reports to the listener before and after. The Properties
 * objects in the list are changed in place, so the caller's list sees the filled-in values.
 */
package com.adventnet.sym.adsm.common.webclient.configuration;

import com.adventnet.sym.adsm.common.server.reports.ServerThreadPool;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DNSIPCache;
import com.adventnet.sym.adsm.common.server.util.GinaUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerListProcessor extends Thread{
    
    public ComputerListProcessor(String session,ArrayList list,String domain,GinaListener ginaLis,String installWith){
        this.computerList = list;
        this.listener = ginaLis;
        this.sessionId = session;
        this.domainName = domain;
        this.installWith = installWith;
    }
    
    @Override
    public void run(){
        try{
            String dnsHost = null ;
            // The domain user details are read once for the whole list; item 0 is passed as the
            // user name and item 1 as the password to every install task.
            ArrayList arrList = CommonUtil.getDomainUserDetails(domainName);
            ServerThreadPool serverPool = ServerThreadPool.getInstance();
            // The session id is registered before any task is queued, because every task is
            // submitted under the same id.
            serverPool.addSessionId(sessionId);
            logger.log(Level.INFO, "ThreadPool Action starts");
            for (int i=0; i<computerList.size() ; i++ ){
                Properties machineProp = (Properties)computerList.get(i);
                // Each computer has its own try block, so a failure on one computer is printed and
                // the loop moves on to the next.
                try{
                    dnsHost = machineProp.getProperty("dNSHostName");
                    if(dnsHost == null) {
                        // A missing DNS host name becomes "--", so installing by DNS name on such
                        // a computer targets "--".
                        machineProp.put("dNSHostName","--");
                    }
                    // Installing by "dNSHostName" (matched ignoring case) uses the DNS host name;
                    // any other value, including null, uses sAMAccountName.
                    String clientMachine = installWith!=null&&installWith.equalsIgnoreCase("dNSHostName") ? machineProp.getProperty("dNSHostName"): machineProp.getProperty("sAMAccountName");
                    if(machineProp.getProperty("computerIP") == null) {
                        // The IP is looked up through the DNS cache only when the computer has
                        // none yet, so a given IP is kept.
                        machineProp.setProperty("computerIP", DNSIPCache.getInstance().getIP(clientMachine));
                    }
                    AgentRunnable agentRunnable = new AgentRunnable(machineProp,listener,(String)arrList.get(0),(String)arrList.get(1),installWith);
                    serverPool.runTask(sessionId,agentRunnable);
                    
                }catch(Exception e){
                    e.printStackTrace();
                } 
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the install of one computer on a pool thread.
     */
    class AgentRunnable implements Runnable{
        private GinaListener listener = null;
        String userName = null;
        String passWord = null;
        String installWith = null;
        Properties machineProp = new Properties();
        
        AgentRunnable (Properties machineProperty,GinaListener lis,String adminUser,String password,String installWith){
            this.machineProp=machineProperty;
            this.listener = lis;
            this.userName = adminUser;
            this.passWord = password;
            this.installWith = installWith;
        }

        public void run() {
        	try{
        		// The call count goes up before the install, so it counts attempts; if the install
        		// throws, updateDB is skipped for that computer.
        		listener.setAgentInstallCallCount();
        		GinaUtil.installPackage(machineProp,userName,passWord,installWith);
        		listener.updateDB(machineProp);
        	}catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    private static Logger logger = Logger.getLogger(ComputerListProcessor.class.getName()); 
    private ArrayList computerList = null;
    private GinaListener listener = null;
    private String sessionId = null;
    private String installWith = null;
    String domainName = new String();
    
    
}
