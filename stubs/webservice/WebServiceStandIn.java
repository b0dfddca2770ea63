/*
 * Stand-in for the app's own web service, not the real one: a small HTTP server on a loopback
 * port (the JDK's com.sun.net.httpserver) that keeps everything in memory (ServiceState). It
 * answers the POSTs of Signup, AccessToken, PasswordReset, LoginHandler and api/Profile,
 * ShoppingList, Category, BonusCard and Usage under any path prefix, and serves profile images
 * at /images/{profile id}/{version}. The app reaches it when run with
 * -Dsharyshop.base_url=<the base URL it prints>.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStandIn {

    static final String[] ENDPOINTS = {"api/Profile", "api/ShoppingList", "api/Category", "api/BonusCard",
            "api/Usage", "Signup", "AccessToken", "PasswordReset", "LoginHandler"};
    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final ServiceState state = new ServiceState();
    private HttpServer server;

    /** Starts on the loopback port (0 picks a free one) and returns the base URL to set. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        state.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return state.baseUrl;
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    public String baseUrl() {
        return state.baseUrl;
    }

    /** What the service holds, for tests to check. */
    public ServiceState state() {
        return state;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            ServiceState.Reply r;
            if ("GET".equals(ex.getRequestMethod())) {
                r = path.startsWith("/images/")
                        ? state.image(path, ex.getRequestHeaders().getFirst("If-Modified-Since"))
                        : new ServiceState.Reply(404, null, null);
            } else if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                Map<String, String> p = new HashMap<>();
                Map<String, byte[]> files = new HashMap<>();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                // Every POST but the multipart one is a form, whatever its Content-Type says.
                if (type != null && type.startsWith("multipart/form-data"))
                    parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p, files);
                else
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
                String token = ex.getRequestHeaders().getFirst("AccessToken");
                if (token != null && !p.containsKey("access_token"))
                    p.put("access_token", token);
                String endpoint = null;
                for (String e : ENDPOINTS)
                    if (endpoint == null && path.endsWith("/" + e))
                        endpoint = e;
                r = state.handle(endpoint, p, files.get("image"));
            } else {
                r = new ServiceState.Reply(405, null, null);
            }
            if (r.lastModifiedSeconds != null) {
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("GMT"));
                ex.getResponseHeaders().set("Last-Modified", f.format(new Date(r.lastModifiedSeconds * 1000)));
            }
            if (r.contentType != null)
                ex.getResponseHeaders().set("Content-Type", r.contentType);
            ex.sendResponseHeaders(r.status, r.body == null || r.body.length == 0 ? -1 : r.body.length);
            if (r.body != null && r.body.length > 0) {
                OutputStream os = ex.getResponseBody();
                os.write(r.body);
                os.close();
            }
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String body, Map<String, String> p) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0)
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Text parts go to p, file parts to files; bytes pass through ISO-8859-1 unchanged. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find())
                continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n"))
                value = value.substring(0, value.length() - 2);
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, head).contains("filename="))
                files.put(name.group(1), bytes);
            else
                p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Starts on the port given (default 8080) and prints the setting that points the app at it. */
    public static void main(String[] args) throws IOException {
        String url = new WebServiceStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Web service stand-in running at " + url);
        System.out.println("Run the app with -Dsharyshop.base_url=" + url);
    }
}
