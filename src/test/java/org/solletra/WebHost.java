package org.solletra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Test host: an embedded Jetty on localhost that runs one servlet, fetched over HTTP. */
public class WebHost {
  public String contentType;
  public byte[] body;

  public static WebHost fetch(HttpServlet servlet, String path) throws Exception {
    Server server = new Server();
    ServerConnector c = new ServerConnector(server);
    c.setHost("127.0.0.1");
    c.setPort(0);
    server.addConnector(c);
    ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
    ctx.setContextPath("/plat");
    // The resource base is the system temp directory, so the servlet context has a real folder
    // behind it.
    ctx.setResourceBase(System.getProperty("java.io.tmpdir"));
    ctx.addServlet(new ServletHolder(servlet), "/*");
    server.setHandler(ctx);
    server.start();
    try {
      HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + c.getLocalPort() + "/plat" + path).openConnection();
      WebHost r = new WebHost();
      r.contentType = con.getContentType();
      // For status 400 and above the body is in the error stream; a null stream leaves the body
      // empty.
      InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      int n;
      while (in != null && (n = in.read(b)) != -1) out.write(b, 0, n);
      r.body = out.toByteArray();
      return r;
    } finally {
      // Stopped in finally so a failed request does not leave the server running.
      server.stop();
    }
  }
}
