/*
 * Stand-in for an HTTP SMS gateway: on loopback it takes a form POST (the number in "to", the text in
 * "text", any other fields such as an account), keeps each message it is sent, and answers 200 "sent";
 * a POST without number or text gets 400. GET answers the messages kept, as a JSON array of
 * {to, text}.
 * Run: java host.sms.SMSGateway [port]   (default 9091; tests call start(0))
 */
package host.sms;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMSGateway
{
    private final HttpServer server;
    private final List<Map<String, String>> messages = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private SMSGateway(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer;
            if ("POST".equals(exchange.getRequestMethod()))
            {
                Map<String, String> form = parse(read(exchange.getRequestBody()));
                if (form.get("to") == null || form.get("text") == null)
                {
                    status = 400;
                    answer = "number or text missing";
                }
                else
                {
                    messages.add(form);
                    answer = "sent";
                }
            }
            else
            {
                answer = getMessages().toString();
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException
    {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port); see getPort(). */
    public static SMSGateway start(int port) throws IOException
    {
        return new SMSGateway(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The messages sent so far: {to, text}. */
    public JSONArray getMessages()
    {
        JSONArray list = new JSONArray();
        synchronized (messages)
        {
            for (Map<String, String> m : messages)
            {
                list.put(new JSONObject().put("to", m.get("to")).put("text", m.get("text")));
            }
        }
        return list;
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The stand-in that main started, stopped by shutdown(). */
    private static SMSGateway running;

    public static void main(String[] args) throws Exception
    {
        running = start(args.length > 0 ? Integer.parseInt(args[0]) : 9091);
        System.out.println("SMS gateway stand-in on 127.0.0.1:" + running.getPort());
    }

    /** Stops the stand-in that main started (the launcher's stop). */
    public static void shutdown()
    {
        if (running != null)
        {
            running.stop();
            running = null;
        }
    }
}
