// Stands in for the app's backend site and its video host, which can't be reached from here: every route of
// WebAPIInterface (JWT token, register, subscription status and create, the catalogue JSON, trees, completed
// classes, favourites, mailing-list subscribe) and the video files (.mp4 downloads, the .m3u8 stream and its
// segments), served on loopback from per-user state in memory. Nothing here grants a subscription: only a
// test's own call to grantSubscription does.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** The routes, relative to the base URL exactly as WebAPIInterface writes them. */
    static final String CATALOGUE = "DataModel/CategoriesProgramsClasses.json";
    static final String TOKEN = "wp-json/jwt-auth/v1/token";
    static final String REGISTER = "wp-json/wp/v2/user/register";
    static final String MAILING_LIST = "wp-json/subscribe/activecampaign";
    static final String TOTAL_TREES = "wp-json/wp/v2/plantatree";
    static final String USER_TREES = "wp-json/wp/v2/user/plantatree";
    static final String CLASSES = "wp-json/wp/v2/user/classes";
    static final String FAVORITES = "wp-json/wp/v2/user/favorites";
    static final String SUBSCRIPTION = "wp-json/wp/v2/user/subscription";
    static final String SUBSCRIPTION_CREATE = "wp-json/wp/v2/user/subscription/create";

    /** Video files: any prefix, then <folder>/<id>.mp4, <folder>/<id>.m3u8 or the stream's <folder>/<id>-<n>.ts. */
    private static final Pattern VIDEO = Pattern.compile("(?:.*/)?([^/]+)/([^/]+?)(?:-(\\d{1,6})\\.(ts)|\\.(mp4|m3u8))");
    private static final Pattern IMAGE = Pattern.compile("images/([A-Za-z0-9._-]+)\\.png");
    /**
     * Only one bytes=first-last or bytes=first- range matches. A suffix range such as bytes=-500,
     * or a list of several ranges, gets the whole file with 200. An HTTP file host would answer
     * that suffix range with 206 and the file's last 500 bytes.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** Each stream segment stands for one minute of the class. */
    private static final int SEGMENT_SECONDS = 60;

    private static final class User {
        final String username;
        final String email;
        final String password;
        final List<String> completed = new ArrayList<>();
        JsonArray favorites = new JsonArray();
        int trees;
        boolean subscribed;
        String subscriptionType = "none";

        User(String username, String email, String password) {
            this.username = username;
            this.email = email;
            this.password = password;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject catalogue;
    /** "<folder>/<videoID>" of every class and teaser in the catalogue, to its duration in minutes. */
    private final Map<String, Integer> videos = new HashMap<>();
    /** Keyed by the lower-cased username: names are unique regardless of case. */
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Map<String, String>> receipts = new ArrayList<>();
    private final List<Map<String, String>> signups = new ArrayList<>();
    private int totalTrees;
    private HttpServer http;
    private ExecutorService executor;

    public BackendServer() {
        InputStream in = BackendServer.class.getResourceAsStream("/catalogue.json");
        if (in == null) throw new IllegalStateException("catalogue.json is not on the class path");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            catalogue = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement category : catalogue.getAsJsonArray("categories")) {
            for (JsonElement p : category.getAsJsonObject().getAsJsonArray("programs")) {
                JsonObject program = p.getAsJsonObject();
                String folder = program.get("folderName").getAsString();
                JsonArray classes = program.getAsJsonArray("classes");
                for (JsonElement c : classes) {
                    videos.put(folder + "/" + c.getAsJsonObject().get("videoID").getAsString(),
                            c.getAsJsonObject().get("classDuration").getAsInt());
                }
                // A teaser that is no class of the program lasts as long as its first class.
                videos.putIfAbsent(folder + "/" + program.get("teaserVideoID").getAsString(),
                        classes.size() == 0 ? 1 : classes.get(0).getAsJsonObject().get("classDuration").getAsInt());
            }
        }
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/": the API base and the video host. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in listening on " + server.getBaseUrl());
    }

    // ---- Test-side calls: the only way a subscription is granted ----

    /** Makes the user a member, of "google", "amazon", "ios" or "website". */
    public synchronized void grantSubscription(String username, String type) {
        User user = requireUser(username);
        user.subscribed = true;
        user.subscriptionType = type;
    }

    /** Ends the membership; the type stays, so the status names what lapsed. */
    public synchronized void revokeSubscription(String username) {
        requireUser(username).subscribed = false;
    }

    /** Creates an account as the register route does; throws if the name or email is taken. */
    public synchronized void addUser(String username, String email, String password) {
        String error = register(username, email, password);
        if (error != null) throw new IllegalArgumentException(error);
    }

    /** A token as the token route gives it, or null for an unknown user or wrong password. */
    public synchronized String login(String username, String password) {
        User user = users.get(key(username));
        return user != null && user.password.equals(password) ? issueToken(user) : null;
    }

    /** Receipts posted to the create-subscription route: username, store ("google"/"amazon"), receipt. */
    public synchronized List<Map<String, String>> getReceivedReceipts() {
        return copy(receipts);
    }

    /** Mailing-list subscriptions received: fname, email, list, tag. */
    public synchronized List<Map<String, String>> getMailingListSignups() {
        return copy(signups);
    }

    public synchronized List<String> getCompletedClasses(String username) {
        return new ArrayList<>(requireUser(username).completed);
    }

    public synchronized List<String> getFavorites(String username) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : requireUser(username).favorites) list.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
        return list;
    }

    public synchronized int getUserTrees(String username) {
        return requireUser(username).trees;
    }

    public synchronized int getTotalTrees() {
        return totalTrees;
    }

    public synchronized boolean hasSubscription(String username) {
        return requireUser(username).subscribed;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            reply = route(exchange.getRequestMethod(), path, exchange);
        } catch (IllegalStateException | com.google.gson.JsonParseException e) {
            reply = error(400, "rest_invalid_json", "The request body could not be read: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, "internal_error", String.valueOf(e));
        }
        try {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
            if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, HttpExchange exchange) throws IOException {
        boolean get = "GET".equals(method) || "HEAD".equals(method);
        boolean post = "POST".equals(method);
        if (get && path.equals(CATALOGUE)) return json(200, withAbsoluteUrls(catalogue.deepCopy()));
        if (get && path.equals(TOTAL_TREES)) {
            synchronized (this) {
                return json(200, total(totalTrees));
            }
        }
        if (post && path.equals(TOKEN)) return token(form(exchange));
        if (post && path.equals(REGISTER)) return signUp(form(exchange));
        if (post && path.equals(MAILING_LIST)) return subscribeToMailingList(form(exchange));
        boolean userRoute = path.equals(USER_TREES) || path.equals(CLASSES) || path.equals(FAVORITES)
                || path.equals(SUBSCRIPTION) || path.equals(SUBSCRIPTION_CREATE);
        if (userRoute && (get || post)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                String header = exchange.getRequestHeaders().getFirst("Authorization");
                String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
                if (token.isEmpty()) {
                    return error(403, "bad_auth_header", "Authorization header missing or without a token.");
                }
                User user = tokens.containsKey(token) ? users.get(tokens.get(token)) : null;
                if (user == null) return error(403, "invalid_token", "The token is not valid. Please log in again.");
                Reply reply = userRoute(get, path, user, body);
                if (reply != null) return reply;
            }
        }
        if (get) {
            Matcher image = IMAGE.matcher(path);
            if (image.matches()) return new Reply(200, "image/png", png(image.group(1)));
            Matcher video = VIDEO.matcher(path);
            if (video.matches()) {
                Reply reply = video(video, exchange.getRequestHeaders().getFirst("Range"));
                if (reply != null) return reply;
            }
        }
        return error(404, "rest_no_route", "No route was found matching the URL and request method: " + method + " /" + path);
    }

    /** Null when the method doesn't fit the path. */
    private Reply userRoute(boolean get, String path, User user, String body) {
        switch (path) {
            case USER_TREES:
                return get ? json(200, total(user.trees)) : null;
            case SUBSCRIPTION:
                return get ? json(200, subscriptionStatus(user)) : null;
            case SUBSCRIPTION_CREATE:
                if (get) return null;
                // The receipt can't be verified here: it is recorded, and the status is answered unchanged.
                Map<String, String> fields = parseForm(body);
                Map<String, String> receipt = new LinkedHashMap<>();
                receipt.put("username", user.username);
                receipt.put("store", fields.containsKey("amazonEncryptedReceipt") ? "amazon" : "google");
                receipt.put("receipt", fields.containsKey("amazonEncryptedReceipt")
                        ? fields.get("amazonEncryptedReceipt") : fields.get("googleEncryptedReceipt"));
                receipts.add(receipt);
                return json(200, subscriptionStatus(user));
            case CLASSES:
                if (!get) {
                    JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
                    JsonElement videoID = posted.get("videoID");
                    if (videoID == null || videoID.isJsonNull() || videoID.getAsString().isEmpty()) {
                        return error(400, "rest_missing_callback_param", "Missing parameter: videoID");
                    }
                    JsonElement plant = posted.get("plantaTree");
                    // A class counts once; its first completion with plantaTree plants the user's tree.
                    if (!user.completed.contains(videoID.getAsString())) {
                        user.completed.add(videoID.getAsString());
                        if (plant != null && !plant.isJsonNull() && Boolean.parseBoolean(plant.getAsString())) {
                            user.trees++;
                            totalTrees++;
                        }
                    }
                }
                JsonObject completed = new JsonObject();
                completed.add("completedClassesArray", gson.toJsonTree(user.completed));
                return json(200, completed);
            case FAVORITES:
                if (!get) {
                    JsonElement posted = JsonParser.parseString(body).getAsJsonObject().get("favorites");
                    if (posted == null || !posted.isJsonArray()) {
                        return error(400, "rest_missing_callback_param", "Missing parameter: favorites");
                    }
                    user.favorites = posted.getAsJsonArray().deepCopy();
                }
                return json(200, user.favorites);
            default:
                return null;
        }
    }

    private synchronized Reply token(Map<String, String> fields) {
        String username = fields.getOrDefault("username", "");
        String password = fields.getOrDefault("password", "");
        if (username.isEmpty()) return error(403, "empty_username", "The username field is empty.");
        if (password.isEmpty()) return error(403, "empty_password", "The password field is empty.");
        User user = users.get(key(username));
        if (user == null) return error(403, "invalid_username", "Unknown username " + username + ". Check again or register.");
        if (!user.password.equals(password)) {
            return error(403, "incorrect_password", "The password you entered for the username " + username + " is incorrect.");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("token", issueToken(user));
        reply.addProperty("user_email", user.email);
        reply.addProperty("user_nicename", user.username.toLowerCase(Locale.ROOT));
        reply.addProperty("user_display_name", user.username);
        return json(200, reply);
    }

    private synchronized Reply signUp(Map<String, String> fields) {
        String username = fields.getOrDefault("username", "").trim();
        String error = register(username, fields.getOrDefault("email", "").trim(), fields.getOrDefault("password", ""));
        if (error != null) return error(400, error.substring(0, error.indexOf(':')), error.substring(error.indexOf(':') + 2));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("message", "User '" + username + "' Registration was Successful");
        return json(200, reply);
    }

    /** Null when registered, else "code: message". */
    private String register(String username, String email, String password) {
        if (username.isEmpty()) return "empty_username: Username field is required.";
        if (email.isEmpty()) return "empty_email: Email field is required.";
        if (password.isEmpty()) return "empty_password: Password field is required.";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "invalid_email: The email address isn't correct.";
        if (users.containsKey(key(username))) return "existing_user_login: Sorry, that username already exists!";
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) return "existing_user_email: Sorry, that email address is already used!";
        }
        users.put(key(username), new User(username, email, password));
        return null;
    }

    private synchronized Reply subscribeToMailingList(Map<String, String> fields) {
        String email = fields.getOrDefault("email", "").trim();
        JsonObject reply = new JsonObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            reply.addProperty("result_code", 0);
            reply.addProperty("result_message", "Contact Email Address is not valid.");
            reply.addProperty("result_output", "json");
            return json(200, reply);
        }
        // One subscriber id per email address, counted in order of first sign-up.
        List<String> emails = new ArrayList<>();
        for (Map<String, String> s : signups) {
            if (!emails.contains(s.get("email").toLowerCase(Locale.ROOT))) emails.add(s.get("email").toLowerCase(Locale.ROOT));
        }
        boolean known = emails.contains(email.toLowerCase(Locale.ROOT));
        Map<String, String> signup = new LinkedHashMap<>();
        for (String name : new String[]{"fname", "email", "list", "tag"}) signup.put(name, fields.getOrDefault(name, "").trim());
        signups.add(signup);
        reply.addProperty("subscriber_id", known ? emails.indexOf(email.toLowerCase(Locale.ROOT)) + 1 : emails.size() + 1);
        reply.addProperty("sendlast_should", 0);
        reply.addProperty("sendlast_did", 0);
        reply.addProperty("result_code", 1);
        reply.addProperty("result_message", known ? "Contact updated in list " + signup.get("list") : "Contact added to list " + signup.get("list"));
        reply.addProperty("result_output", "json");
        return json(200, reply);
    }

    private JsonObject subscriptionStatus(User user) {
        JsonObject status = new JsonObject();
        JsonArray has = new JsonArray();
        has.add(user.subscribed ? "1" : "0");
        JsonArray type = new JsonArray();
        type.add(user.subscriptionType);
        status.add("hasSubscription", has);
        status.add("subscriptionType", type);
        return status;
    }

    // ---- Files ----

    /** Null when the catalogue has no such video (or segment). */
    private Reply video(Matcher m, String range) {
        Integer minutes = videos.get(m.group(1) + "/" + m.group(2));
        if (minutes == null) return null;
        String name = m.group(1) + "/" + m.group(2);
        switch (m.group(4) != null ? m.group(4) : m.group(5)) {
            case "m3u8": {
                StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                        .append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
                for (int i = 0; i < Math.max(1, minutes); i++) {
                    playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n")
                            .append(m.group(2)).append('-').append(i).append(".ts\n");
                }
                playlist.append("#EXT-X-ENDLIST\n");
                return new Reply(200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
            }
            case "ts": {
                if (Integer.parseInt(m.group(3)) >= Math.max(1, minutes)) return null;
                // MPEG-TS null packets: 188 bytes each, sync byte 0x47, PID 0x1FFF.
                byte[] ts = new byte[188 * 16];
                // Every segment of every class is this same run of null packets, which carry no
                // audio or video, so a player sees the stream's timing but never a picture.
                for (int i = 0; i < ts.length; i += 188) {
                    ts[i] = 0x47;
                    ts[i + 1] = 0x1F;
                    ts[i + 2] = (byte) 0xFF;
                    ts[i + 3] = 0x10;
                    for (int j = 4; j < 188; j++) ts[i + j] = (byte) 0xFF;
                }
                return new Reply(200, "video/mp2t", ts);
            }
            default:
                return ranged(mp4(name, minutes), range);
        }
    }

    /** An ftyp box and a free box of bytes drawn from the file's name: 1 KB a minute of class, at least 4 KB. */
    private static byte[] mp4(String name, int minutes) {
        // The file holds an ftyp box and a free box and nothing else, with no movie box, so it
        // downloads like a video but no player can play it. A 30-minute class gives 30720 bytes,
        // and the free box claims 30696 of them after the 24-byte ftyp.
        byte[] file = new byte[1024 * Math.max(4, minutes)];
        new Random(name.hashCode()).nextBytes(file);
        byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(ftyp, 0, file, 0, ftyp.length);
        int free = file.length - ftyp.length;
        byte[] header = {(byte) (free >>> 24), (byte) (free >>> 16), (byte) (free >>> 8), (byte) free, 'f', 'r', 'e', 'e'};
        System.arraycopy(header, 0, file, ftyp.length, header.length);
        return file;
    }

    /** Answers "Range: bytes=a-b" with the part asked for, as a file host does. */
    private static Reply ranged(byte[] file, String range) {
        Matcher r = range == null ? null : RANGE.matcher(range.trim());
        if (r == null || !r.matches()) {
            Reply reply = new Reply(200, "video/mp4", file);
            reply.headers.put("Accept-Ranges", "bytes");
            return reply;
        }
        long from = Long.parseLong(r.group(1));
        long to = r.group(2).isEmpty() ? file.length - 1 : Math.min(Long.parseLong(r.group(2)), file.length - 1);
        if (from >= file.length || from > to) {
            Reply reply = new Reply(416, "video/mp4", new byte[0]);
            reply.headers.put("Content-Range", "bytes */" + file.length);
            return reply;
        }
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(file, (int) from, part, 0, part.length);
        Reply reply = new Reply(206, "video/mp4", part);
        reply.headers.put("Accept-Ranges", "bytes");
        reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        return reply;
    }

    /** A 16x9 picture of one colour taken from the name. */
    private static byte[] png(String name) throws IOException {
        // Any name that fits the image pattern gets a picture, so this host never answers 404 for
        // a missing image as a real file host would.
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int x = 0; x < 16; x++) for (int y = 0; y < 9; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The catalogue keeps image paths relative; the app expects absolute URLs, on this server. */
    private JsonElement withAbsoluteUrls(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) withAbsoluteUrls(e);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                JsonElement value = e.getValue();
                if (e.getKey().endsWith("URL") && value.isJsonPrimitive() && !value.getAsString().startsWith("http")) {
                    e.setValue(gson.toJsonTree(getBaseUrl() + value.getAsString()));
                } else {
                    withAbsoluteUrls(value);
                }
            }
        }
        return element;
    }

    // ---- Helpers ----

    private String issueToken(User user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        // The token is 24 random bytes, not a signed JWT: it holds no claims and never expires. It
        // is valid only while this server's in-memory token map holds it, so a restart drops every
        // login.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, key(user.username));
        return token;
    }

    private User requireUser(String username) {
        User user = users.get(key(username));
        if (user == null) throw new IllegalArgumentException("No user " + username);
        return user;
    }

    private static String key(String username) {
        return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
    }

    private static JsonObject total(int trees) {
        JsonObject total = new JsonObject();
        total.addProperty("total", String.valueOf(trees));
        return total;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> m : list) copy.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
        return copy;
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** The error shape of ErrorResponse and GetJWTTokenErrorResponse: code, message, data.status. */
    private Reply error(int status, String code, String message) {
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("data", data);
        return json(status, error);
    }
}
