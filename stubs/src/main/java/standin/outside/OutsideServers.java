// Stand-in for the servers outside the project, not the real ones: on loopback only, one program answers for the
// telemetry collector (POST /api/telemetry), the licence provider (POST .../license-keys/validate, always refused)
// and the update server (GET /update, GET /download/<jar>, from a folder of <name>-<version>.jar files).
package standin.outside;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OutsideServers {

    private final HttpServer http;
    private final File telemetryLog, releases;

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public OutsideServers(int port, File telemetryLog, File releases) throws IOException {
        this.telemetryLog = telemetryLog;
        this.releases = releases;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/telemetry", this::telemetry);
        http.createContext("/v1/customer-portal/license-keys/validate", this::license);
        http.createContext("/update", this::update);
        http.createContext("/download/", this::download);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private static void answer(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** The body as received goes to the log file and the console. */
    private void telemetry(HttpExchange x) throws IOException {
        if (!x.getRequestMethod().equals("POST")) {
            answer(x, 405, "text/plain", new byte[0]);
            return;
        }
        byte[] body;
        try (InputStream in = x.getRequestBody()) {
            body = in.readAllBytes();
        }
        synchronized (this) {
            Files.write(telemetryLog.toPath(), body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            Files.write(telemetryLog.toPath(), new byte[] {'\n'}, StandardOpenOption.APPEND);
        }
        System.out.println("[telemetry] " + new String(body, StandardCharsets.UTF_8));
        answer(x, 204, "text/plain", new byte[0]);
    }

    /** Every key is refused, as a provider answers a key it does not know. */
    private void license(HttpExchange x) throws IOException {
        x.getRequestBody().readAllBytes();
        System.out.println("[licence] refused a validate call");
        answer(x, 404, "application/json", "{\"error\":\"ResourceNotFound\",\"detail\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
    }

    /** version=... and download=... of the newest jar in the releases folder. */
    private void update(HttpExchange x) throws IOException {
        File best = null;
        File[] jars = releases.listFiles((d, n) -> n.matches(".+-[0-9][0-9.]*\\.jar"));
        if (jars != null) for (File f : jars) if (best == null || newer(version(f), version(best))) best = f;
        if (best == null) {
            answer(x, 404, "text/plain", "no release".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = "version=" + version(best) + "\ndownload=http://127.0.0.1:" + port() + "/download/" + best.getName() + "\n";
        answer(x, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/download/".length());
        File f = new File(releases, name);
        if (name.contains("/") || name.contains("\\") || !f.isFile()) {
            answer(x, 404, "text/plain", new byte[0]);
            return;
        }
        answer(x, 200, "application/java-archive", Files.readAllBytes(f.toPath()));
    }

    private static String version(File jar) {
        String n = jar.getName();
        return n.substring(n.lastIndexOf('-') + 1, n.length() - ".jar".length());
    }

    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    /** java -cp ... standin.outside.OutsideServers <port> <telemetry log file> <releases folder> */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: OutsideServers <port> <telemetry log file> <releases folder>");
            System.exit(2);
        }
        OutsideServers s = new OutsideServers(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Stand-in outside servers on http://127.0.0.1:" + s.port() + "/ (telemetry, licence, update)");
    }
}
