/*
 * Stand-in for the maker's other web products that this server links to (the AD-management and the
 * help-desk product): an HTTP server on loopback that takes the link hand-shake
 * (GET /servlet/ProductConfig?host=&port=&protocol=&product=, answered "Successfully Configured.")
 * and this server's details (form POST to /servlet/UpdateProductDetails, answered "Success"), and
 * keeps each request it is sent (path, then the query or form). A form POST with OPERATION_NAME is
 * a call of the help desk's REST API (TECHNICIAN_KEY, OPERATION_NAME, INPUT_DATA {operation:{details}}),
 * answered {operation:{result:{status, message, code}, details}}: ADD_REQUEST creates a request
 * from the details (subject, requester, description), GET_REQUESTS reports the requests,
 * GET_DOMAINS the domains the help desk knows (sample.local, see getDomains); any other operation
 * fails with code 00001. Any other page answers 200.
 * Run: java host.products.LinkedProduct [port]   (tests call start(0))
 */
package host.products;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkedProduct
{
    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final List<String> domains = new CopyOnWriteArrayList<String>(new String[] {"sample.local"});
    private final JSONArray requests = new JSONArray();

    private LinkedProduct(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String data = exchange.getRequestURI().getRawQuery();
            try (InputStream in = exchange.getRequestBody(); Scanner body = new Scanner(in, "UTF-8"))
            {
                data = "POST".equals(exchange.getRequestMethod()) && body.useDelimiter("\\A").hasNext() ? body.next() : data;
            }
            received.add(path + " " + (data == null ? "" : URLDecoder.decode(data, "UTF-8")));
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : data == null ? new String[0] : data.split("&"))
            {
                form.put(URLDecoder.decode(pair.replaceAll("=.*", ""), "UTF-8"), URLDecoder.decode(pair.replaceFirst("^[^=]*=?", ""), "UTF-8"));
            }
            String reply = path.endsWith("/servlet/ProductConfig") ? "Successfully Configured."
                    : path.endsWith("/servlet/UpdateProductDetails") ? "Success"
                    : form.containsKey("OPERATION_NAME") ? api(form.get("OPERATION_NAME"), form.get("INPUT_DATA")) : "ok";
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** The answer of the help desk's REST API to the operation. */
    private synchronized String api(String operation, String input)
    {
        JSONObject result = new JSONObject().put("status", "success");
        JSONObject reply = new JSONObject().put("result", result);
        if ("ADD_REQUEST".equals(operation))
        {
            JSONObject request = new JSONObject(input).getJSONObject("operation").getJSONObject("details");
            request.put("workorderid", String.valueOf(requests.length() + 1)).put("status", "Open");
            requests.put(request);
            result.put("message", "Request added successfully");
            reply.put("details", new JSONObject().put("workorderid", request.get("workorderid")));
        }
        else if ("GET_REQUESTS".equals(operation))
        {
            reply.put("details", new JSONArray(requests.toString()));
        }
        else if ("GET_DOMAINS".equals(operation))
        {
            reply.put("details", new JSONObject().put("domains", new JSONArray(domains)));
        }
        else
        {
            result.put("status", "failed").put("message", "API not found").put("code", "00001");
        }
        return new JSONObject().put("operation", reply).toString();
    }

    /** The domains the help desk knows (a list to change). */
    public List<String> getDomains()
    {
        return domains;
    }

    /** The requests created, each {subject, requester, description, workorderid, status}. */
    public synchronized JSONArray getRequests()
    {
        return new JSONArray(requests.toString());
    }

    public static LinkedProduct start(int port) throws IOException
    {
        return new LinkedProduct(port);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** The requests received: the path, a blank, then the decoded query or form. */
    public List<String> getReceived()
    {
        return received;
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }
}
