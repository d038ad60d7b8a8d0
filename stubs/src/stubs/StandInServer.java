/*
 * Runs one loopback HTTP server that sends each request, by its Host or X-Forwarded-Host header,
 * either to PublicHosts or to the registered backend routes. It turns a handler's result into a
 * raw reply, JSON with status 200, or an empty 204.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in, on one loopback port, for the app's own backend (every ApiService / BriefSnapshotApi
 * path, the chat stream, token refresh, voice transcription, media and file downloads) and for
 * the public hosts it reads (Open-Meteo, the Bank of Russia, news feeds and pages, Wikimedia, the
 * loop video CDN). Requests keep their original Host header; routing is by host, then path.
 * State lives in memory; seed data comes from stubs/data/.
 */
public final class StandInServer {
    /**
     * Unlike a default Gson, this one writes null fields and leaves <, > and & unescaped, so
     * replies built through it keep keys whose value is null.
     */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });
    final Path dataDir;
    final State state;
    private final List<Route> routes = new ArrayList<>();
    private PublicHosts publicHosts;
    /** A handler's result meaning it has written the reply itself. */
    static final Object SENT = new Object();

    private StandInServer(int port) throws IOException {
        dataDir = findDataDir();
        state = new State(this);
        Backend.register(this);
        Chat.register(this);
        publicHosts = new PublicHosts(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    PublicHosts publicHosts() {
        return publicHosts;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the app's setting `fentatro.standin`. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    private static boolean urlRedirectInstalled;

    /**
     * Sends java.net.URL connections to https hosts (the app's HttpURLConnection callers, e.g.
     * LoopCoverCard) to the stand-in named by `fentatro.standin`, the original host in
     * X-Forwarded-Host. Installs a URLStreamHandlerFactory, so call it once per JVM, before any
     * https URL is opened; plain http URLs keep the JDK's handler.
     */
    public static synchronized void redirectUrlConnections() {
        if (urlRedirectInstalled) return;
        try {
            // The redirected connection is opened over plain http, so an https URL yields an
            // HttpURLConnection that is not an HttpsURLConnection, and casting it to
            // HttpsURLConnection fails.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    URL base = new URL(System.getProperty("fentatro.standin", "http://127.0.0.1:8765"));
                    URLConnection c = new URL("http", base.getHost(), base.getPort(), u.getFile()).openConnection(Proxy.NO_PROXY);
                    c.setRequestProperty("X-Forwarded-Host", u.getHost());
                    return c;
                }
            });
        } catch (Error alreadySet) {
            // Installed by this class as another class loader holds it (each Robolectric sandbox loads
            // its own copy); that factory reads the same setting.
        }
        urlRedirectInstalled = true;
    }

    /** `java -cp <gson.jar>:<classes> stubs.StandInServer [port]`; the default port is 8765. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stand-in listening on " + server.url() + " (data " + server.dataDir + ")");
    }

    private static Path findDataDir() {
        String configured = System.getProperty("fentatro.standin.data");
        if (configured != null) return Paths.get(configured);
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            if (Files.isDirectory(dir.resolve("stubs/data"))) return dir.resolve("stubs/data");
        }
        throw new IllegalStateException("stubs/data not found; set -Dfentatro.standin.data");
    }

    String readData(String name) {
        try {
            return Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    JsonElement dataJson(String name) {
        return JsonParser.parseString(readData(name));
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Object handle(Req req, Matcher m) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {}

    /** Adds a backend route; path is a regex over the decoded path. */
    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void handle(HttpExchange ex) {
        try {
            Req req = new Req(ex);
            Object result;
            try {
                result = publicHosts.isPublic(req) ? publicHosts.handle(req) : dispatch(req);
            } catch (HttpError e) {
                result = Res.json(e.status, e.body);
            }
            if (result == SENT) return;
            if (result instanceof Res r) r.send(ex);
            else if (result != null) Res.json(200, result).send(ex);
            else Res.empty(204).send(ex);
        } catch (Throwable t) {
            try {
                Res.json(500, J.o("error", "internal_error", "message", String.valueOf(t))).send(ex);
            } catch (Throwable ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Req req) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(req.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (r.method.equals(req.method)) return r.handler.handle(req, m);
        }
        if (pathKnown) throw new HttpError(405, J.o("error", "method_not_allowed"));
        throw new HttpError(404, J.o("error", "not_found", "code", "route_not_found"));
    }

    // ---------------------------------------------------------------- request / response

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        HttpError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }

        static HttpError of(int status, String code, String message) {
            return new HttpError(status, J.o("error", code, "code", code, "message", message));
        }
    }

    static final class Req {
        final HttpExchange ex;
        final String method;
        final String host;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        private JsonObject json;
        private Map<String, Part> parts;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String forwarded = ex.getRequestHeaders().getFirst("X-Forwarded-Host");
            String h = forwarded != null ? forwarded : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            host = h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    // A key repeated in the query keeps only its first value.
                    query.putIfAbsent(decode(k), decode(v));
                }
            }
            body = ex.getRequestBody().readAllBytes();
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            return query.get(name);
        }

        /** The JSON body as an object (empty when there is none). */
        JsonObject json() {
            if (json == null) {
                JsonElement e = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                json = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
            return json;
        }

        String str(String... keys) {
            for (String k : keys) {
                JsonElement e = json().get(k);
                if (e != null && e.isJsonPrimitive()) return e.getAsString();
            }
            return null;
        }

        /** The multipart/form-data parts by name. */
        Map<String, Part> parts() {
            if (parts == null) parts = Part.parse(header("Content-Type"), body);
            return parts;
        }

        /** The first part that carries a file name. */
        Part filePart() {
            return parts().values().stream().filter(p -> p.filename != null).findFirst()
                .orElseThrow(() -> HttpError.of(400, "missing_file", "No file part"));
        }

        /** Scheme and host the app used, for absolute URLs in replies. */
        String origin() {
            // Reply URLs always use https, whatever scheme the request actually arrived on.
            return "https://" + host;
        }
    }

    record Part(String name, String filename, String contentType, byte[] data) {
        static Map<String, Part> parse(String contentType, byte[] body) {
            Map<String, Part> out = new LinkedHashMap<>();
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
            if (!bm.find()) return out;
            byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                if (next < 0 || start > body.length) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                String n = name.find() ? name.group(1) : "part" + out.size();
                out.put(n, new Part(n, file.find() ? file.group(1) : null, type.find() ? type.group(1).trim() : null, data));
                pos = next;
            }
            return out;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A reply: status, content type and bytes; byte replies honour a Range header. */
    static final class Res {
        final int status;
        final String type;
        final byte[] data;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        static Res json(int status, Object body) {
            String text = body instanceof JsonElement e ? e.toString() : GSON.toJson(body);
            return new Res(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String type, String text) {
            return new Res(status, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Res bytes(String type, byte[] data) {
            Res r = new Res(200, type, data);
            r.headers.put("Accept-Ranges", "bytes");
            return r;
        }

        static Res empty(int status) {
            return new Res(status, null, new byte[0]);
        }

        void send(HttpExchange ex) throws IOException {
            byte[] out = data;
            int code = status;
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only a single range of the form bytes=a-b, a- or -b is honoured. A list of ranges
            // fails the match, and the whole body goes out with status 200, which HTTP allows.
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
            if (headers.containsKey("Accept-Ranges") && m != null && m.matches() && data.length > 0) {
                long from = m.group(1).isEmpty() ? Math.max(0, data.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
                long to = m.group(1).isEmpty() || m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(m.group(2)));
                if (from >= data.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                out = java.util.Arrays.copyOfRange(data, (int) from, (int) to + 1);
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            boolean noBody = code == 204 || code == 304 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(code, noBody ? -1 : out.length == 0 ? -1 : out.length);
            if (!noBody && out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        }
    }

    /** A server-sent-events reply written as it goes. */
    static final class Sse {
        private final OutputStream out;
        /** Set once a write fails: the client has gone, later events go nowhere and the caller goes on. */
        private boolean dropped;

        Sse(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            // A length of 0 makes the JDK server send the body chunked, so each event reaches the
            // client as soon as it is written and flushed.
            ex.sendResponseHeaders(200, 0);
            out = ex.getResponseBody();
        }

        void event(String name, Object data) throws IOException {
            String json = data instanceof JsonElement e ? e.toString() : GSON.toJson(data);
            write("event: " + name + "\ndata: " + json + "\n\n");
        }

        void comment(String text) throws IOException {
            write(": " + text + "\n\n");
        }

        private void write(String frame) {
            if (dropped) return;
            try {
                out.write(frame.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException gone) {
                dropped = true;
            }
        }
    }

    /** Small JSON-building helpers. */
    static final class J {
        /** An ordered map from alternating keys and values. */
        static Map<String, Object> o(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        static JsonObject tree(Object o) {
            return GSON.toJsonTree(o).getAsJsonObject();
        }

        static String s(JsonObject o, String key) {
            JsonElement e = o == null ? null : o.get(key);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        }
    }
}
