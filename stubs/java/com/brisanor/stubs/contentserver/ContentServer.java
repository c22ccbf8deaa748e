// Stand-in for the publisher's content and login server (not rebuilt): it answers only from its data folder and what it is sent.
package com.brisanor.stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves, from a data folder: GET /sync (sync.json with {{server}} replaced by this server's base
 * URL), GET /files/&lt;name&gt;, GET /publications/&lt;recordId&gt;/download, POST /feedback (kept under
 * received/feedback-&lt;n&gt;/), POST /login (users.json) and GET /piano/access-list (piano_access.json).
 */
public class ContentServer {

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mDataDir;

    private ContentServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        ContentServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Content server listening on " + server.getBaseUrl() + ", data " + new File(args[1]).getAbsolutePath());
        Thread.currentThread().join();
    }

    public static ContentServer start(int port, File dataDir) throws IOException {
        ContentServer server = new ContentServer(port, dataDir);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("/sync") && method.equals("GET")) {
                sendText(exchange, 200, "application/json", readSyncDocument());
            } else if (path.startsWith("/files/") && method.equals("GET")) {
                sendFile(exchange, path.substring("/files/".length()));
            } else if (path.matches("/publications/\\d+/download") && method.equals("GET")) {
                sendDownloadPath(exchange, Long.parseLong(path.split("/")[2]));
            } else if (path.equals("/feedback") && method.equals("POST")) {
                receiveFeedback(exchange);
            } else if (path.equals("/login") && method.equals("POST")) {
                login(exchange);
            } else if (path.equals("/piano/access-list") && method.equals("GET")) {
                sendAccessList(exchange);
            } else {
                sendJson(exchange, 404, Map.of("error", "not found"));
            }
        } catch (Exception e) {
            if (exchange.getResponseCode() == -1) sendJson(exchange, 400, Map.of("error", String.valueOf(e)));
        }
        System.out.println(method + " " + path + " -> " + exchange.getResponseCode());
    }

    private String readSyncDocument() throws IOException {
        return read(new File(mDataDir, "sync.json")).replace("{{server}}", getBaseUrl());
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(mDataDir, "files"), name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            sendJson(exchange, 404, Map.of("error", "no file " + name));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".zip") ? "application/zip"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void sendDownloadPath(HttpExchange exchange, long recordId) throws IOException {
        Map<?, ?> document = (Map<?, ?>) Json.parse(readSyncDocument());
        for (Object item : (List<?>) document.get("publications")) {
            Map<?, ?> publication = (Map<?, ?>) item;
            if (((Number) publication.get("recordId")).longValue() == recordId) {
                sendJson(exchange, 200, Map.of("downloadURL", getBaseUrl() + "/files/" + publication.get("archive")));
                return;
            }
        }
        sendJson(exchange, 404, Map.of("error", "no publication " + recordId));
    }

    /** Keeps the multipart fields in fields.json and the diagnostics part in diagnostics.zip. */
    private void receiveFeedback(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
            sendJson(exchange, 400, Map.of("error", "multipart/form-data expected"));
            return;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = exchange.getRequestBody().readAllBytes();

        Map<String, Object> fields = new LinkedHashMap<>();
        byte[] diagnostics = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2); // CRLF before the next delimiter
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) {
                if (name.equals("diagnostics")) diagnostics = content;
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }

        File received = new File(mDataDir, "received");
        received.mkdirs();
        File dir;
        synchronized (this) {
            int n = 1;
            while (!(dir = new File(received, "feedback-" + n)).mkdir()) n++;
        }
        Files.write(new File(dir, "fields.json").toPath(), Json.write(fields).getBytes(StandardCharsets.UTF_8));
        if (diagnostics != null) Files.write(new File(dir, "diagnostics.zip").toPath(), diagnostics);
        sendJson(exchange, 200, Map.of("status", "ok"));
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = decodeQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<?, ?> users = (Map<?, ?>) Json.parse(read(new File(mDataDir, "users.json")));
        Map<?, ?> user = (Map<?, ?>) users.get(form.get("username"));
        if (user == null || !user.get("password").equals(form.get("password"))) {
            sendJson(exchange, 401, Map.of("result", "INVALID_LOGIN"));
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", "LOGIN_SUCCEDED");
        for (String key : new String[]{"purchasedPublications", "printSubscriptionIntervals", "customMessage", "redirectURL", "redirectURLAction"}) {
            if (user.containsKey(key)) answer.put(key, user.get(key));
        }
        sendJson(exchange, 200, answer);
    }

    private void sendAccessList(HttpExchange exchange) throws IOException {
        Map<String, String> query = decodeQuery(exchange.getRequestURI().getRawQuery());
        Map<?, ?> tokens = (Map<?, ?>) Json.parse(read(new File(mDataDir, "piano_access.json")));
        Object accessList = tokens.get(query.get("access_token"));
        if (accessList == null) {
            sendJson(exchange, 401, Map.of("error", "invalid access token"));
        } else {
            sendJson(exchange, 200, accessList);
        }
    }

    private static Map<String, String> decodeQuery(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        sendText(exchange, code, "application/json", Json.write(value));
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Minimal JSON reader/writer (objects as maps, arrays as lists, numbers as Long or Double). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skip();
            if (json.i != text.length()) throw new IllegalArgumentException("trailing text at " + json.i);
            return value;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("'}' expected at " + (i - 1));
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("']' expected at " + (i - 1));
                return list;
            } else if (c == '"') {
                return string();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int begin = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(begin, i);
            if (number.isEmpty()) throw new IllegalArgumentException("value expected at " + begin);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("'" + c + "' expected at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            char c;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return sb.append('}').toString();
            } else if (value instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append(write(item));
                }
                return sb.append(']').toString();
            } else if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                return sb.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
