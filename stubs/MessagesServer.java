/*
 * Stand-in for the outside servers the app calls: the messages endpoint that Urgent.poll reads and
 * the https hosts that AudioStore downloads adhan sounds from. A JDK HttpsServer on 127.0.0.1:443
 * with the self-signed key in stubs/stub.p12 (the JVM's trust store in surefire's argLine);
 * stubs/hosts sends messages.example and sounds.example here. /app/api/tv_messages.php answers
 * with the messages of stubs/messages.json whose expires is still ahead of its clock; any other
 * path serves the file of that name from stubs/files.
 */
package com.dalmero.phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessagesServer {
    private static HttpsServer srv;

    static synchronized void start() throws Exception {
        if (srv != null) return;
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
        srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
        srv.createContext("/", MessagesServer::serve);
        srv.start();
    }

    private static void serve(HttpExchange x) {
        try {
            byte[] body = null;
            String path = x.getRequestURI().getPath();
            if (path.equals("/app/api/tv_messages.php")) {
                long now = System.currentTimeMillis() / 1000L;
                JSONArray all = new JSONArray(new String(Files.readAllBytes(new File("stubs/messages.json").toPath()), StandardCharsets.UTF_8));
                JSONArray live = new JSONArray();
                for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optLong("expires") > now) live.put(all.get(i));
                body = new JSONObject().put("ok", true).put("now", now).put("messages", live).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                File f = new File("stubs/files", new File(path).getName());
                if (f.isFile()) body = Files.readAllBytes(f.toPath());
            }
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream o = x.getResponseBody()) { o.write(body); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally { x.close(); }
    }
}
