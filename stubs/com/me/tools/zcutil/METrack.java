/*
 * Stand-in for the maker's usage tracking and log upload. It contacts nothing: it only logs what
 * it would have sent.
 */
package com.me.tools.zcutil;

import java.util.logging.Logger;

public class METrack implements Runnable {

    private static final Logger logger = Logger.getLogger(METrack.class.getName());

    private final String confDir;
    private final String home;
    private final String productCode;

    public METrack(String confDir, String home, String productCode, Object unused) {
        this.confDir = confDir;
        this.home = home;
        this.productCode = productCode;
    }

    public void run() {
        logger.info("Usage data not sent (tracking is off): product=" + productCode + ", home=" + home
                + ", conf=" + confDir + ", os=" + System.getProperty("os.name") + ", java="
                + System.getProperty("java.version"));
    }

    /** The upload of failure logs is not scheduled; the proxy settings are not used. */
    public static void ZCScheduler(Object proxySettings) {
        logger.info("Failure log upload not scheduled (tracking is off)");
    }

    public static void shutdown() {
        logger.info("Usage tracking stopped");
    }
}
