// Stand-in for the platform's servers (login proxy, oauth, bind info, pay proxy, verify code, card charge,
// mobile pay, mall): one small JDK HttpServer program on the dev environment's ports; stubs/hosts maps the
// dev host names to 127.0.0.1.
package com.ct108.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the stand-in servers and routes each request by port and path ("//" collapsed) to
 * {@link PlatformEndpoints}. Tests call {@link #start()} (once per JVM; a start from another
 * class loader finds the ports held and talks to the running servers through /_stub/ calls).
 */
public final class PlatformServers {

    public static final int SDK_PORT = 1505;
    public static final int OAUTH_PORT = 1806;
    public static final int BIND_PORT = 1906;
    public static final int PAY_PORT = 3091;
    public static final String DEFAULT_SETTINGS = "src/main/assets/ct108_sdk.json";

    private static final int[] PORTS = {SDK_PORT, OAUTH_PORT, BIND_PORT, PAY_PORT};
    private static final String CONTROL = "/_stub/";
    private static final String PING_ANSWER = "ct108 stand-in servers";

    private static boolean started;
    /** True when the servers run in another class loader (or process) of this machine. */
    private static boolean remote;
    private static PlatformEndpoints endpoints;
    private static final Map<String, Map<String, String>> lastRequests = new ConcurrentHashMap<>();
    private static final Map<String, String> nextAnswers = new ConcurrentHashMap<>();

    private PlatformServers() {
    }

    /** Runs the servers until the process is killed; optional argument: the settings file. */
    public static void main(String[] args) throws InterruptedException {
        String settings = args.length > 0 ? args[0] : DEFAULT_SETTINGS;
        start(settings);
        System.out.println("stand-in platform servers on 127.0.0.1 ports 1505, 1806, 1906, 3091 (settings "
                + settings + (remote ? "; already running elsewhere" : "") + ")");
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        start(DEFAULT_SETTINGS);
    }

    public static synchronized void start(String settingsPath) {
        // Servers found running elsewhere may have stopped since (their JVM ended): then start here.
        if (started && (!remote || PING_ANSWER.equals(control("GET", "ping", null)))) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        PlatformEndpoints made;
        try {
            made = new PlatformEndpoints(new JSONObject(
                    new String(Files.readAllBytes(Paths.get(settingsPath)), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read settings " + settingsPath, e);
        }
        List<HttpServer> bound = new ArrayList<>();
        try {
            for (int port : PORTS) {
                bound.add(HttpServer.create(new InetSocketAddress(loopback(), port), 50));
            }
        } catch (BindException e) {
            for (HttpServer server : bound) {
                server.stop(0);
            }
            if (!PING_ANSWER.equals(control("GET", "ping", null))) {
                throw new IllegalStateException("a port of the stand-in servers is held by another program", e);
            }
            remote = true;
            started = true;
            return;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in servers", e);
        }
        endpoints = made;
        remote = false;
        for (HttpServer server : bound) {
            final int port = server.getAddress().getPort();
            server.createContext("/", exchange -> serve(port, exchange));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stand-in-server-" + port);
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        started = true;
    }

    /** Billing stand-in: card charges are answered paid only after a test sets true (default unpaid). */
    public static void setCardChargeAccepted(boolean accepted) {
        start();
        if (remote) {
            control("POST", "card?accepted=" + accepted, null);
        } else {
            endpoints.cardChargeAccepted = accepted;
        }
    }

    /** The next answer at the path (e.g. "login.aspx") is this raw body (once), whatever the request. */
    public static void setNextAnswer(String endpointPath, String rawBody) {
        start();
        String path = normalize(endpointPath);
        if (remote) {
            control("POST", "answer?path=" + encode(path), rawBody);
        } else {
            nextAnswers.put(path, rawBody);
        }
    }

    /**
     * The params/fields of the last request to the path (e.g. "thirdpay/createtrade.aspx"), or null
     * when none came.
     */
    public static Map<String, String> lastRequest(String endpointPath) {
        start();
        String path = normalize(endpointPath);
        if (!remote) {
            return lastRequests.get(path);
        }
        String answer = control("GET", "last?path=" + encode(path), null);
        if (answer == null || answer.equals("null")) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(answer);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stand-in control last: " + answer, e);
        }
        return Collections.unmodifiableMap(params);
    }

    /** The code shown by the verify image of the key (what a person reads off the image), or null. */
    public static String verifyCode(String verifyCodeKey) {
        start();
        if (remote) {
            String answer = control("GET", "verify?key=" + encode(String.valueOf(verifyCodeKey)), null);
            return answer == null || answer.isEmpty() ? null : answer;
        }
        return endpoints.verifyCodes.get(String.valueOf(verifyCodeKey));
    }

    private static void serve(int port, HttpExchange exchange) {
        int status = HttpURLConnection.HTTP_OK;
        String answer;
        try {
            URI uri = exchange.getRequestURI();
            // "//a/b" arrives as a network-path reference: its first segment is parsed as the authority.
            String rawPath = uri.getScheme() == null && uri.getRawAuthority() != null
                    ? "/" + uri.getRawAuthority() + uri.getRawPath() : uri.getRawPath();
            String path = normalize(URLDecoder.decode(rawPath, "UTF-8"));
            String method = exchange.getRequestMethod();
            Map<String, String> params = new LinkedHashMap<>();
            readForm(uri.getRawQuery(), params);
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (port == SDK_PORT && path.startsWith(CONTROL)) {
                answer = serveControl(path.substring(CONTROL.length()), params, text);
            } else {
                if (type.contains("json") || text.startsWith("{")) {
                    JSONObject json = new JSONObject(text);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        params.put(key, String.valueOf(json.get(key)));
                    }
                } else {
                    readForm(text, params);
                }
                lastRequests.put(path, Collections.unmodifiableMap(params));
                String forced = nextAnswers.remove(path);
                answer = forced != null ? forced : endpoints.answer(port, method, path, params);
                if (answer == null) {
                    status = HttpURLConnection.HTTP_NOT_FOUND;
                    answer = "{\"message\":\"no " + method + " " + path + " on port " + port + "\"}";
                }
            }
        } catch (Exception e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            answer = "{\"message\":" + JSONObject.quote("bad request: " + e) + "}";
        }
        try {
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            exchange.close();
        }
    }

    /** Calls from the class loaders that found the servers already running. */
    private static String serveControl(String command, Map<String, String> params, String body) {
        switch (command) {
            case "ping":
                return PING_ANSWER;
            case "card":
                endpoints.cardChargeAccepted = Boolean.parseBoolean(params.get("accepted"));
                return "ok";
            case "answer":
                nextAnswers.put(normalize(params.get("path")), body);
                return "ok";
            case "last":
                Map<String, String> last = lastRequests.get(normalize(params.get("path")));
                return last == null ? "null" : new JSONObject(last).toString();
            case "verify":
                String code = endpoints.verifyCodes.get(String.valueOf(params.get("key")));
                return code == null ? "" : code;
            default:
                throw new IllegalArgumentException("unknown control " + command);
        }
    }

    private static String control(String method, String command, String body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http", loopback().getHostAddress(), SDK_PORT, CONTROL + command);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("stand-in control " + command + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            if (command.equals("ping")) {
                return null;
            }
            throw new IllegalStateException("stand-in control " + command + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static InetAddress loopback() throws UnknownHostException {
        return InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
    }

    /** "//a//b?x" and "a/b" both become "/a/b". */
    static String normalize(String path) {
        String p = path == null ? "" : path;
        int query = p.indexOf('?');
        if (query >= 0) {
            p = p.substring(0, query);
        }
        return ("/" + p).replaceAll("/{2,}", "/");
    }

    private static void readForm(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
