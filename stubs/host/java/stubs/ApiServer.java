/*
 * Stand-in for the works council's web server: the REST API that service/RestService.java names
 * (under /api/ and /anonymous/), the e-ticket PDFs, the SSO page, the site pages the DNS URLs point
 * to and the store page the AppUpdater stand-in reads. Written from the app's calls, not from the
 * real server. JDK HTTP server on 127.0.0.1, port chosen at start; content read from a data
 * directory (stubs/data), where "{base}" stands for this server's address.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final Pattern USER = Pattern.compile("infopersonnelles/(\\d+)\\.json");
    private static final Pattern ORDERS = Pattern.compile("commandes/elements/(\\d+)/page/(\\d+)/timestamp/(\\d+)\\.json");
    private static final String APP_SCHEME_URL = "lunabee.landaza://app.landaza.com/?appToken=";

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    // Issued token -> member name
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private ApiServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static ApiServer start(File dataDir) throws IOException {
        ApiServer api = new ApiServer(dataDir);
        api.server.start();
        return api;
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring("/api/".length()));
            } else if (path.startsWith("/anonymous/")) {
                api(ex, path.substring("/anonymous/".length()));
            } else if (path.startsWith("/ebillets/")) {
                ticket(ex);
            } else if (path.equals("/sso")) {
                sso(ex);
            } else if (path.startsWith("/site/")) {
                send(ex, 200, "text/html; charset=utf-8", page(path, ""));
            } else if (path.equals("/store/apps/details")) {
                store(ex);
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (IOException | RuntimeException e) {
            // A data file missing or not readable
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String route) throws IOException {
        String method = ex.getRequestMethod();
        if (route.equals("login_check") && method.equals("POST")) {
            login(ex);
            return;
        }
        if (!method.equals("GET")) {
            send(ex, 405, "text/plain", "Method not allowed");
            return;
        }
        String member = member(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m;
        if ((m = USER.matcher(route)).matches()) {
            if (member == null) {
                send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
                return;
            }
            JsonArray result = new JsonArray();
            JsonElement profile = json("profiles.json").getAsJsonObject().get(member);
            if (profile != null && updated(profile) > Long.parseLong(m.group(1)))
                result.add(profile);
            sendJson(ex, result, true);
        } else if ((m = ORDERS.matcher(route)).matches()) {
            if (member == null) {
                send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
                return;
            }
            int perPage = Integer.parseInt(m.group(1));
            int page = Integer.parseInt(m.group(2));
            long since = Long.parseLong(m.group(3));
            if (perPage < 1 || page < 1) {
                send(ex, 400, "text/plain", "Bad page");
                return;
            }
            JsonArray changed = new JsonArray();
            for (JsonElement order : ordersOf(member))
                if (updated(order) > since)
                    changed.add(order);
            JsonArray commandes = new JsonArray();
            for (int i = (page - 1) * perPage; i < Math.min(page * perPage, changed.size()); i++)
                commandes.add(changed.get(i));
            JsonObject result = new JsonObject();
            result.addProperty("synchroMeyclub", true);
            result.add("commandes", commandes);
            sendJson(ex, result, true);
        } else if (route.equals("accueil.json") || route.equals("infoflash.json")
                || route.equals("menu.json") || route.equals("connexion-obligatoire.json")
                || route.equals("single-sign-on-url")) {
            // Open to all; a token, when one is sent, must be one this server issued
            if (auth != null && member == null) {
                send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}");
                return;
            }
            sendJson(ex, json(route), false);
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private void login(HttpExchange ex) throws IOException {
        String username = null;
        String password = null;
        try {
            JsonObject body = new JsonParser().parse(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            username = body.has("_username") ? body.get("_username").getAsString() : null;
            password = body.has("_password") ? body.get("_password").getAsString() : null;
        } catch (RuntimeException ignored) {
            // Not a JSON object: refused below like a wrong password
        }
        if (!isMember(username, password)) {
            send(ex, 401, "application/json", "{\"code\":401,\"message\":\"Bad credentials\"}");
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("token", issueToken(username));
        sendJson(ex, result, false);
    }

    /** GET shows the sign-in form; POST checks it and sends the browser to the app's scheme with a fresh token. */
    private void sso(HttpExchange ex) throws IOException {
        String form = "<form method=\"post\" action=\"/sso\">"
                + "<input name=\"username\" placeholder=\"Identifiant\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"Mot de passe\">"
                + "<button type=\"submit\">Se connecter</button></form>";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> fields = new HashMap<>();
            for (String pair : new String(read(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String username = fields.get("username");
            String password = fields.get("password");
            if (password != null && isMember(username, sha512(password))) {
                ex.getResponseHeaders().set("Location", APP_SCHEME_URL + issueToken(username));
                send(ex, 302, "text/plain", "");
                return;
            }
            send(ex, 401, "text/html; charset=utf-8", page("Connexion", "<p>Identifiant ou mot de passe incorrect.</p>" + form));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", page("Connexion", form));
    }

    /** An e-ticket named in one of the member's orders, as a one-page PDF made from its product and file name. */
    private void ticket(HttpExchange ex) throws IOException {
        String member = member(ex);
        if (member == null) {
            send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        String url = baseUrl() + ex.getRequestURI().getPath();
        for (JsonElement order : ordersOf(member)) {
            for (JsonElement product : order.getAsJsonObject().getAsJsonArray("products")) {
                for (JsonElement ticket : product.getAsJsonObject().getAsJsonArray("eBillets")) {
                    if (ticket.getAsString().equals(url)) {
                        String name = url.substring(url.lastIndexOf('/') + 1);
                        byte[] pdf = pdf(product.getAsJsonObject().get("label").getAsString(), "E-billet " + name);
                        ex.getResponseHeaders().set("Content-Type", "application/pdf");
                        ex.sendResponseHeaders(200, pdf.length);
                        try (OutputStream out = ex.getResponseBody()) {
                            out.write(pdf);
                        }
                        return;
                    }
                }
            }
        }
        send(ex, 404, "text/plain", "Not found");
    }

    private void store(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String id = null;
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith("id="))
                    id = pair.substring(3);
        File file = id != null && id.matches("[A-Za-z0-9._]+") ? new File(dataDir, "store/" + id + ".html") : null;
        if (file == null || !file.isFile()) {
            send(ex, 404, "text/html; charset=utf-8", page("Introuvable", ""));
            return;
        }
        send(ex, 200, "text/html; charset=utf-8", text(file));
    }

    private boolean isMember(String username, String passwordSha512) throws IOException {
        if (username == null || passwordSha512 == null)
            return false;
        for (JsonElement m : json("members.json").getAsJsonArray()) {
            JsonObject member = m.getAsJsonObject();
            if (member.get("username").getAsString().equals(username)
                    && member.get("sha512").getAsString().equals(passwordSha512))
                return true;
        }
        return false;
    }

    private String issueToken(String username) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, username);
        return token;
    }

    /** The member whose issued token the request carries as "Bearer <token>", or null. */
    private String member(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer "))
            return null;
        return tokens.get(auth.substring("Bearer ".length()).trim());
    }

    private JsonArray ordersOf(String member) throws IOException {
        JsonElement orders = json("orders.json").getAsJsonObject().get(member);
        return orders != null ? orders.getAsJsonArray() : new JsonArray();
    }

    private static long updated(JsonElement item) {
        JsonElement updated = item.getAsJsonObject().get("updated");
        return updated != null ? updated.getAsLong() : 0;
    }

    private JsonElement json(String name) throws IOException {
        return new JsonParser().parse(text(new File(dataDir, name)));
    }

    private String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", baseUrl());
    }

    private void sendJson(HttpExchange ex, JsonElement body, boolean withTimestamp) throws IOException {
        if (withTimestamp)
            ex.getResponseHeaders().set("X-server-timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
    }

    private static String page(String title, String body) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>"
                + t + "</h1>" + body + "</body></html>";
    }

    /** A one-page PDF 1.4 showing two lines in Helvetica (WinAnsi, so accented labels show). */
    private static byte[] pdf(String line1, String line2) {
        String content = "BT /F1 16 Tf 40 110 Td (" + pdfText(line1) + ") Tj 0 -30 Td (" + pdfText(line2) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 200] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        // One byte per character, so the offsets above are byte offsets
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\')
                out.append('\\');
            out.append(c < 256 ? c : '?');
        }
        return out.toString();
    }

    private static String sha512(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes)
            out.append(String.format("%02x", b));
        return out.toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
