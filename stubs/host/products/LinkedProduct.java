/*
 * Stand-in for the maker's other web products that this server links to (the AD-management and the
 * help-desk product): an HTTP server on loopback that takes the link hand-shake
 * (GET /servlet/ProductConfig?host=&port=&protocol=&product=, answered "Successfully Configured.")
 * and this server's details (form POST to /servlet/UpdateProductDetails, answered "Success"), and
 * keeps each request it is sent (path, then the query or form). Any other page answers 200.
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
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinkedProduct
{
    private final HttpServer server;
    private final List<String> received = new CopyOnWriteArrayList<String>();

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
            String reply = path.endsWith("/servlet/ProductConfig") ? "Successfully Configured."
                    : path.endsWith("/servlet/UpdateProductDetails") ? "Success" : "ok";
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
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
