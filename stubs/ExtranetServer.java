/*
 * Stand-in for the slaughterhouse extranet that WdDown downloads Wiegedaten from: a stub on
 * loopback, not the real server. Its data lie in one folder (default stubs/extranet):
 * - users.properties holds login name = password.
 * - /extranet/login?user=..&password=.. redirects to a URL holding ";jsessionid=<id>" when the
 *   pair matches, and else answers a page without redirect.
 * - /extranet/wiegedaten;jsessionid=<id>?gspnr=..&werk=..&liefertag=.. answers the file
 *   data/<gspnr>_<werk number>_<liefertag>.txt, a page without Wiegedaten when that GSP number
 *   and Werk only have files for other days, and else an error block.
 * The werk number is the last word of the werk parameter, e.g. 01015050 for Barfuss.
 * Start from the project root: java stubs/ExtranetServer.java [port] [folder]
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ExtranetServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        final Properties users = new Properties();
        FileInputStream in = new FileInputStream(new File(folder, "users.properties"));
        users.load(in);
        in.close();
        final Set<String> sessions = new HashSet<String>();
        final SecureRandom random = new SecureRandom();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/extranet/login", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = params(exchange);
                String password = users.getProperty(String.valueOf(params.get("user")));
                if (password == null || !password.equals(params.get("password"))) {
                    send(exchange, 200, "<p>Anmeldung fehlgeschlagen.</p>\n".getBytes("ISO-8859-1"));
                    return;
                }
                String id = Long.toHexString(random.nextLong());
                synchronized (sessions) {
                    sessions.add(id);
                }
                exchange.getResponseHeaders().set("Location", "http://"
                        + exchange.getRequestHeaders().getFirst("Host") + "/extranet/start;jsessionid=" + id);
                send(exchange, 302, new byte[0]);
            }
        });
        server.createContext("/extranet/wiegedaten", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String id = path.substring(path.indexOf("jsessionid=") + "jsessionid=".length());
                boolean known;
                synchronized (sessions) {
                    known = path.contains(";jsessionid=") && sessions.contains(id);
                }
                if (!known) {
                    send(exchange, 200, error("Sitzung ungueltig, bitte neu anmelden."));
                    return;
                }
                Map<String, String> params = params(exchange);
                String werk = String.valueOf(params.get("werk")).trim();
                String prefix = params.get("gspnr") + "_" + werk.substring(werk.lastIndexOf(' ') + 1) + "_";
                File file = new File(folder, "data" + File.separator + prefix + params.get("liefertag") + ".txt");
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                    return;
                }
                String[] names = new File(folder, "data").list();
                for (int i = 0; names != null && i < names.length; i++) {
                    if (names[i].startsWith(prefix)) {
                        send(exchange, 200, "<p>Keine Wiegedaten fuer diesen Liefertag.</p>\n".getBytes("ISO-8859-1"));
                        return;
                    }
                }
                send(exchange, 200, error("Unbekannte GSP-Nummer " + params.get("gspnr") + " fuer Werk " + werk + "."));
            }
        });
        server.start();
        return server;
    }

    static byte[] error(String message) throws IOException {
        return ("<div class=\"error\">\n" + message + "\n</div>\n").getBytes("ISO-8859-1");
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8182;
        File folder = new File(args.length > 1 ? args[1] : "stubs/extranet");
        start(port, folder);
        System.out.println("extranet stand-in: http://127.0.0.1:" + port + "/extranet/");
    }
}
