/*
 * Stand-in for the WdDown licence and news server: a stub on loopback, not the real server.
 * It serves /WdDownLizenz/news.txt from a file and refuses every licence: any other file under
 * /WdDownLizenz/ answers "keine Lizenz", never "ok".
 * Start from the project root: java stubs/LicenseServer.java [port] [news file]
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenseServer {

    public static HttpServer start(int port, final File newsfile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/WdDownLizenz/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body;
                if (exchange.getRequestURI().getPath().equals("/WdDownLizenz/news.txt")) {
                    body = Files.readAllBytes(newsfile.toPath());
                } else {
                    body = "keine Lizenz".getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        File newsfile = new File(args.length > 1 ? args[1] : "stubs/license/news.txt");
        start(port, newsfile);
        System.out.println("licence/news stand-in: http://127.0.0.1:" + port + "/WdDownLizenz/");
    }
}
