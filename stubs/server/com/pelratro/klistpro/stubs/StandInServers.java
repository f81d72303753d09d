/*
 * Stand-in for the app's remote servers in tests: the CDN (cdn.example), its mirror
 * (mirror.example), the song update server (updates.example) and the Parse server
 * (parse.example). One local HTTP server that the app reaches as its HTTP proxy.
 */
package com.pelratro.klistpro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;

public class StandInServers {
    /** When set, the CDN serves a database gzip under 5000 bytes, so the app turns to the mirror. */
    public static volatile boolean smallCdnDatabase = false;
    /** When set, the CDN and the mirror answer 404 for the database. */
    public static volatile boolean noDatabase = false;

    private static HttpServer server;
    private static ExecutorService executor;
    private static byte[] databaseGz;
    private static final Map<String, List<JSONObject>> parseObjects = new HashMap<>();

    /** Starts the server, makes it the HTTP proxy of this JVM and returns its port. */
    public static synchronized int start() throws IOException {
        stop();
        databaseGz = StandInData.databaseGz();
        synchronized (parseObjects) {
            parseObjects.clear();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServers.handle(exchange);
            }
        });
        // A thread per exchange: the app may leave one answer unread while it makes the next request
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /** Stops the server, clears the proxy properties and both switches. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        smallCdnDatabase = false;
        noDatabase = false;
    }

    /** The objects saved to a Parse class since start(), with their objectId and createdAt. */
    public static List<JSONObject> saved(String className) {
        synchronized (parseObjects) {
            List<JSONObject> list = parseObjects.get(className);
            return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        }
        String path = uri.getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        try {
            boolean cdn = host.equals("cdn.example");
            if (cdn && path.equals("/klistpro.db.gz")
                    || host.equals("mirror.example") && path.equals("/android/klist/klistpro.db.gz")) {
                if (noDatabase) {
                    send(exchange, 404, "text/plain", "Not found".getBytes());
                } else {
                    byte[] gz = cdn && smallCdnDatabase ? StandInData.gzip(new byte[0], Deflater.DEFAULT_COMPRESSION) : databaseGz;
                    send(exchange, 200, "application/x-gzip", gz);
                }
            } else if (cdn && path.matches("/\\d+\\.zip")) {
                byte[] zip = StandInData.songZip(path.substring(1, path.length() - 4));
                if (zip == null) {
                    send(exchange, 404, "text/plain", "Not found".getBytes());
                } else {
                    send(exchange, 200, "application/zip", zip);
                }
            } else if (host.equals("updates.example") && path.matches("/update/\\d+")) {
                String json = StandInData.updatesAfter(Integer.parseInt(path.substring(8)));
                send(exchange, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
            } else if (host.equals("parse.example") && exchange.getRequestMethod().equals("POST")
                    && path.matches("/parse/classes/\\w+")) {
                send(exchange, 201, "application/json", saveParseObject(path.substring(15), body).getBytes("UTF-8"));
            } else {
                System.out.println("StandInServers: unknown request " + exchange.getRequestMethod() + " " + uri
                        + " Host: " + host + " body: " + body);
                JSONObject error = new JSONObject().put("code", 101).put("error", "not served by the stand-in: " + path);
                send(exchange, 404, "application/json", error.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static String saveParseObject(String className, String body) throws Exception {
        JSONObject object = new JSONObject(body);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        object.put("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
        object.put("createdAt", format.format(new Date()));
        synchronized (parseObjects) {
            if (!parseObjects.containsKey(className)) {
                parseObjects.put(className, new ArrayList<JSONObject>());
            }
            parseObjects.get(className).add(object);
        }
        JSONObject answer = new JSONObject();
        answer.put("objectId", object.getString("objectId"));
        answer.put("createdAt", object.getString("createdAt"));
        return answer.toString();
    }

    /** Answers with a fixed-length body (never empty, so never chunked). */
    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
