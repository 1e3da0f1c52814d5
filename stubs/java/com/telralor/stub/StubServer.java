// Stands in for the app's backend (the api/static hosts behind ApiClient.httpsBaseUrl, httpBaseUrl,
// staticJsonUrl and staticBaseUrl), which can't be had here: a small HTTP server on 127.0.0.1 that
// answers /mall/index.php/<controller>/<action> from StubStore and serves the static files under
// stubs/data.
package com.telralor.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class StubServer {

    public static final String API_PREFIX = "/mall/index.php/";

    /** A 32x32 light grey PNG, answered for any image that stubs/data doesn't hold. */
    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAIAAAD8GO2jAAAAJ0lEQVR42u3NMQ0AAAwDoPrXVlFVsWMJGCA9FoFAIBAIBAKBQPAlGHHkkIi20+F6AAAAAElFTkSuQmCC");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static StubServer instance;

    private final HttpServer http;
    private final Path dataDir;
    private final StubStore store;
    private final Map<String, ApiHandler> routes = new HashMap<>();
    private final Map<String, Integer> fileRequests = new ConcurrentHashMap<>();

    private StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.store = new StubStore(dataDir);
        registerAll();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One worker thread: requests are handled one at a time, so handlers see a consistent store.
        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::dispatch);
        // Started from a daemon thread so that its dispatcher thread is a daemon too (threads inherit
        // it): a finished test run or start harness then exits without stopping the server.
        Thread starter = new Thread(http::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every area registers its endpoints here; a new area is one class and one line. */
    private void registerAll() {
        MallApi.register(this);
        AccountApi.register(this);
        GoodsApi.register(this);
        SellApi.register(this);
        AttachmentApi.register(this);
        BrowseApi.register(this);
        OrderApi.register(this);
        BidApi.register(this);
        PaoDanApi.register(this);
        ShouGouApi.register(this);
        OrderCareApi.register(this);
        StudioOrderApi.register(this);
        MoneyApi.register(this);
        ActivityApi.register(this);
        PrizeApi.register(this);
        BizApi.register(this);
        LedgerApi.register(this);
    }

    /** Starts the one shared instance (idempotent). Data comes from -Dstub.data, default ./stubs/data. */
    public static synchronized StubServer start() {
        if (instance == null) {
            Path dir = Paths.get(System.getProperty("stub.data", "stubs/data")).toAbsolutePath();
            if (!Files.isDirectory(dir)) {
                throw new IllegalStateException("stub data folder not found: " + dir);
            }
            try {
                instance = new StubServer(dir);
            } catch (IOException e) {
                throw new IllegalStateException("stub server failed to start", e);
            }
        }
        return instance;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public StubStore store() {
        return store;
    }

    /** How often a static file was asked for, by its path (e.g. "/json/home/v103/client_games/dnf.json"). */
    public int fileRequests(String path) {
        return fileRequests.getOrDefault(path, 0);
    }

    /** Adds an endpoint; key is the path after /mall/index.php/, e.g. "order/detail" (any case). */
    public void route(String key, ApiHandler handler) {
        routes.put(normalize(key).toLowerCase(Locale.ROOT), handler);
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().getBaseUrl());
        new CountDownLatch(1).await();
    }

    // ---- dispatch ----

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = normalize(ex.getRequestURI().getPath());
            if (path.startsWith(API_PREFIX)) {
                serveApi(ex, path.substring(API_PREFIX.length()));
            } else {
                serveFile(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("stub error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveApi(HttpExchange ex, String key) throws IOException {
        ApiHandler handler = routes.get(key.toLowerCase(Locale.ROOT));
        if (handler == null) {
            System.err.println("[stub] no endpoint " + key);
            sendJson(ex, 404, ApiHandler.fail("接口不存在: " + key));
            return;
        }
        List<String[]> query = parseForm(ex.getRequestURI().getRawQuery());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        List<ApiRequest.Upload> files = new ArrayList<>();
        List<String[]> body = !"POST".equalsIgnoreCase(ex.getRequestMethod()) ? new ArrayList<>()
                : contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")
                ? parseMultipart(ex.getRequestBody().readAllBytes(), contentType, files)
                : parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        List<String[]> params = new ArrayList<>(query);
        params.addAll(body);
        JsonObject answer;
        if (!signatureOk(params)) {
            answer = ApiHandler.fail("签名错误");
        } else {
            ApiRequest req = new ApiRequest(key, params, store);
            req.files.addAll(files);
            try {
                answer = handler.handle(req);
            } catch (ApiRequest.Refusal r) {
                answer = ApiHandler.fail(r.getMessage());
            }
        }
        sendJson(ex, 200, answer);
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        fileRequests.merge(path, 1, Integer::sum);
        Path file = dataDir.resolve(path.substring(1)).normalize();
        String lower = path.toLowerCase(Locale.ROOT);
        boolean image = lower.matches(".*\\.(png|jpe?g|gif|webp)$");
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            if (image) {
                send(ex, 200, "image/png", PLACEHOLDER_PNG);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = image ? (lower.endsWith(".png") ? "image/png" : "image/jpeg")
                : lower.endsWith(".json") ? "application/json; charset=utf-8"
                : lower.endsWith(".html") ? "text/html; charset=utf-8"
                : lower.endsWith(".txt") ? "text/plain; charset=utf-8"
                : "application/octet-stream";
        if (type.contains("charset")) {
            // Text files may name the server itself as {{base}}; it is only known once started.
            data = new String(data, StandardCharsets.UTF_8).replace("{{base}}", getBaseUrl())
                    .getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, data);
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** Collapses repeated slashes ("/json/home//client_games") and drops a trailing one. */
    static String normalize(String path) {
        String p = path.replaceAll("/{2,}", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** name=value pairs in order; an empty name ("=value") and repeated names are kept. */
    static List<String[]> parseForm(String raw) {
        List<String[]> pairs = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return pairs;
        }
        for (String piece : raw.split("&")) {
            if (piece.isEmpty()) {
                continue;
            }
            int eq = piece.indexOf('=');
            String name = eq < 0 ? piece : piece.substring(0, eq);
            String value = eq < 0 ? "" : piece.substring(eq + 1);
            pairs.add(new String[]{URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
        return pairs;
    }

    /**
     * A multipart/form-data body (FileUploader): text parts become name=value pairs in order, file
     * parts (those with a filename) go to files.
     */
    static List<String[]> parseMultipart(byte[] body, String contentType, List<ApiRequest.Upload> files) {
        List<String[]> pairs = new ArrayList<>();
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            byte[] data = value.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                files.add(new ApiRequest.Upload(name.group(1), file.group(1), data));
            } else {
                pairs.add(new String[]{name.group(1), new String(data, StandardCharsets.UTF_8)});
            }
        }
        return pairs;
    }

    // ---- data_sign (the rule of ApiClient.signParams) ----

    /**
     * The app signs the parameters it adds; a GET url that already had a query keeps those in front,
     * unsigned, so any tail of the list that carries a matching data_sign is accepted.
     */
    private static boolean signatureOk(List<String[]> params) {
        for (int from = 0; from < params.size(); from++) {
            List<String[]> tail = params.subList(from, params.size());
            String given = null;
            for (String[] p : tail) {
                if (p[0].equals("data_sign")) {
                    given = p[1];
                }
            }
            if (given == null) {
                return false;
            }
            if (given.equalsIgnoreCase(sign(tail))) {
                return true;
            }
        }
        return false;
    }

    /**
     * H(ts + "@#@#" + H(name=value of every pair but data_sign, stably sorted by name) + "@#@#" + ts),
     * H = lowercase hex MD5 of the UTF-8 bytes, ts = the first "ts" value. Tests may use it to sign.
     */
    public static String sign(List<String[]> params) {
        String ts = "";
        List<String[]> signed = new ArrayList<>();
        for (String[] p : params) {
            if (p[1] == null || p[0].equals("data_sign")) {
                continue;
            }
            if (ts.isEmpty() && p[0].equals("ts")) {
                ts = p[1];
            }
            signed.add(p);
        }
        signed.sort(Comparator.comparing((String[] p) -> p[0]));
        StringBuilder sb = new StringBuilder();
        for (String[] p : signed) {
            sb.append(p[0]).append('=').append(p[1]);
        }
        return md5(ts + "@#@#" + md5(sb.toString()) + "@#@#" + ts);
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
