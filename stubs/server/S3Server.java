/*
 * Stand-in for Amazon S3, which can't be had here: an HTTP server on 127.0.0.1 that keeps the objects the
 * app's S3 client puts (PUT /bucket/key, answered with the content's MD5 as its ETag, as S3 does).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class S3Server {

    // the objects kept: "/bucket/key" -> bytes
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer http;

    public S3Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("PUT")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, read);
                }
            }
            objects.put(exchange.getRequestURI().getPath(), bytes.toByteArray());
            try {
                String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes.toByteArray())));
                exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
