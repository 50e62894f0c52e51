// Stand-in for the field app's report server: the HTTP API under /api (EDRApiImpl's calls) and the SFTP photo drop, on this machine.
package reportserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.sshd.server.SshServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The report server the app reaches through src/main/assets/edr.properties:
 * http://localhost:8089/api (v2 under /api/v2), a help page at /help, and SFTP on localhost:22 as edrphotos/edrphotos.
 * Seed data comes from stubs/server/data.json (system property reportserver.data), the fixed SSH
 * host key from hostkey beside it; the server writes under target/stub-server (reportserver.dir):
 * received syncs in sync/, photos in sftp/mobileimages/.
 * <p>
 * Run by hand: {@code mvn -q -B test-compile exec:java -Dexec.mainClass=reportserver.ReportServer}.
 * Tests call {@link #start()}, which leaves a server already listening on 8089 in charge.
 */
public final class ReportServer {

    public static final String HOST = "localhost";
    public static final int HTTP_PORT = 8089;
    public static final int SFTP_PORT = 22;
    public static final String SFTP_USER = "edrphotos";
    public static final String SFTP_PASSWORD = "edrphotos";

    private static final Pattern STRUCTURE = Pattern.compile("/v2/report/(\\d+)/structure");
    private static final String JSON = "application/json; charset=utf-8";
    /** The page at /help, which the app's Help and Read More open (read_more_url). */
    private static final String HELP_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<title>Field App Help</title></head>\n<body><h1>Field App Help</h1>\n"
            + "<p>Field App is for site reports in the field. Start a report from a template, fill in its"
            + " sections' text, options and tables, add photos with captions and their locations, and sync"
            + " the finished report and its photos to the report server. Find Report searches the server's"
            + " reports and orders.</p>\n</body></html>\n";
    /** What a web server answers for a page outside the API. */
    private static final String NOT_FOUND_PAGE = "<!DOCTYPE html>\n<html><head><title>404 Not Found</title></head>\n"
            + "<body><h1>Not Found</h1></body></html>\n";

    private static ReportServer running;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final ReportStore store;
    private final HttpServer http;
    private final ExecutorService executor;
    private final SshServer sftp;

    private ReportServer(ReportStore store, HttpServer http, ExecutorService executor, SshServer sftp) {
        this.store = store;
        this.http = http;
        this.executor = executor;
        this.sftp = sftp;
    }

    public static void main(String[] args) throws Exception {
        ReportServer server = start();
        if (server == null) {
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    /**
     * Starts the HTTP and SFTP servers once per class loader and returns them; returns null when
     * port 8089 is already taken (a server started by hand is running, which callers then use).
     * SFTP is skipped, with a message, when port 22 is taken.
     */
    public static synchronized ReportServer start() throws IOException {
        if (running != null) {
            return running;
        }
        Path dataFile = Paths.get(System.getProperty("reportserver.data", "stubs/server/data.json"));
        Path dataDir = Paths.get(System.getProperty("reportserver.dir", "target/stub-server"));
        ReportStore store = new ReportStore(dataFile, dataDir);

        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        } catch (BindException e) {
            log("port " + HTTP_PORT + " is in use: leaving the server running there in charge");
            return null;
        }
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "report-server");
            t.setDaemon(true);
            return t;
        });
        SshServer sftp = null;
        try {
            sftp = PhotoSftp.start(HOST, SFTP_PORT, SFTP_USER, SFTP_PASSWORD, dataDir.resolve("sftp"),
                    dataFile.resolveSibling("hostkey"));
        } catch (IOException e) {
            log("SFTP not started on port " + SFTP_PORT + ": " + e);
        }
        ReportServer server = new ReportServer(store, http, executor, sftp);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        log("HTTP on http://" + HOST + ":" + HTTP_PORT + "/api (data " + dataFile + "), SFTP "
                + (sftp != null ? "on " + HOST + ":" + SFTP_PORT + " root " + dataDir.resolve("sftp") : "off"));
        running = server;
        return server;
    }

    public synchronized void stop() {
        http.stop(0);
        executor.shutdownNow();
        if (sftp != null) {
            try {
                sftp.stop(true);
            } catch (IOException e) {
                log("SFTP stop: " + e);
            }
        }
        synchronized (ReportServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET") && path.equals("/help")) {
            log("GET /help -> 200");
            send(exchange, 200, "text/html; charset=utf-8", HELP_PAGE);
            return;
        }
        if (!path.startsWith("/api/")) {
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 404");
            send(exchange, 404, "text/html; charset=utf-8", NOT_FOUND_PAGE);
            return;
        }
        Reply reply;
        try {
            reply = route(exchange);
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException e) {
            reply = new Reply(400, ReportStore.result(400, "Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, ReportStore.result(500, "Server error: " + e));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        if (reply.status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"EDR\"");
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
            exchange.close();
        } else {
            send(exchange, reply.status, JSON, gson.toJson(reply.body));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api".length());

        if (path.equals("/user/setup")) {
            return method.equals("POST") ? ok(store.createAccount(readObject(exchange))) : notAllowed();
        }
        ReportStore.Account account = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            return new Reply(401, ReportStore.result(401, "Invalid user name or password"));
        }
        Matcher structure = STRUCTURE.matcher(path);
        if (structure.matches()) {
            if (!method.equals("GET")) {
                return notAllowed();
            }
            JsonObject report = store.structure(account, Integer.parseInt(structure.group(1)));
            return report != null ? ok(report)
                    : new Reply(404, ReportStore.result(404, "No report for site " + structure.group(1)));
        }
        switch (path) {
            case "/user/login":
                return method.equals("GET") ? ok(store.login(account)) : notAllowed();
            case "/templates":
                return method.equals("GET") ? ok(store.templates()) : notAllowed();
            case "/photo/categories":
                return method.equals("GET") ? ok(store.photoCategories()) : notAllowed();
            case "/languages":
                return method.equals("GET") ? ok(store.languages(account)) : notAllowed();
            case "/search/options":
                return method.equals("GET") ? ok(store.searchOptions()) : notAllowed();
            case "/project/setup":
                return method.equals("POST") ? ok(store.createSite(account, readObject(exchange))) : notAllowed();
            case "/reports/search": {
                if (!method.equals("GET")) {
                    return notAllowed();
                }
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                int option = Integer.parseInt(query.getOrDefault("p", "0"));
                return ok(store.search(account, option, query.getOrDefault("q", "")));
            }
            case "/v2/project/syncV3": {
                if (!method.equals("PUT")) {
                    return notAllowed();
                }
                JsonObject request = readObject(exchange);
                return store.sync(account, request) ? new Reply(204, null)
                        : new Reply(404, ReportStore.result(404, "No report for site " + request.get("siteId")));
            }
            default:
                return notFound();
        }
    }

    private ReportStore.Account authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        return colon < 0 ? null : store.authenticate(credentials.substring(0, colon), credentials.substring(colon + 1));
    }

    /**
     * The app names charset=utf-8 in Content-type; a body whose Content-type names no charset is
     * read as ISO-8859-1, HTTP's default.
     */
    private static JsonObject readObject(HttpExchange exchange) throws IOException {
        Charset charset = StandardCharsets.ISO_8859_1;
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            Matcher m = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE).matcher(type);
            if (m.find() && Charset.isSupported(m.group(1))) {
                charset = Charset.forName(m.group(1));
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), charset);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply notFound() {
        return new Reply(404, ReportStore.result(404, "Not found"));
    }

    private static Reply notAllowed() {
        return new Reply(405, ReportStore.result(405, "Method not allowed"));
    }

    private static void log(String message) {
        System.out.println("[report-server] " + message);
    }

    /** A status and its JSON body; a null body (the 204) sends none. */
    private record Reply(int status, JsonElement body) {
    }
}
