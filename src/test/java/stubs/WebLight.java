/*
 * start binds an HttpServer to loopback on a port the system chooses, with one handler at "/" that
 * catches every path not claimed by a more specific context. Tests can therefore add their own
 * pages on the same server. handle reads the target from the raw query, fetches it with
 * HttpURLConnection, and accepts only a 200 text/html answer. It strips script blocks and img tags
 * with regexes, and any other outcome gets the failure page; every reply is sent with status 200.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web light service, which is gone: a small HTTP server on the loopback address.
 * For "?lite_url=<url>" it fetches that page and answers 200 with its HTML made lighter (scripts
 * and images removed), or with a page saying "Transcoding test failed" where the page can't be
 * fetched or isn't HTML. Runs and tests start it and point Util.weblightUrl at {@link #prefix}.
 */
public class WebLight implements HttpHandler {

    public static HttpServer start() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new WebLight());
        // More than one thread, so that it can fetch pages from a site on this same server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** The address that the channel URL is appended to, as Util.weblightUrl. */
    public static String prefix(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?lite_url=";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The raw query is not decoded, so the target URL is used exactly as appended; an encoded
        // URL would stay encoded.
        String query = exchange.getRequestURI().getRawQuery();
        String page = "<html><body>Transcoding test failed</body></html>";
        if (query != null && query.startsWith("lite_url=")) {
            try {
                // 9 is the length of "lite_url=", so the substring is everything after it.
                HttpURLConnection connection = (HttpURLConnection) new URL(query.substring(9)).openConnection();
                String type = connection.getContentType();
                // startsWith accepts a type carrying parameters, such as "text/html;
                // charset=UTF-8".
                if (connection.getResponseCode() == 200 && type != null && type.startsWith("text/html")) {
                    // (?is) ignores case and lets the dot match newlines, and the lazy .*? removes
                    // each script on its own: "<script>a</script><p>x</p><script>b</script>"
                    // becomes "<p>x</p>".
                    page = read(connection.getInputStream())
                            .replaceAll("(?is)<script.*?</script>", "")
                            .replaceAll("(?is)<img[^>]*>", "");
                }
            } catch (IOException e) {
                // The page can't be fetched: the failure page is answered.
            }
        }
        byte[] body = page.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        // The failure page also goes out with status 200; the length is in bytes, after encoding.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop stops when read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        in.close();
        // The body is decoded as UTF-8 whatever charset the page declared.
        return bytes.toString("UTF-8");
    }
}
