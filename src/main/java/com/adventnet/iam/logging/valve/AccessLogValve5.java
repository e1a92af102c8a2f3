/*
 * Tomcat valve that records one access-log entry per request and hands it to a LogWriter for
 * output. start picks the writer (database, socket or file) from the values given to the setters.
 * invoke times the request around the rest of the valve chain, then builds a 24-slot entry whose
 * order matches the space-separated header, and stop closes the writer. Two admin URIs are
 * answered directly inside invoke for private-network callers only: one changes a log level and
 * one prints a thread dump. These requests are neither passed on nor logged. Parameter values are
 * masked or cut to 50 characters before they are logged.
 */
package com.adventnet.iam.logging.valve;

import com.adventnet.iam.IPUtil;
import com.adventnet.iam.logging.DBWriter;
import com.adventnet.iam.logging.FileWriter;
import com.adventnet.iam.logging.LogUtil;
import com.adventnet.iam.logging.LogWriter;
import com.adventnet.iam.logging.SocketWriter;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityRequestWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.HttpResponse;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Request;
import org.apache.catalina.Response;
import org.apache.catalina.ValveContext;
import org.apache.catalina.valves.ValveBase;

public class AccessLogValve5 extends ValveBase implements Lifecycle {

    /**
     * When false, invoke just passes each request on: no admin URIs are handled and nothing is
     * logged.
     */
    boolean enabled = true;

    public void invoke(Request req, Response res, ValveContext vc) throws IOException, ServletException {
        if (!enabled) {
            vc.invokeNext(req, res);
            return;
        }
        HttpServletRequest request = (HttpServletRequest) req.getRequest();
        HttpServletResponse response = (HttpServletResponse) res.getResponse();
        // The URI is matched with endsWith, so any path ending in the configured suffix counts.
        // The response is written here and the chain is not continued.
        if (request.getRequestURI().endsWith(changeLogLevelURI)) {
            if (!isAllowedIP(request)) {
                response.getWriter().println("FAILED:IP Not Allowed");
                return;
            }
            String loggerName = request.getParameter("lname");
            String level = request.getParameter("level");
            LogUtil.changeLogLevel(loggerName, level);
            response.getWriter().println("SUCCESS");
            return;
        }
        if (request.getRequestURI().endsWith(threadDumpURI)) {
            if (!isAllowedIP(request)) {
                response.getWriter().println("FAILED:IP Not Allowed");
                return;
            }
            response.getWriter().println(LogUtil.threadDump());
            return;
        }
        // Timing starts only after the admin checks. LogUtil's per-request values are reset here,
        // before invokeNext, and the ZUID and ticket digest are read back from LogUtil after it
        // returns.
        long t1 = System.currentTimeMillis();
        LogUtil.clearLogVariables();
        String reqId = LogUtil.resetRequestID();
        LogUtil.setStartTime(t1);

        // lbIP stays empty unless the header named by the system property (default
        // LB_SSL_REMOTE_IP) is present. In that case the header's value is logged as REMOTE_IP and
        // the socket address moves to LB_IP, slot 23.
        String lbIP = "";
        String remoteAddr = request.getRemoteAddr();
        String lbHeaderName = System.getProperty("com.zoho.lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP");
        if (request.getHeader(lbHeaderName) != null) {
            lbIP = remoteAddr;
            remoteAddr = request.getHeader(lbHeaderName);
        }
        // Everything below runs after the downstream valves return, so status, bytes out and time
        // taken describe the completed call. If invokeNext throws, no entry is written.
        vc.invokeNext(req, res);
        long t2 = System.currentTimeMillis();
        long timeTaken = t2 - t1;
        // Slots are added in ascending index order because add(index, value) needs index to be at
        // most the current size. The capacity of 23 simply grows when slot 23, the 24th value, is
        // added. Each slot lines up with one name in header; for example, slot 16 holds
        // x-forwarded-for under INTERNAL_IP.
        ArrayList accesslogentry = new ArrayList(23);
        accesslogentry.add(0, reqId);
        accesslogentry.add(1, serviceName);

        accesslogentry.add(2, LogUtil.getLocalHostIP());
        accesslogentry.add(3, account);
        accesslogentry.add(4, remoteAddr);
        accesslogentry.add(5, LogUtil.getCurrentZUID());
        accesslogentry.add(6, LogUtil.getCurrentTicketDigest());
        // getSession(false) never creates a session, so a request without one logs a null
        // SESSION_ID.
        if (request.getSession(false) != null) {
            accesslogentry.add(7, request.getSession(false).getId());
        } else {
            accesslogentry.add(7, null);
        }
        accesslogentry.add(8, Thread.currentThread().getId());
        accesslogentry.add(9, request.getProtocol());
        accesslogentry.add(10, request.getServerName());
        accesslogentry.add(11, request.getServerPort());
        accesslogentry.add(12, request.getMethod());
        accesslogentry.add(13, request.getRequestURI());
        accesslogentry.add(14, computeParams(request));
        accesslogentry.add(15, request.getHeader("Referer"));
        accesslogentry.add(16, request.getHeader("x-forwarded-for"));
        accesslogentry.add(17, request.getHeader("User-Agent"));
        accesslogentry.add(18, request.getContentLength());
        accesslogentry.add(19, res.getContentCount());
        accesslogentry.add(20, ((HttpResponse) res).getStatus());
        accesslogentry.add(21, timeTaken);
        accesslogentry.add(22, t1);
        accesslogentry.add(23, lbIP);
        // toArray with a one-element array still returns all 24 values, in a newly allocated
        // Object[] because the given array is too small.
        writer.enQue(accesslogentry.toArray(new Object[1]));
    }

    /**
     * The socket address must be private according to IPUtil. The load-balancer header value, when
     * present, must be private as well; a request without the header is judged by its socket
     * address alone.
     */
    private boolean isAllowedIP(HttpServletRequest request) {
        if (!IPUtil.isPrivateIP(request.getRemoteAddr())) {
            return false;
        }
        String lbRemoteIP = request.getHeader(System.getProperty("com.zoho.lb.ssl.remote.ip.header", "LB_SSL_REMOTE_IP"));
        return lbRemoteIP == null || IPUtil.isPrivateIP(lbRemoteIP);
    }

    public void addLifecycleListener(LifecycleListener arg0) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public LifecycleListener[] findLifecycleListeners() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void removeLifecycleListener(LifecycleListener arg0) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Null until start runs; invoke and stop both call it, so start must come first.
     */
    LogWriter writer = null;

    String changeLogLevelURI = "/changeLogLevel.lo";
    String threadDumpURI = "/threadDump.td";

    String exclude = null;
    List<String> excludedParams = null;
    /**
     * Defaults to the JVM's user.name property, falling back to sas. It is passed to whichever
     * writer start creates and is logged in slot 3.
     */
    String account = System.getProperty("user.name", "sas");
    String serviceName = null;
    String fileName = null;
    String suffix = ".txt";
    String format = null;

    /**
     * Twenty-four column names, in the same order as the entry slots built in invoke; the two must
     * change together.
     */
    String header = "REQ_ID SERVICE_NAME APP_IP ACCOUNT REMOTE_IP"
            + " ZUID TICKET_DIGEST SESSION_ID THREAD_ID PROTOCOL"
            + " SERVER_NAME SERVER_PORT METHOD URI PARAM REFERRER"
            + " INTERNAL_IP USER_AGENT BYTES_IN BYTES_OUT STATUS TIME_TAKEN TIMESTAMP LB_IP";

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    String logDir = "../logs";

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    String dburl = null;
    String user = null;
    String pass = null;
    String schema = null;
    String sql = null;

    public void setDburl(String dburl) {
        this.dburl = dburl;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    String host = null;
    String port = null;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setChangeLogLevelURI(String changeLogLevelURI) {
        this.changeLogLevelURI = changeLogLevelURI;
    }

    /**
     * Splits on commas without trimming, and computeParams matches names exactly. So "a, b"
     * excludes a and " b" but not b. A null or empty value leaves any earlier list in place.
     */
    public void setExclude(String exclude) {
        this.exclude = exclude;
        if (exclude != null && exclude.length() > 0) {
            String[] ex = exclude.split(",");
            excludedParams = new ArrayList(ex.length);
            for (String p : ex) {
                excludedParams.add(p);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public void start() throws LifecycleException {
        // Precedence decides the writer. A database writer is used when dburl, user and pass are
        // all set (schema and sql may be null). Otherwise a socket writer is used when host and
        // port are set, and failing both, a file writer under logDir with suffix and format.
        if (dburl != null && user != null && pass != null) {
            writer = new DBWriter(dburl, user, pass, schema, sql,
                    account, serviceName, fileName, header);
        } else if (host != null && port != null) {
            writer = new SocketWriter(host, port, account,
                    serviceName, fileName, header);
        } else {
            writer = new FileWriter(logDir, account,
                    serviceName, fileName, header, suffix, format);
        }
    }

    @Override
    public void stop() throws LifecycleException {
        writer.close();
    }

    /**
     * Builds name=value pairs joined by &, following the parameter map's key order. A value
     * becomes ***** when its name is in the exclude list or the security wrapper's URL rule marks
     * it secret. Otherwise it is flattened by TO_STRING and cut to 50 characters. Example:
     * a=["x","y"] plus a secret pw gives a=x,y&pw=*****.
     */
    private String computeParams(HttpServletRequest request) {
        Map m = request.getParameterMap();
        StringBuilder b = new StringBuilder();

        Set<String> e = m.keySet();

        for (String en : e) {
            Object v = m.get(en);
            String value = null;

            b.append(en);
            b.append('=');

            ParameterRule parameterRule = null;
            // The wrapper is read from a request attribute keyed by its class name. Without the
            // wrapper or its URL rule, only the exclude list masks values.
            SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
            if (securityRequest != null && securityRequest.getURLActionRule() != null) {
                parameterRule = securityRequest.getURLActionRule().getParameterRule(en);
            }
            if ((excludedParams != null && excludedParams.contains(en))
                    || (parameterRule != null && parameterRule.isSecret())) {
                value = "*****";
            } else {
                value = TO_STRING(v);
                if (value.length() > 50) {
                    value = value.substring(0, 50);
                }
            }
            b.append(value);
            b.append('&');
        }
        // Drops the trailing &; an empty parameter map yields an empty string.
        if (b.length() > 0) {
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }

    /**
     * Null becomes an empty string, and a String is returned as is. Object arrays and collections
     * become their elements' toString values joined by commas, with an empty one giving an empty
     * string. Anything else uses its own toString.
     */
    private String TO_STRING(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        StringBuilder builder = new StringBuilder();
        if(v.getClass().isArray()) {
            Object[] a = (Object[]) v;
            for (Object o : a) {
                builder.append(o.toString());
                builder.append(',');
            }
            if(builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } else if(v instanceof Collection) {
            Collection c = (Collection) v;
            for (Object o : c) {
                builder.append(o.toString());
                builder.append(',');
            }
            if(builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } else {
            builder.append(v.toString());
        }
        return builder.toString();
    }
}
