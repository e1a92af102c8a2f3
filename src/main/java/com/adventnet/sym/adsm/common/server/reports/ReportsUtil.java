package com.adventnet.sym.adsm.common.server.reports;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Details of the client of a self-service request for the audit: its host and how it came in. */
public class ReportsUtil {

    /** "ip" and "host" (the name the address resolves to, else the address itself). */
    public static Map getHostDetails(String ipAddress) {
        HashMap result = new HashMap();
        result.put("ip", ipAddress);
        String host = ipAddress;
        try {
            host = InetAddress.getByName(ipAddress).getHostName();
        } catch (Exception e) {
            // the address stands for the host
        }
        result.put("host", host);
        return result;
    }

    /** The bundle key of the access mode: the mobile pages (/m/), the mobile app's API (/api/) or the web. */
    public static String getSSPAccessMode(HttpServletRequest request) {
        String path = request.getServletPath() == null ? "" : request.getServletPath();
        if (path.startsWith("/m/")) {
            return "adssp.reports.audit.access_mode.mobile";
        }
        if (path.startsWith("/api/")) {
            return "adssp.reports.audit.access_mode.mobile_app";
        }
        return "adssp.reports.audit.access_mode.web";
    }
}
