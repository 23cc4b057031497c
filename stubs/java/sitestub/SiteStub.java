/*
 * STAND-IN for the remote sites (the policy portal that AccessRemoteSite reads and the update
 * site of DelUpdatOnLine), which cannot be reached from here. A small HTTP server on localhost
 * (JDK com.sun.net.httpserver) that serves the files of one folder: a request for /a/b?q=1 is
 * answered with the file a/b/q=1, /a/b with the file a/b; a missing file gives 404.
 */
package sitestub;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SiteStub {

    public static HttpServer start(int port, final String folder) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String path = ex.getRequestURI().getPath();
                String query = ex.getRequestURI().getQuery();
                File f = new File(folder, path + (query == null ? "" : "/" + query));
                if (!f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    byte[] body = Files.readAllBytes(f.toPath());
                    ex.sendResponseHeaders(200, body.length);
                    OutputStream out = ex.getResponseBody();
                    out.write(body);
                    out.close();
                }
                ex.close();
            }
        });
        server.start();
        return server;
    }

    /** java sitestub.SiteStub PORT FOLDER */
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("site stand-in on http://127.0.0.1:" + args[0] + "/ serving " + args[1]);
    }
}
