package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Stand-in for the report server, used by tests and the example. Runs on the JDK alone:
 * java stubs/ReportServer.java PORT DIR APPKEY
 */
public class ReportServer {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]+");
    private static final byte[] OK = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dir;
    private final String sign;
    private final AtomicLong counter = new AtomicLong();
    /**
     * Where the one line per issue goes: stdout when run from the command line, nowhere in tests.
     */
    private PrintStream log;

    private ReportServer(int port, File dir, String appKey) throws IOException {
        this.dir = dir;
        this.sign = sha256Hex(appKey);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static ReportServer start(int port, File dir, String appKey) throws IOException {
        ReportServer reportServer = new ReportServer(port, dir, appKey);
        reportServer.server.start();
        return reportServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ReportServer reportServer = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
        reportServer.log = System.out;
        System.out.println("report server on http://127.0.0.1:" + reportServer.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!sign.equals(exchange.getRequestHeaders().getFirst("sign"))) {
                reply(exchange, 401, "{\"error\":\"sign\"}");
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("GET") && path.equals("/config")) {
                File config = new File(dir, "config.json");
                if (config.isFile()) {
                    reply(exchange, 200, Files.readAllBytes(config.toPath()));
                } else {
                    reply(exchange, 200, "{}");
                }
            } else if (method.equals("POST") && path.equals("/data")) {
                String name = System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".json";
                save(new File(dir, "data"), name, readBody(exchange));
                reply(exchange, 200, OK);
            } else if (method.equals("POST") && (path.equals("/issue") || path.equals("/issue/image"))) {
                String id = queryParam(exchange.getRequestURI().getRawQuery(), "id");
                if (id == null || !ID.matcher(id).matches()) {
                    reply(exchange, 400, "{\"error\":\"id\"}");
                    return;
                }
                byte[] body = readBody(exchange);
                String line;
                if (path.equals("/issue")) {
                    save(new File(dir, "issues"), id + ".json", body);
                    line = "issue " + id + " " + new String(body, StandardCharsets.UTF_8);
                } else {
                    save(new File(dir, "issues"), id + ".png", body);
                    line = "image " + id + " " + body.length + " bytes";
                }
                if (log != null) {
                    log.println(line);
                }
                reply(exchange, 200, OK);
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private static String queryParam(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void save(File folder, String name, byte[] body) throws IOException {
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), body);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
