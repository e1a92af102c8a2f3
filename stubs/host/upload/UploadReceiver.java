/*
 * Stand-in for the maker's support-file upload server, reached through an HTTP proxy. It listens on
 * loopback, takes the proxied multipart POST that the support-log program sends (an absolute URL
 * in the request line), and stores each uploaded file and the form fields in a folder.
 * Run: java host.upload.UploadReceiver <port> <folder>
 */
package host.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

public class UploadReceiver
{
    public static HttpServer start(int port, final File folder) throws IOException
    {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            try
            {
                Properties fields = new Properties();
                FileItemIterator items = new FileUpload().getItemIterator(context(exchange));
                while (items.hasNext())
                {
                    FileItemStream item = items.next();
                    if (item.isFormField())
                    {
                        fields.setProperty(item.getFieldName(), Streams.asString(item.openStream()));
                    }
                    else
                    {
                        try (OutputStream out = new FileOutputStream(new File(folder, new File(item.getName()).getName())))
                        {
                            Streams.copy(item.openStream(), out, false);
                        }
                    }
                }
                fields.setProperty("url", exchange.getRequestURI().toString());
                try (OutputStream out = new FileOutputStream(new File(folder, "fields.properties")))
                {
                    fields.store(out, null);
                }
            }
            catch (Exception e)
            {
                status = 400;
            }
            byte[] body = (status == 200 ? "uploaded" : "bad request").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static RequestContext context(final HttpExchange exchange)
    {
        return new RequestContext()
        {
            public String getCharacterEncoding()
            {
                return "ISO-8859-1";
            }

            public String getContentType()
            {
                return exchange.getRequestHeaders().getFirst("Content-type");
            }

            public int getContentLength()
            {
                String length = exchange.getRequestHeaders().getFirst("Content-length");
                return length == null ? -1 : Integer.parseInt(length);
            }

            public InputStream getInputStream()
            {
                return exchange.getRequestBody();
            }
        };
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
