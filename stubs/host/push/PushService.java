/*
 * Stand-in for the push-notification service (the relay to the phones' platform push services) that
 * the mobile app's devices are registered with and the notifications are sent through. On loopback it
 * takes form POSTs: /register (token, platform, bundleId, deviceId) keeps a device by its token;
 * /send (token, message) keeps the message for a registered device and answers 404 for an unknown
 * token; a POST without token gets 400. GET /devices and GET /messages answer what it keeps, as JSON
 * arrays.
 * Run: java host.push.PushService [port]   (default 9092; tests call start(0))
 */
package host.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService
{
    private final HttpServer server;
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    private final JSONArray messages = new JSONArray();

    private PushService(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            answer = (path.endsWith("/messages") ? getMessages() : getDevices()).toString();
        }
        else
        {
            JSONObject form = new JSONObject();
            try (Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8"))
            {
                for (String pair : body.useDelimiter("\\A").hasNext() ? body.next().split("&") : new String[0])
                {
                    String[] nameValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
            String token = form.optString("token", "");
            if (token.isEmpty())
            {
                status = 400;
                answer = "no device token";
            }
            else if (path.endsWith("/register"))
            {
                devices.put(token, form);
                answer = "registered";
            }
            else if (!devices.containsKey(token))
            {
                status = 404;
                answer = "unknown device";
            }
            else
            {
                messages.put(form);
                answer = "sent";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port); see getPort(). */
    public static PushService start(int port) throws IOException
    {
        return new PushService(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The devices registered: {token, platform, bundleId, deviceId}. */
    public synchronized JSONArray getDevices()
    {
        return new JSONArray(devices.values());
    }

    /** The messages sent: {token, message}. */
    public synchronized JSONArray getMessages()
    {
        return new JSONArray(messages.toString());
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The stand-in that main started, stopped by shutdown(). */
    private static PushService running;

    public static void main(String[] args) throws Exception
    {
        running = start(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
        System.out.println("Push service stand-in on 127.0.0.1:" + running.getPort());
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
