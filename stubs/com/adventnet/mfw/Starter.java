/*
 * Stand-in for the maker's framework host: starts the program as that host would. It sets
 * server.home, db.home and file.encoding, opens the database through the configured DB adapter
 * (creating the absent tables), creates and starts the services its conf lists, starts the task
 * engine (the scheduler bean its conf names) and serves the web application from an embedded Tomcat. "stop" as argument stops a
 * running instance through its shutdown port; Ctrl-C stops it too.
 * Settings: conf/launcher.conf (under server.home, else the default on the class path); the program
 * writes port, ssl.port, ssl.keystorePass and session.timeout there.
 */
package com.adventnet.mfw;

import com.adventnet.iam.logging.valve.AccessLogValve;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class Starter
{
    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    private final List<Service> services = new ArrayList<Service>();
    private Scheduler scheduler;
    private Tomcat tomcat;
    private Properties conf;

    public static void main(String[] args) throws Exception
    {
        home();
        if (args.length > 0 && "stop".equals(args[0]))
        {
            Properties conf = PersistenceInitializer.loadConf("launcher.conf");
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(conf.getProperty("shutdown.port")));
                 OutputStream out = s.getOutputStream())
            {
                out.write("SHUTDOWN".getBytes("US-ASCII"));
            }
            return;
        }
        final Starter starter = new Starter();
        starter.start();
        Runtime.getRuntime().addShutdownHook(new Thread(starter::stop));
        starter.awaitStop();
    }

    /** Waits for the stop command on the shutdown port, then stops everything. */
    public void awaitStop()
    {
        tomcat.getServer().await();
        stop();
    }

    /** server.home as an absolute path (server-home in the working folder by default). */
    private static String home()
    {
        String home = new File(System.getProperty("server.home", "server-home")).getAbsolutePath();
        System.setProperty("server.home", home);
        return home;
    }

    /** The class names of a comma-separated setting. */
    private List<String> names(String key)
    {
        List<String> names = new ArrayList<String>();
        for (String name : conf.getProperty(key, "").split(","))
        {
            if (name.trim().length() > 0)
            {
                names.add(name.trim());
            }
        }
        return names;
    }

    /** Starts everything; the port of the web server is then getPort(). */
    public void start() throws Exception
    {
        String home = home();
        // The host's own folder, under which the program writes some of its files.
        System.setProperty("server.dir", home);
        for (String dir : new String[] {"conf", "logs", "backup", "webapps/adssp/html"})
        {
            new File(home, dir).mkdirs();
        }
        conf = PersistenceInitializer.loadConf("launcher.conf");
        if (System.getProperty("db.home") == null)
        {
            System.setProperty("db.home", conf.getProperty("db.home"));
        }
        System.setProperty("file.encoding", conf.getProperty("file.encoding", "UTF-8"));

        // Stand-ins of the hosts the settings name (on this machine), each started by its main.
        for (String name : names("hosts"))
        {
            Class.forName(name).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }

        PersistenceInitializer.initialize();

        // The IAM agent's example, deployed beside the program when its folder is there; the IAM
        // server stand-in then serves its service and users unless set otherwise.
        File example = new File(conf.getProperty("example", "examples/iam"));
        if (example.isDirectory())
        {
            System.setProperty("iam.server.services", System.getProperty("iam.server.services", "iamexample"));
            System.setProperty("iam.server.data", System.getProperty("iam.server.data", new File(example, "WEB-INF/iam-server.properties").getPath()));
        }

        for (String name : names("services"))
        {
            Service service = (Service) Class.forName(name).newInstance();
            service.create(null);
            service.start();
            services.add(service);
            LOGGER.info("Started service " + name);
        }

        scheduler = (Scheduler) Class.forName(conf.getProperty("scheduler")).newInstance();
        scheduler.start(Long.parseLong(conf.getProperty("scheduler.poll.millis", "1000")));

        tomcat = new Tomcat();
        tomcat.setBaseDir(new File(home, "tomcat").getAbsolutePath());
        tomcat.setPort(Integer.parseInt(System.getProperty("http.port", conf.getProperty("port"))));
        tomcat.getServer().setPort(Integer.parseInt(conf.getProperty("shutdown.port")));
        Context context = tomcat.addWebapp("", new File(conf.getProperty("webapp")).getAbsolutePath());
        // What the program writes into its web application's folder on the host (webapps/adssp under server.home) is served too.
        context.addLifecycleListener(event ->
        {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType()))
            {
                context.getResources().addPostResources(new DirResourceSet(context.getResources(), "/", new File(home, "webapps/adssp").getPath(), "/"));
            }
        });
        // The struts jar's manifest names jars that are not beside it.
        ((StandardJarScanner) context.getJarScanner()).setScanManifest(false);
        if (example.isDirectory())
        {
            Context exampleContext = tomcat.addWebapp("/iam-example", example.getAbsolutePath());
            ((StandardJarScanner) exampleContext.getJarScanner()).setScanManifest(false);
        }
        // One access-log entry per request: to a file under server.home/logs, or to a database or a
        // log collector as the valve's attributes in the accesslog.<attribute> settings say.
        AccessLogValve accessLog = new AccessLogValve();
        accessLog.setLogDir(new File(home, "logs").getPath());
        for (String key : conf.stringPropertyNames())
        {
            if (key.startsWith("accesslog."))
            {
                IntrospectionUtils.setProperty(accessLog, key.substring("accesslog.".length()), conf.getProperty(key));
            }
        }
        tomcat.getHost().getPipeline().addValve(accessLog);
        tomcat.getConnector();
        // HTTPS beside HTTP when the settings name its port; a ${name} password is the system property name.
        if (conf.getProperty("ssl.port") != null)
        {
            Connector https = new Connector();
            https.setPort(Integer.parseInt(conf.getProperty("ssl.port")));
            https.setScheme("https");
            https.setSecure(true);
            https.setProperty("SSLEnabled", "true");
            SSLHostConfig ssl = new SSLHostConfig();
            SSLHostConfigCertificate cert = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
            cert.setCertificateKeystoreFile(new File(home, conf.getProperty("ssl.keystore", "conf/SelfService.keystore")).getPath());
            String pass = conf.getProperty("ssl.keystorePass", "");
            cert.setCertificateKeystorePassword(pass.startsWith("${") ? System.getProperty(pass.substring(2, pass.length() - 1)) : pass);
            ssl.addCertificate(cert);
            https.addSslHostConfig(ssl);
            tomcat.getService().addConnector(https);
        }
        tomcat.start();
        if (conf.getProperty("session.timeout") != null)
        {
            context.setSessionTimeout(Integer.parseInt(conf.getProperty("session.timeout")));
        }
        LOGGER.info("Serving on port " + getPort());
    }

    public int getPort()
    {
        return tomcat.getConnector().getLocalPort();
    }

    public synchronized void stop()
    {
        if (tomcat == null)
        {
            return;
        }
        scheduler.stop();
        for (Service service : services)
        {
            try
            {
                service.stop();
                service.destroy();
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING, "Stopping " + service.getClass().getName(), e);
            }
        }
        services.clear();
        try
        {
            tomcat.stop();
            tomcat.destroy();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Stopping the web server", e);
        }
        tomcat = null;
        for (String name : names("hosts"))
        {
            try
            {
                Class.forName(name).getMethod("shutdown").invoke(null);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING, "Stopping " + name, e);
            }
        }
    }
}
