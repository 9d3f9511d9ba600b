/*
 * Stands in for the app's backend server and error-report receiver, for the README's start and the
 * tests. Plain JDK (com.sun.net.httpserver), listening on 127.0.0.1 only.
 *
 * - HEAD on any path answers 200 (RestClient.checkServerConnectivity probes the server root).
 * - POST /token: OAuth-like device login (grant_type=password) and token refresh
 *   (grant_type=refresh_token), form body, checked against the client id and secret.
 * - POST /errors: error reports, accepted with a non-empty Bugsnag-Api-Key header.
 * - POST on any other path: accepted with "Authorization: bearer <live access token>".
 * Accepted requests (and every POST to /token) are kept per path, see received and awaitReceived.
 */
package com.jalrilin.wtmobile.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final String TOKEN_PATH = "/token";
    public static final String ERRORS_PATH = "/errors";
    public static final int DEFAULT_PORT = 8787;
    public static final long ACCESS_TOKEN_SECONDS = 3600;

    private static final Pattern DISPOSITION_PARAM =
            Pattern.compile("(?i)(?:^|[;\\s])(name|filename)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");
    private static final Pattern BOUNDARY_PARAM =
            Pattern.compile("(?i)boundary\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))");

    /** One request as this server kept it. */
    public static class Received {
        public final String path;
        /** First value of each header, names in lower case. */
        public final Map<String, String> headers;
        /** The raw body as UTF-8 text. */
        public final String body;
        /** Fields of a url-encoded body, or the plain text parts of a multipart body. */
        public final Map<String, String> form;
        /** File part of a multipart body, or null. */
        public final String fileName;
        public final byte[] file;

        Received(String path, Map<String, String> headers, String body, Map<String, String> form,
                 String fileName, byte[] file) {
            this.path = path;
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
            this.form = Collections.unmodifiableMap(form);
            this.fileName = fileName;
            this.file = file;
        }

        @Override
        public String toString() {
            return "Received{" + path + ", form=" + form + ", fileName=" + fileName + ", body=" + body + "}";
        }
    }

    /** Multipart parts: plain text fields and the (last) file part. */
    private static class Multipart {
        final Map<String, String> fields = new LinkedHashMap<>();
        String fileName;
        byte[] file;
    }

    private final int requestedPort;
    private final String clientId;
    private final String clientSecret;
    private final SecureRandom random = new SecureRandom();
    private final Object lock = new Object();
    /** Live access token -> expiry time (ms since the epoch). */
    private final Map<String, Long> accessTokens = new HashMap<>();
    /** Current refresh token -> the access token issued with it. */
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, List<Received>> receivedByPath = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(int port) {
        this(port, "wtmobile", "wtmobile-secret");
    }

    public BackendServer(int port, String clientId, String clientSecret) {
        this.requestedPort = port;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BackendServer-worker");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    public synchronized int port() {
        if (server == null)
            throw new IllegalStateException("BackendServer is not started");
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /** A copy of what was kept for this path, oldest first. */
    public List<Received> received(String path) {
        synchronized (lock) {
            List<Received> list = receivedByPath.get(path);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    /** The paths requests were kept for, in the order each was first seen. */
    public List<String> receivedPaths() {
        synchronized (lock) {
            return new ArrayList<>(receivedByPath.keySet());
        }
    }

    /** Waits until at least count requests are kept for path or timeoutMs passes, then returns what is there. */
    public List<Received> awaitReceived(String path, int count, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (true) {
                List<Received> list = receivedByPath.get(path);
                int size = list == null ? 0 : list.size();
                long left = deadline - System.currentTimeMillis();
                if (size >= count || left <= 0)
                    return list == null ? new ArrayList<>() : new ArrayList<>(list);
                lock.wait(left);
            }
        }
    }

    /** Every issued access token stops working; refresh tokens stay current. */
    public void expireAccessTokens() {
        synchronized (lock) {
            accessTokens.clear();
        }
    }

    //region Request handling
    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        int status = 500;
        try {
            // The whole body is read first, also when the answer is an error, so the client can
            // finish writing (sendLogFile streams it chunked) before it reads the status.
            byte[] body = readAll(exchange.getRequestBody());
            if (method.equals("HEAD")) {
                status = 200;
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals(TOKEN_PATH)) {
                status = handleToken(exchange, method, path, body);
            } else if (path.equals(ERRORS_PATH)) {
                String apiKey = exchange.getRequestHeaders().getFirst("Bugsnag-Api-Key");
                if (method.equals("POST") && apiKey != null && !apiKey.trim().isEmpty()) {
                    keep(exchange, path, body);
                    status = respond(exchange, 200, "text/plain", "OK");
                } else {
                    status = respond(exchange, 401, "text/plain", "missing Bugsnag-Api-Key");
                }
            } else if (!method.equals("POST")) {
                status = respond(exchange, 405, "text/plain", "method not allowed");
            } else if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = respond(exchange, 401, "text/plain", "missing or invalid bearer token");
            } else {
                keep(exchange, path, body);
                status = respond(exchange, 200, "application/json; charset=utf-8", "{}");
            }
        } catch (RuntimeException | IOException ex) {
            ex.printStackTrace();
            try {
                status = respond(exchange, 500, "text/plain", String.valueOf(ex));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            System.out.println(method + " " + path + " " + status);
            exchange.close();
        }
    }

    private int handleToken(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        if (!method.equals("POST"))
            return tokenError(exchange, "invalid_grant", "use POST");

        Received request = keep(exchange, path, body);
        Map<String, String> form = request.form;
        if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")))
            return tokenError(exchange, "invalid_client", "unknown client_id or wrong client_secret");

        String grantType = form.get("grant_type");
        String accessToken = newToken();
        String refreshToken = newToken();
        synchronized (lock) {
            if ("password".equals(grantType)) {
                String username = form.get("username");
                if (username == null || username.isEmpty())
                    return tokenError(exchange, "invalid_grant", "username missing");
            } else if ("refresh_token".equals(grantType)) {
                String oldRefresh = form.get("refresh_token");
                if (oldRefresh == null || !refreshTokens.containsKey(oldRefresh))
                    return tokenError(exchange, "invalid_grant", "unknown or replaced refresh_token");
                accessTokens.remove(refreshTokens.remove(oldRefresh));
            } else {
                return tokenError(exchange, "invalid_grant", "unsupported grant_type: " + grantType);
            }
            accessTokens.put(accessToken, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000);
            refreshTokens.put(refreshToken, accessToken);
        }
        String json = "{\"access_token\":\"" + accessToken + "\"," +
                "\"refresh_token\":\"" + refreshToken + "\"," +
                "\"token_type\":\"bearer\"," +
                "\"expires_in\":" + ACCESS_TOKEN_SECONDS + "}";
        return respond(exchange, 200, "application/json; charset=utf-8", json);
    }

    private int tokenError(HttpExchange exchange, String error, String description) throws IOException {
        String json = "{\"error\":\"" + error + "\",\"error_description\":\"" + jsonEscape(description) + "\"}";
        return respond(exchange, 400, "application/json; charset=utf-8", json);
    }

    private boolean isAuthorized(String authorization) {
        if (authorization == null)
            return false;
        String value = authorization.trim();
        if (value.length() <= 7 || !value.regionMatches(true, 0, "bearer ", 0, 7))
            return false;
        String token = value.substring(7).trim();
        synchronized (lock) {
            Long expiry = accessTokens.get(token);
            if (expiry == null)
                return false;
            if (expiry < System.currentTimeMillis()) {
                accessTokens.remove(token);
                return false;
            }
            return true;
        }
    }

    private static int respond(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        return status;
    }
    //endregion

    //region Keeping requests
    private Received keep(HttpExchange exchange, String path, byte[] body) {
        Map<String, String> headers = new LinkedHashMap<>();
        Headers requestHeaders = exchange.getRequestHeaders();
        for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
            if (!entry.getValue().isEmpty())
                headers.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().get(0));
        }
        String contentType = headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        Map<String, String> form = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        if (path.equals(TOKEN_PATH) || contentType.startsWith("application/x-www-form-urlencoded")) {
            form = parseForm(new String(body, StandardCharsets.UTF_8));
        } else if (contentType.startsWith("multipart/form-data")) {
            Multipart multipart = parseMultipart(body, headers.get("content-type"));
            form = multipart.fields;
            fileName = multipart.fileName;
            file = multipart.file;
        }
        Received received = new Received(path, headers, new String(body, StandardCharsets.UTF_8), form, fileName, file);
        synchronized (lock) {
            receivedByPath.computeIfAbsent(path, p -> new ArrayList<>()).add(received);
            lock.notifyAll();
        }
        return received;
    }

    /**
     * Splits on '&' then on the first '='. RestClient puts terminal_properties in as raw JSON, so a
     * value that is not valid url-encoding is kept as sent.
     */
    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(urlDecode(name), urlDecode(value));
        }
        return form;
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return text;
        }
    }

    /** Parses by the boundary named in the Content-Type header (RestClient.sendLogFile uses "*****"). */
    static Multipart parseMultipart(byte[] body, String contentType) {
        Multipart result = new Multipart();
        Matcher bm = BOUNDARY_PARAM.matcher(contentType == null ? "" : contentType);
        if (!bm.find())
            return result;
        String boundary = bm.group(1) != null ? bm.group(1) : bm.group(2);
        // ISO-8859-1 maps every byte to one char, so indexes are byte offsets and file bytes survive.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int after = pos + delimiter.length();
            if (text.startsWith("--", after))
                break;
            int partStart = text.indexOf("\r\n", after);
            if (partStart < 0)
                break;
            partStart += 2;
            int next = text.indexOf(delimiter, partStart);
            if (next < 0)
                break;
            addPart(result, text.substring(partStart, next));
            pos = next;
        }
        return result;
    }

    private static void addPart(Multipart result, String part) {
        int split = part.indexOf("\r\n\r\n");
        String head = split < 0 ? part : part.substring(0, split);
        String content = split < 0 ? "" : part.substring(split + 4);
        String name = null;
        String fileName = null;
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:"))
                continue;
            Matcher m = DISPOSITION_PARAM.matcher(line.substring(line.indexOf(':') + 1));
            while (m.find()) {
                String value = m.group(2) != null ? m.group(2) : m.group(3);
                if (m.group(1).equalsIgnoreCase("filename"))
                    fileName = value;
                else
                    name = value;
            }
        }
        byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        if (fileName != null) {
            result.fileName = new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            result.file = bytes;
        } else if (name != null) {
            result.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
        }
    }
    //endregion

    //region Helpers
    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1)
                out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    private static String jsonEscape(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
    //endregion

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = new BackendServer(port);
        backend.start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("BackendServer listening on " + backend.url("/") + " (client id " + backend.clientId + ")");
    }
}
