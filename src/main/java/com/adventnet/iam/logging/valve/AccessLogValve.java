/*
 * Acts as a Tomcat pipeline valve that times each request around the next valve, then builds one
 * access-log record and queues it on a LogWriter. The record is either protobuf bytes or a 24-slot
 * array whose order follows the header string. startInternal chooses the writer from whichever
 * attributes the setters filled in. Two admin URIs, one that changes a log level and one that
 * returns a thread dump, are answered directly and are not logged, and only for private-IP
 * callers. Parameter values are masked when their name is listed in exclude or when a security
 * rule marks them secret.
 */
package com.adventnet.iam.logging.valve;

import com.adventnet.iam.IPUtil;
import com.adventnet.iam.logging.AccessLogsProtos;
import com.adventnet.iam.logging.DBWriter;
import com.adventnet.iam.logging.FileWriter;
import com.adventnet.iam.logging.LogUtil;
import com.adventnet.iam.logging.LogWriter;
import com.adventnet.iam.logging.SocketWriter;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityRequestWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Writes one access log entry per request, either to a database, a socket or a file,
 * depending on which attributes are configured.
 *
 *attribute                      description
 *serviceName                    Service name to which the logging is for
 *exclude                        Comma separated list of parameters whose values are hidden
 *writeAsProto                   Writes the log as Google Protocol Buffer objects (false)
 */

public class AccessLogValve extends ValveBase implements Lifecycle
{
    /**
     * When false, every request goes straight to the next valve: no admin URIs and no logging.
     */
    boolean enabled = true;
    @Override
    public void invoke(final Request req, final Response res) throws IOException, ServletException
    {
        if(!enabled)
        {
            getNext().invoke(req,res);
            return;
        }
        HttpServletRequest request=req;
        HttpServletResponse response=res;
        // An endsWith test, so "/any/path/changeLogLevel.lo" matches too; the reply is written
        // here and the next valve is never invoked.
        if((request.getRequestURI()).endsWith(changeLogLevelURI))
        {
            // Checked against the socket peer address and, when present, the load-balancer header.
            if(!isPrivateCaller(request))
            {
                response.getWriter().println("FAILED:IP Not Allowed");
                return;
            }
            // lname and level are passed to LogUtil.changeLogLevel as given.
            String loggerName=request.getParameter("lname");
            String level=request.getParameter("level");
            LogUtil.changeLogLevel(loggerName, level);
            response.getWriter().println("SUCCESS");
            return;
        }
        // In case thread dump needs to be queried, checks if the requested ip is private IP of caller. If not, returns a FAILED response
        else if((request.getRequestURI()).endsWith(threadDumpURI)){
            if(!isPrivateCaller(request))
            {
                response.getWriter().println("FAILED:IP Not Allowed");
                return;
            }
            response.getWriter().println(LogUtil.threadDump());
            return;
        }
        // t1 is taken before the downstream call so that timeTaken covers the rest of the
        // pipeline; it is also written as the entry's timestamp.
        long t1=System.currentTimeMillis();
        
        LogUtil.clearLogVariables();

        // This request ID is the one written into the entry, in slot 0 or as reqId.
        String reqId=LogUtil.resetRequestID();
        LogUtil.setStartTime(t1);
        
        
        String lbIP = "";
        String remoteAddr=request.getRemoteAddr();
        // The header name can be overridden by a system property.
        String lbHeaderName = System.getProperty("com.zoho.lb.ssl.remote.ip.header","LB_SSL_REMOTE_IP");
        if(request.getHeader(lbHeaderName)!=null)
        {
            lbIP = remoteAddr;
            remoteAddr=request.getHeader(lbHeaderName);
        }
        
        // Everything below runs after the response is produced, so the status and bytes written
        // are final.
        getNext().invoke(req,res);
        long t2=System.currentTimeMillis();
        long timeTaken=t2-t1;
        if(writeAsProto)
        {
            AccessLogsProtos.AccessLog.Builder acB=AccessLogsProtos.AccessLog.newBuilder();
            acB.setReqId(reqId);
            acB.setServiceName(serviceName);
            acB.setAppIp(LogUtil.getLocalHostIP());
            acB.setAccount(account);
            acB.setRemoteIp(remoteAddr);
            // Optional fields are set only when non-null, because generated protobuf setters
            // reject null.
            if(LogUtil.getCurrentZUID()!=null)
                acB.setZuid(LogUtil.getCurrentZUID());
            if(LogUtil.getCurrentTicketDigest()!=null)
                acB.setTicketDigest(LogUtil.getCurrentTicketDigest());
            if(request.getSession(false)!=null)
                acB.setSessionId(request.getSession(false).getId());
            acB.setThreadId(Thread.currentThread().getId());
            acB.setProtocol(request.getProtocol());
            acB.setServerName(request.getServerName());
            acB.setServerPort(request.getServerPort());
            acB.setMethod(request.getMethod());
            acB.setRequestUri(request.getRequestURI());
            if(request.getHeader("Referer")!=null)
                acB.setReferer(request.getHeader("Referer"));
            if(request.getHeader("x-forwarded-for")!=null)
                acB.setInternalIp(request.getHeader("x-forwarded-for"));
            if(request.getHeader("User-Agent")!=null)
                acB.setUserAgent(request.getHeader("User-Agent"));
            // getContentLength gives -1 when the request length is unknown.
            acB.setBytesIn(request.getContentLength());
            acB.setBytesOut(res.getContentWritten());
            acB.setStatus(res.getStatus());
            acB.setTimeTaken(timeTaken);
            acB.setTimeStamp(t1);
            if(lbIP != null)
            {
                acB.setLbIp(lbIP);
            }
            AccessLogsProtos.AccessLog.Params.Builder  pB;
            // In this branch values are joined by TO_STRING but not cut to 50 characters as they
            // are in computeParams.
            Map<String,Object> m=(Map)request.getParameterMap();
            for(Map.Entry<String, Object> entry:m.entrySet())
            {
                String paramKey=entry.getKey();
                pB=AccessLogsProtos.AccessLog.Params.newBuilder();
                pB.setParamName(paramKey);
                String value = null;
                ParameterRule parameterRule=null;
                // The wrapper is read from the request attribute named after its class, and its
                // URL action rule supplies the per-parameter rule.
                SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
                if(securityRequest != null && securityRequest.getURLActionRule() != null)
                {
                    parameterRule = securityRequest.getURLActionRule().getParameterRule(paramKey);
                }
                if((excludedParams != null && excludedParams.contains(paramKey)) || (parameterRule != null && parameterRule.isSecret()))
                {
                    
                    value="*****";
                }
                else
                {
                    value = TO_STRING(entry.getValue());
                }
                pB.setParamValue(value);
                acB.addParams(pB);
            }

            // Without a writer, before startInternal, the built entry is discarded.
            byte[] data=acB.build().toByteArray();
            if(writer!=null)
                writer.enQue(data);
        }    
        else
        {
            // Slots 0 to 23 follow the header column order, so slot 14 is PARAM and slot 23 is
            // LB_IP; null values are still added so later slots keep their positions.
            ArrayList<Object> accesslogentry=new ArrayList(24);
            accesslogentry.add(0,reqId);
            accesslogentry.add(1,serviceName);
            accesslogentry.add(2,LogUtil.getLocalHostIP());
            accesslogentry.add(3,account);
            accesslogentry.add(4,remoteAddr);
            accesslogentry.add(5,LogUtil.getCurrentZUID());
            accesslogentry.add(6,LogUtil.getCurrentTicketDigest());
            // getSession(false) is used so logging never creates a session.
            if(request.getSession(false)!=null)
                accesslogentry.add(7,request.getSession(false).getId());
            else
                accesslogentry.add(7,null);
            accesslogentry.add(8,Thread.currentThread().getId());
            accesslogentry.add(9,request.getProtocol());
            accesslogentry.add(10,request.getServerName());
            accesslogentry.add(11,request.getServerPort());
            accesslogentry.add(12,request.getMethod());
            accesslogentry.add(13,request.getRequestURI());
            accesslogentry.add(14,computeParams(request));
            accesslogentry.add(15,request.getHeader("Referer"));
            accesslogentry.add(16,request.getHeader("x-forwarded-for"));
            accesslogentry.add(17,request.getHeader("User-Agent"));
            accesslogentry.add(18,request.getContentLength());
            accesslogentry.add(19,res.getContentWritten());
            accesslogentry.add(20,res.getStatus());
            accesslogentry.add(21,timeTaken);
            accesslogentry.add(22,t1);
            accesslogentry.add(23, lbIP);
            if(writer!=null)
            writer.enQue(accesslogentry.toArray());
        }
    }

    /**
     * Listener registration is not supported, and calling any of these three methods throws.
     */
    @Override
    public void addLifecycleListener(LifecycleListener ll)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LifecycleListener[] findLifecycleListeners()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeLifecycleListener(LifecycleListener ll)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * Null until startInternal; a single instance is shared by every request this valve logs.
     */
    LogWriter writer=null;
    String changeLogLevelURI="/changeLogLevel.lo";
    String threadDumpURI="/threadDump.td";
    String exclude; 
    List<String> excludedParams=null;
    /**
     * The account name comes from the user.name system property, or "sas" when that is unset.
     */
    String account = System.getProperty("user.name","sas");
    String serviceName=null;
    boolean writeAsProto=false;
    String fileName=null;
    String suffix=".txt";
    String format=null;
    /**
     * Space-separated column names matching the 24 slot positions; it is handed to whichever
     * writer is built.
     */
    String header="REQ_ID SERVICE_NAME APP_IP ACCOUNT REMOTE_IP ZUID TICKET_DIGEST SESSION_ID THREAD_ID PROTOCOL SERVER_NAME SERVER_PORT METHOD URI PARAM REFERRER INTERNAL_IP USER_AGENT BYTES_IN BYTES_OUT STATUS TIME_TAKEN TIMESTAMP LB_IP";
    String logDir="../logs";
    public void setFileName(String fileName)
    {
        this.fileName=fileName;
    }
    public void setWriteAsProto(String writeAsProto)
    {
        // parseBoolean yields true only for "true", ignoring case; null or any other text gives
        // false.
        this.writeAsProto=Boolean.parseBoolean(writeAsProto);
    }
    public void setSuffix(String suffix)
    {
        this.suffix=suffix;
    }
    public void setFormat(String format)
    {
        this.format=format;
    }
    public void setLogDir(String logDir)
    {
        this.logDir=logDir;
    }
    String dburl=null;
    String user=null;
    String pass=null;
    String schema=null;
    String sql=null;
    
    
    public void setDburl(String dburl)
    {
        this.dburl=dburl;
    }
    public void setUser(String user)
    {
        this.user=user;
    }
    public void setPass(String pass)
    {
        this.pass=pass;
    }
    public void setSchema(String schema)
    {
        this.schema=schema;
    }
    public void setSql(String sql)
    {
        this.sql=sql;
    }
    
    String host=null;
    String port=null;
    
    public void setHost(String host)
    {
        this.host=host;
    }
    
    public void setPort(String port)
    {
        this.port=port;
    }
    public void setChangeLogLevelURI(String changeLogLevelURI)
    {
        this.changeLogLevelURI=changeLogLevelURI;
    }
    public void setExclude(String exclude)
    {
        this.exclude =exclude;
        // Split on commas without trimming, so "a, b" excludes "a" and " b"; a null or empty value
        // leaves the previous list in place.
        if(exclude!=null && exclude.length()>0)
        {
           excludedParams=(List) Arrays.asList(exclude.split(","));
        }
    }
    public void setEnabled(boolean enabled)
    {
        this.enabled=enabled;
    }
    public void setServiceName(String serviceName)
    {
        this.serviceName=serviceName;
    }
    
    protected void startInternal() throws LifecycleException {
        setState(LifecycleState.STARTING);
        // Precedence: a database writer when dburl, user and pass are all set, else a socket
        // writer when host and port are both set, else a file writer under logDir, "../logs" by
        // default.
        if(dburl!=null && user!=null && pass!=null)
        {
            writer=new DBWriter(dburl, user,pass,schema,sql, account, serviceName, fileName, header);
        }
        else if(host!=null && port!=null)
        {
            writer=new SocketWriter(host, port, account, serviceName, fileName, header);
        }
        else
        {
            writer=new FileWriter(logDir, account, serviceName, fileName, header, suffix, format);
        }
    }

    protected void stopInternal() throws LifecycleException {
        setState(LifecycleState.STOPPING);
        writer.close();
    }
    
    
    private boolean isPrivateCaller(HttpServletRequest request)
    {
        String lbRemoteIP = request.getHeader(System.getProperty("com.zoho.lb.ssl.remote.ip.header","LB_SSL_REMOTE_IP"));
        return IPUtil.isPrivateIP(request.getRemoteAddr()) && (lbRemoteIP == null || IPUtil.isPrivateIP(lbRemoteIP));
    }

    /**
     * Builds "name=value&name=value" in the parameter map's iteration order, without URL-encoding;
     * masked values stay "*****" and other values are cut to 50 characters, e.g.
     * "q=hello&pwd=*****".
     */
    private String computeParams(HttpServletRequest request)
    {
        Map<String,Object> m=(Map)request.getParameterMap();
        StringBuilder b=new StringBuilder();
        Set<String> e=m.keySet();
        for(String en:e)
        {
            Object v=m.get(en);
            String value = null;
            b.append(en);
            b.append('=');
            ParameterRule parameterRule=null;
            SecurityRequestWrapper securityRequest = (SecurityRequestWrapper) request.getAttribute(SecurityRequestWrapper.class.getName());
            if(securityRequest != null && securityRequest.getURLActionRule() != null)
            {
                parameterRule = securityRequest.getURLActionRule().getParameterRule(en);
            }
            
            if((excludedParams != null && excludedParams.contains(en)) || (parameterRule != null && parameterRule.isSecret()))
            {
                value="*****";
            }
            else
            {
                value = TO_STRING(v);
                if(value.length() > 50)
                {
                    value = value.substring(0, 50);
                }
            }
            b.append(value);
            b.append('&');
        }
        // Removes the trailing "&"; with no parameters the result is "".
        if(b.length()>0)
          b.deleteCharAt(b.length() - 1);
        return b.toString();

    }
    /**
     * Returns "" for null and a String unchanged; an array or Collection has each element's
     * toString joined with commas, so {"a","b"} gives "a,b", and any other object uses its own
     * toString.
     */
    private String TO_STRING(Object v)
    {
        if(v==null)
        {
          return "";   
        }
        if(v instanceof String)
            return (String) v;
        StringBuilder builder=new StringBuilder();
        if(v.getClass().isArray())
        {
            Object[] a=(Object[]) v;
            for(Object o:a)
            {
                builder.append(o.toString());
                builder.append(',');
            }
            if(builder.length()>0)
              builder.deleteCharAt(builder.length()-1);
        }
        else if(v instanceof Collection)
        {
            Collection c=(Collection) v;
            for(Object o:c)
            {
                builder.append(o.toString());
                builder.append(',');
            }
            if(builder.length()>0)
              builder.deleteCharAt(builder.length()-1);
        }
        else
        {
          builder.append(v.toString());
        }
        return builder.toString();
    }
}
