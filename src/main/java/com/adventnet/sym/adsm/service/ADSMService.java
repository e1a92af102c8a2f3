package com.adventnet.sym.adsm.service;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.metracker.METrackHandler;
import com.adventnet.sym.adsm.common.server.util.AgentSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.ServerUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.iamapps.handler.sso.SSOSAMLHandler;
import com.manageengine.ads.fw.roboupdate.RoboUpdateUtil;
import com.manageengine.ads.fw.util.BonitasUpload;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSMService implements Service {
		
	 private Logger logger=null;
	 
	 public ADSMService()
	 {
		logger = Logger.getLogger(ADSMService.class.getName());
		
	 }
	 /**
	  * Create Method for the Service
	  */

    public void create(DataObject dobj) {
    	logger.log(Level.INFO,"Creating ADSM Service... ");
    	
    }
    /**
     * Destroys the service 
     */
    
    public void destroy() {
         logger.log(Level.INFO,"Destroying ADSM Service...");
         
    }
    
    /**
     * Actual place from where the start of the server Procedure will starts
     */

    
    public void start() throws Exception {
       	
    	AuthUtil.ENCODING_FORMAT = System.getProperty("file.encoding");
    	logger.log(Level.INFO,"Starting ADSSP Service...");
    	logger.log(Level.INFO,"System File Encoding ...."+System.getProperty("file.encoding"));
    	DomainHandler.startDomainDiscovery(true);
    	
    	Properties lang = ADSMPersUtil.getLanguageSettings();
    	// Defaults are written only when no language settings are stored.
    	if(lang.isEmpty()) {
    		logger.log(Level.INFO,"Starts Getting Default language settings...");
    		ADSMPersUtil.changeLanguageSettings(null);
    	}	
    	
    	
		// Two levels above the absolute server.home, so "/a/b/c" gives "/a" and a confDir of
		// "/a/conf" for METrack.
		String serverHome = new File(System.getProperty("server.home")).getAbsoluteFile().getParentFile().getParent(); 
		String confDir = serverHome +File.separator+ "conf"; 
		 logger.log(Level.INFO,"Starting METrack service from :: "+serverHome);
		
		
		METrack me = new METrack(confDir, serverHome, "mickeylite", null);
		// METrack runs on its own thread so start does not wait for it.
		Thread metrack=new Thread(me);
		metrack.start();
		
		String productName = CommonUtil.getProductName();
		
		if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
			//upload failure logs if not yet uploaded for the failed build
			JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
			// Uploading is scheduled only when the failure record carries a build number whose
			// logs are not yet uploaded, so a build's logs are not uploaded twice.
			if(failedDetails.has("BUILD_NO")) {
				if (!BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"))) {
					METrack.ZCScheduler(METrackHandler.getProxySettings());
				}
			}
		}
		
		ServerUtil.setSystemProxySettings();
		AgentSchedulerUtil.populateASCustomValues();
		com.adventnet.sym.adsm.common.server.util.CommonUtil.generateQrForSettingsConfiguration();
		// This key lives under server.home itself, not under the serverHome two levels up used for
		// METrack.
		File samlPrivateKey = new File(System.getProperty("server.home")
				+ File.separator + "conf" + File.separator + "samlprivate.key");
		// Certificates are generated only while the key file is missing, so an existing key is
		// reused across restarts; a failed generation is only logged and start continues.
		if (!(samlPrivateKey.exists())) {
			if (SSOSAMLHandler.generateSAMLCertificates().equals("success")) {
				logger.log(Level.INFO, "SAML Certificates generated successfully for SSO");
			} else {
				logger.log(Level.INFO, "SAML Certificates generation failed");
			}
		} else {
			logger.log(Level.INFO, "SAML Certificates are already generated for SSO");
		}
    }
       
    /**
     * Stops the service and shuts down METrack
     */
    
    public void stop() throws Exception {
		METrack.shutdown();
    	logger.log(Level.INFO,"Stopping ADSM Service...");
    }
}
