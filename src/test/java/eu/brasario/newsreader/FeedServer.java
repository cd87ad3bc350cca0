package eu.brasario.newsreader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 for the tests: answers each path with what the test put there, and
 * 404 for any other.
 */
public class FeedServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> pages = new ConcurrentHashMap<>();

    public FeedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body != null ? body : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** Serves the body under the path and returns its URL. */
    public String put(String path, String body) {
        pages.put(path, body);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** An RSS 2.0 feed whose items link to pages of this server. */
    public String rss(String title, String... headlines) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>" + title + "</title><link>" + url("/") + "</link><description>About " + title + "</description>");
        for (String headline : headlines) {
            feed.append("<item><title>").append(headline).append("</title><link>")
                    .append(url("/" + headline.replace(' ', '-'))).append("</link><description>")
                    .append("&lt;p&gt;Story of &lt;b&gt;").append(headline).append("&lt;/b&gt;&lt;/p&gt;</description></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
