// Stand-in for the app's content server (presets, sample packs, ads, fresh apps, playlist, images) and its licence server.
package com.calrozo.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Serves the files under the folder named by the system property "stub.www" (read on every
 * request), else stubs/server/www relative to the working directory, on 127.0.0.1:8765.
 * Anything /api/subscriptions/ is refused with 403, as the licence server's stand-in.
 */
public class ContentServer {
    public static final int PORT = 8765;

    private static ContentServer sInstance;

    private HttpServer mServer;

    public static synchronized ContentServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new ContentServer();
            try {
                sInstance.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            } catch (BindException e) {
                // Already served, e.g. by a copy of this class in another class loader.
                return sInstance;
            }
            sInstance.mServer.createContext("/", sInstance::handle);
            sInstance.mServer.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "ContentServer");
                thread.setDaemon(true);
                return thread;
            }));
            sInstance.mServer.start();
        }
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null && sInstance.mServer != null) {
            sInstance.mServer.stop(0);
        }
        sInstance = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File root = new File(System.getProperty("stub.www", "stubs/server/www")).getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        if (path.startsWith("/api/subscriptions/")) {
            send(exchange, 403, "application/json", "{\"error\":\"subscription not recognised\"}".getBytes(StandardCharsets.UTF_8));
        } else if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Content server stand-in on http://localhost:" + PORT + "/");
        // The handler threads are daemons, so the main thread keeps the process alive.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
