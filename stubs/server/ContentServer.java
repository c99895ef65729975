/*
 * Stand-in for the app's content server (the remote files, live streams and m3u list that the
 * track arrays name), which this machine can't reach. It serves the folder stubs/content/ with
 * proper Content-Types, endless audio streams under /live that count each open connection as a
 * listener, and Shoutcast-style stats for them at /7.html.
 * Run: java stubs/server/ContentServer.java [port] [folder]   (defaults: 8000, stubs/content)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class ContentServer {
    static final int MAX_LISTENERS = 100;
    static final int BITRATE = 128;
    static final String SONG_TITLE = "Live tone";
    /** One silent MPEG-1 Layer III frame, 128 kbps at 44.1 kHz (417 bytes, about 26 ms). */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private ContentServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/content");
        start(port, folder);
        System.out.println("Content server on http://localhost:" + port + "/ serving " + folder);
    }

    /** Starts the server on localhost; stop it with {@code stop(0)}. */
    public static HttpServer start(int port, File folder) throws IOException {
        ContentServer content = new ContentServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                content.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            String stats;
            synchronized (this) {
                // Fields follow Shoutcast's 7.html order: current, status, peak, max, unique,
                // bitrate, title. Status is always 1 here and the title is fixed, whereas
                // Shoutcast reports status 0 when no source is connected.
                stats = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + BITRATE + "," + SONG_TITLE;
            }
            send(exchange, 200, "text/html", ("<html><body>" + stats + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/live") || path.startsWith("/live/")) {
            stream(exchange);
        } else {
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** Sends silent frames at the stream's bitrate until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        // No listener is turned away at MAX_LISTENERS, unlike a Shoutcast server, which refuses
        // connections once it is full.
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", SONG_TITLE);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
