/* Stand-in for the app's web API (the REST API at Preferences.getBaseUrl(), which the player
 * library's VHXClient also calls, plus the stats pixel and the player analytics collector): a small
 * HTTP server over the JDK's com.sun.net.httpserver and Gson. It serves every endpoint the app
 * calls from the seed data in seed.json (classpath resource "seed.json" or "apistub/seed.json",
 * else the file stubs/apistub/seed.json under the working directory) and keeps accounts, tokens,
 * TV codes, e-mailed sign-in links, comments, watchlists, play states and analytics events in
 * memory. Endpoints under /_stub/ do what a person does outside the app: POST
 * /_stub/click?email= uses the e-mailed sign-in link, POST /_stub/activate?code=&email= activates a
 * TV code on the web page, POST /_stub/expire_tokens expires every access token, GET /_stub/events
 * lists the recorded analytics events.
 * List replies: {"total":N,"count":n,"_links":{...},"_embedded":{"<name>":[...]}}; in mixed lists
 * a collection has a "type" member and a video has none (see tv.vhx.api.ListHolderDeserializer). */
package apistub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    private static final int PER_PAGE = 50;
    private static final int MAX_PER_PAGE = 500;
    private static final int TOKEN_LIFETIME_SECONDS = 7200;
    private static final String SCOPE = "read write";
    private static final Pattern ID_AT_END = Pattern.compile("(\\d+)/*$");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final int requestedPort;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    // Seed (catalog is read-only, accounts change)
    private final Seed seed;
    private final Map<Long, Video> videos = new LinkedHashMap<>();
    /** How long the DRM licences issued from now on last (2 days; /_stub/license_seconds changes it). */
    private volatile long licenseSeconds = 172800;
    private final Map<Long, Coll> collections = new LinkedHashMap<>();
    private final Map<Long, Pkg> packages = new LinkedHashMap<>();
    private final Map<Long, Customer> customers = new LinkedHashMap<>();
    /** video id -> the collection holding it (season or playlist), for the metadata names */
    private final Map<Long, Coll> videoParent = new HashMap<>();
    /** season id -> series */
    private final Map<Long, Coll> seasonSeries = new HashMap<>();

    // In-memory state
    private final Map<String, Token> tokensByAccess = new HashMap<>();
    private final Map<String, Token> tokensByRefresh = new HashMap<>();
    private final Map<String, TvCode> codes = new HashMap<>();
    private final Map<String, PendingLogin> logins = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    /** customer id -> video ids, most recently added first */
    private final Map<Long, List<Long>> watchlists = new HashMap<>();
    /** customer id -> video id -> play state */
    private final Map<Long, Map<Long, PlayState>> playStates = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final Map<String, byte[]> mediaCache = new HashMap<>();
    private long nextCustomerId = 1000;
    private long nextCommentId = 1000;

    public ApiServer(int port) {
        this.requestedPort = port;
        this.seed = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson(readSeed(), Seed.class);
        index();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer apiServer = new ApiServer(port);
        apiServer.start();
        System.out.println("API stand-in listening on " + apiServer.getBaseUrl());
    }

    public void start() {
        try {
            // Started again after a stop, it takes the port it had (its state is kept), as a server back online.
            int port = baseUrl != null ? java.net.URI.create(baseUrl).getPort() : requestedPort;
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    // Seed ----------------------------------------------------------------------------------------

    private static String readSeed() {
        try {
            for (String name : new String[]{"/seed.json", "/apistub/seed.json"}) {
                InputStream in = ApiServer.class.getResourceAsStream(name);
                if (in != null) {
                    try {
                        return new String(readAll(in), StandardCharsets.UTF_8);
                    } finally {
                        in.close();
                    }
                }
            }
            Path file = Paths.get("stubs", "apistub", "seed.json");
            if (Files.exists(file)) {
                return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("seed.json not found on the class path nor at " + Paths.get("stubs/apistub/seed.json").toAbsolutePath());
    }

    private void index() {
        for (Video v : seed.videos) {
            videos.put(v.id, v);
        }
        for (Coll c : seed.collections) {
            collections.put(c.id, c);
        }
        for (Coll c : seed.collections) {
            for (Item item : c.items) {
                if (item.video != null && !"category".equals(c.type) && !videoParent.containsKey(item.video)) {
                    videoParent.put(item.video, c);
                }
                if (item.collection != null && "series".equals(c.type)) {
                    seasonSeries.put(item.collection, c);
                }
            }
        }
        for (Pkg p : seed.packages) {
            packages.put(p.id, p);
        }
        for (Customer c : seed.customers) {
            customers.put(c.id, c);
        }
        for (SeedComment sc : seed.comments) {
            Comment c = new Comment();
            c.id = sc.id;
            c.videoId = sc.video;
            c.customerId = sc.customer;
            c.parentId = sc.parent;
            c.content = sc.content;
            c.createdAt = parseDate(sc.createdAt);
            comments.add(c);
            nextCommentId = Math.max(nextCommentId, c.id + 1);
        }
        for (SeedWatchlist w : seed.watchlists) {
            watchlists.put(w.customer, new ArrayList<>(w.videos));
        }
        for (SeedPlayState s : seed.playStates) {
            Video v = videos.get(s.video);
            PlayState state = new PlayState();
            state.timecode = s.timecode;
            state.duration = v != null ? v.duration : s.timecode;
            state.completed = s.completed;
            state.updatedAt = parseDate(s.updatedAt);
            playStatesOf(s.customer).put(s.video, state);
        }
    }

    // HTTP ----------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Request request = null;
        try {
            request = read(exchange);
            synchronized (lock) {
                reply = route(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "server_error", String.valueOf(e));
        }
        write(exchange, request, reply);
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod().toUpperCase(Locale.US);
        String path = exchange.getRequestURI().getRawPath();
        r.path = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        r.segments = r.path.length() <= 1 ? new String[0] : r.path.substring(1).split("/");
        for (int i = 0; i < r.segments.length; i++) {
            r.segments[i] = decode(r.segments[i]);
        }
        parseForm(exchange.getRequestURI().getRawQuery(), r.query);
        r.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        r.range = exchange.getRequestHeaders().getFirst("Range");
        r.customData = exchange.getRequestHeaders().getFirst("dt-custom-data");
        byte[] raw = readAll(exchange.getRequestBody());
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (text.isEmpty()) {
            r.body = new JsonObject();
        } else if (text.startsWith("{") || (type != null && type.contains("json"))) {
            JsonElement parsed = new JsonParser().parse(text);
            r.body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } else {
            Map<String, List<String>> form = new LinkedHashMap<>();
            parseForm(text, form);
            r.body = new JsonObject();
            for (Map.Entry<String, List<String>> e : form.entrySet()) {
                r.body.addProperty(e.getKey(), e.getValue().get(e.getValue().size() - 1));
            }
        }
        return r;
    }

    private void write(HttpExchange exchange, Request request, Reply reply) throws IOException {
        byte[] body = reply.body;
        int status = reply.status;
        if (reply.rangeable) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            Matcher m = request != null && request.range != null ? RANGE.matcher(request.range) : null;
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                int length = body.length;
                int from;
                int to;
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, length - Integer.parseInt(m.group(2)));
                    to = length - 1;
                } else {
                    from = Integer.parseInt(m.group(1));
                    to = m.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Integer.parseInt(m.group(2)));
                }
                if (from >= length || from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
                byte[] part = new byte[to - from + 1];
                System.arraycopy(body, from, part, 0, part.length);
                body = part;
                status = 206;
            }
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (body == null || status == 204 || "HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    // Routing -------------------------------------------------------------------------------------

    private Reply route(Request r) {
        String[] s = r.segments;
        String first = s.length > 0 ? s[0] : "";
        switch (first) {
            case "oauth":
                return oauth(r);
            case "login":
                return login(r);
            case "pixel.gif":
                return recordEvent(r, "pixel");
            case "events":
                return recordEvent(r, "player");
            case "media":
            case "images":
            case "subtitles":
                return mediaFile(r);
            case "drm":
                return license(r);
            case "_stub":
                return stub(r);
            default:
                Token token = authenticate(r);
                if (token == null) {
                    return error(401, "invalid_token", "The access token is missing, unknown or expired.");
                }
                Reply reply = api(r, token);
                if (token.customerId != 0 && !reply.headers.containsKey("X-User-Id")) {
                    reply.headers.put("X-User-Id", String.valueOf(token.customerId));
                }
                return reply;
        }
    }

    private Reply api(Request r, Token token) {
        String[] s = r.segments;
        String first = s.length > 0 ? s[0] : "";
        Customer customer = customers.get(token.customerId);
        boolean get = "GET".equals(r.method) || "HEAD".equals(r.method);
        switch (first) {
            case "library":
                if (get && s.length == 1) return library(r, customer);
                break;
            case "packages":
                if (get && s.length == 2) return packageVideos(r, customer, idOf(s[1]));
                break;
            case "products":
                if (get && s.length == 2 && idOf(s[1]) == seed.product.id) return json(200, productJson(customer));
                break;
            case "videos":
                if (get && s.length == 1) return videoList(r, customer);
                if (get && s.length == 2) return video(customer, idOf(s[1]));
                if (get && s.length == 3 && "files".equals(s[2])) return videoFiles(r, customer, idOf(s[1]));
                break;
            case "collections":
                if (get && s.length == 1) return collectionList(r, customer);
                if (get && s.length == 2) return collection(idOf(s[1]));
                if (get && s.length == 3 && "items".equals(s[2])) return collectionItems(r, customer, idOf(s[1]));
                if (get && s.length == 3 && "watching".equals(s[2])) return collectionWatching(r, customer, idOf(s[1]));
                break;
            case "browse":
                if (get && s.length == 1) return browse(r, customer);
                break;
            case "me":
                if (s.length == 1 && get) return me(r, customer);
                if (s.length == 2 && "watching".equals(s[1]) && get) return watching(r, customer);
                if (s.length == 2 && "watchlist".equals(s[1])) return watchlist(r, customer);
                break;
            case "customers":
                if (s.length == 1 && get) return customerCount(r);
                if (s.length == 1 && "POST".equals(r.method)) return createCustomer(r, token);
                if (s.length == 2 && "find_by_billing".equals(s[1]) && "POST".equals(r.method)) return findByBilling(r, token);
                break;
            case "comments":
                if (s.length == 1 && get) return commentList(r, customer);
                if (s.length == 1 && "POST".equals(r.method)) return postComment(r, customer);
                if (s.length == 2 && get) return commentReplies(r, customer, idOf(s[1]));
                break;
            case "settings":
                if (s.length == 1 && "PUT".equals(r.method)) return settings(r, customer);
                break;
            case "devices":
                if (s.length == 1 && "POST".equals(r.method)) return device(r, customer);
                break;
            default:
                break;
        }
        return error(404, "not_found", r.method + " " + r.path + " is not an endpoint of this API.");
    }

    // OAuth ---------------------------------------------------------------------------------------

    private Reply oauth(Request r) {
        String[] s = r.segments;
        if (s.length == 2 && "token".equals(s[1]) && "POST".equals(r.method)) {
            return tokenGrant(r);
        }
        if (s.length == 2 && "codes".equals(s[1]) && "POST".equals(r.method)) {
            Client client = client(r.param("client_id"), r.param("client_secret"));
            if (client == null) {
                return error(401, "invalid_client", "Unknown client id or secret.");
            }
            TvCode code = new TvCode();
            do {
                code.code = randomCode();
            } while (codes.containsKey(code.code));
            code.clientId = client.clientId;
            codes.put(code.code, code);
            JsonObject o = new JsonObject();
            o.addProperty("code", code.code);
            o.addProperty("expires_in", 1800);
            return json(201, o);
        }
        if (s.length == 3 && "codes".equals(s[1]) && "GET".equals(r.method)) {
            TvCode code = codes.get(s[2].toUpperCase(Locale.US));
            Client client = client(r.param("client_id"), r.param("client_secret"));
            if (client == null) {
                return error(401, "invalid_client", "Unknown client id or secret.");
            }
            if (code == null || !code.clientId.equals(client.clientId)) {
                return error(404, "not_found", "Unknown code.");
            }
            if (code.customerId == 0) {
                // Not activated yet: no token, the TV keeps polling.
                JsonObject o = new JsonObject();
                o.addProperty("code", code.code);
                return json(200, o);
            }
            if (code.token == null) {
                code.token = issue(code.customerId, client.clientId, true);
            }
            return withUser(json(200, tokenJson(code.token)), code.customerId);
        }
        return error(404, "not_found", r.method + " " + r.path + " is not an endpoint of this API.");
    }

    private Reply tokenGrant(Request r) {
        String grant = r.param("grant_type");
        if ("refresh_token".equals(grant)) {
            Token old = tokensByRefresh.remove(r.param("refresh_token") == null ? "" : r.param("refresh_token"));
            if (old == null) {
                return error(400, "invalid_grant", "Unknown refresh token.");
            }
            tokensByAccess.remove(old.access);
            Token fresh = issue(old.customerId, old.clientId, true);
            return withUser(json(200, tokenJson(fresh)), fresh.customerId);
        }
        Client client = client(r.param("client_id"), r.param("client_secret"));
        if (client == null) {
            return error(401, "invalid_client", "Unknown client id or secret.");
        }
        if ("client_credentials".equals(grant)) {
            return json(200, tokenJson(issue(0, client.clientId, false)));
        }
        if ("password".equals(grant)) {
            Customer c = customerByEmail(r.param("username"));
            if (c == null || c.password == null || !c.password.equals(r.param("password"))) {
                return error(400, "invalid_grant", "The e-mail address or the password is wrong.");
            }
            return withUser(json(200, tokenJson(issue(c.id, client.clientId, true))), c.id);
        }
        return error(400, "unsupported_grant_type", "grant_type must be password, client_credentials or refresh_token.");
    }

    private Token issue(long customerId, String clientId, boolean withRefresh) {
        Token t = new Token();
        t.access = randomHex(32);
        t.refresh = withRefresh ? randomHex(32) : null;
        t.customerId = customerId;
        t.clientId = clientId;
        t.expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L;
        tokensByAccess.put(t.access, t);
        if (t.refresh != null) {
            tokensByRefresh.put(t.refresh, t);
        }
        return t;
    }

    private Token authenticate(Request r) {
        String header = r.authorization;
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        Token t = tokensByAccess.get(header.substring(7).trim());
        if (t == null || t.expired || t.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return t;
    }

    private JsonObject tokenJson(Token t) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", t.access);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", (int) Math.max(0, (t.expiresAt - System.currentTimeMillis()) / 1000));
        if (t.refresh != null) {
            o.addProperty("refresh_token", t.refresh);
        }
        o.addProperty("scope", SCOPE);
        o.addProperty("created_at", System.currentTimeMillis() / 1000);
        return o;
    }

    // E-mailed sign-in link -----------------------------------------------------------------------

    private Reply login(Request r) {
        String[] s = r.segments;
        if (!"POST".equals(r.method)) {
            return error(404, "not_found", r.method + " " + r.path + " is not an endpoint of this API.");
        }
        Client client = client(r.param("client_id"), r.param("client_secret"));
        if (client == null) {
            return error(401, "invalid_client", "Unknown client id or secret.");
        }
        String email = userEmail(r);
        if (s.length == 1) {
            Customer c = customerByEmail(email);
            if (c == null) {
                return error(404, "not_found", "No customer with this e-mail address.");
            }
            PendingLogin pending = new PendingLogin();
            pending.id = randomHex(16);
            pending.customerId = c.id;
            pending.clientId = client.clientId;
            logins.put(pending.id, pending);
            // 405: the sign-in link was e-mailed; status_url answers with a token once it is used.
            return json(405, loginPending(c, pending));
        }
        if (s.length == 3 && "status".equals(s[1])) {
            PendingLogin pending = logins.get(s[2]);
            if (pending == null) {
                return error(404, "not_found", "Unknown sign-in link.");
            }
            Customer c = customers.get(pending.customerId);
            if (email != null && !email.equalsIgnoreCase(c.email)) {
                return error(403, "forbidden", "The sign-in link belongs to another e-mail address.");
            }
            if (!pending.clicked) {
                return json(405, loginPending(c, pending));
            }
            if (pending.token == null) {
                pending.token = issue(c.id, pending.clientId, true);
            }
            return withUser(json(200, tokenJson(pending.token)), c.id);
        }
        return error(404, "not_found", r.method + " " + r.path + " is not an endpoint of this API.");
    }

    private JsonObject loginPending(Customer c, PendingLogin pending) {
        JsonObject user = new JsonObject();
        user.addProperty("name", c.name);
        user.addProperty("email", c.email);
        user.add("thumbnail", thumbnail("customers", c.id));
        JsonObject o = new JsonObject();
        o.add("user", user);
        o.addProperty("status_url", "/login/status/" + pending.id);
        o.addProperty("message", "A sign-in link was e-mailed to " + c.email + ".");
        return o;
    }

    private static String userEmail(Request r) {
        JsonElement user = r.body.get("user");
        if (user != null && user.isJsonObject() && user.getAsJsonObject().has("email")) {
            return user.getAsJsonObject().get("email").getAsString().trim();
        }
        String email = r.param("email");
        return email == null ? null : email.trim();
    }

    // Customers -----------------------------------------------------------------------------------

    private Reply customerCount(Request r) {
        Reply bad = checkProduct(r.q("product"));
        if (bad != null) {
            return bad;
        }
        String email = r.q("email");
        int count = 0;
        for (Customer c : customers.values()) {
            if (email != null && email.trim().equalsIgnoreCase(c.email) && hasAccess(c)) {
                count++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", count);
        o.addProperty("total", count);
        return json(200, o);
    }

    private Reply me(Request r, Customer c) {
        Reply bad = checkProduct(r.q("product"));
        if (bad != null) {
            return bad;
        }
        if (c == null) {
            return error(403, "forbidden", "Sign in first.");
        }
        if (r.q("product") != null && !hasAccess(c)) {
            return error(403, "not_subscribed", c.email + " has no subscription to " + seed.product.name + ".");
        }
        JsonObject o = customerJson(c);
        o.addProperty("count", hasAccess(c) ? 1 : 0);
        return json(200, o);
    }

    private Reply createCustomer(Request r, Token token) {
        Reply bad = checkProduct(r.param("product"));
        if (bad != null) {
            return bad;
        }
        String email = r.param("email");
        if (email == null || !email.trim().contains("@")) {
            return error(422, "invalid", "A valid e-mail address is needed.");
        }
        email = email.trim();
        boolean free = "free".equals(r.param("plan"));
        Billing billing = billing(r);
        if (!free && (billing == null || billing.token == null || billing.token.isEmpty())) {
            return error(422, "invalid", "A paid plan needs billing data (package_name, subscription_id, token).");
        }
        Customer c = customerByEmail(email);
        int status = 200;
        if (c == null) {
            c = new Customer();
            c.id = nextCustomerId++;
            c.email = email;
            customers.put(c.id, c);
            status = 201;
        }
        String name = r.param("name");
        if (name != null && !name.trim().isEmpty()) {
            c.name = name.trim();
        } else if (c.name == null) {
            c.name = email.substring(0, email.indexOf('@'));
        }
        if (free) {
            if (!hasAccess(c)) {
                c.plan = "free";
                c.subscription = "active";
            }
        } else {
            c.plan = billing.subscriptionId;
            c.subscription = "active";
            c.billing = billing;
        }
        return withUser(json(status, customerWithToken(c, token)), c.id);
    }

    private Reply findByBilling(Request r, Token token) {
        Reply bad = checkProduct(r.param("product"));
        if (bad != null) {
            return bad;
        }
        Billing billing = billing(r);
        if (billing != null && billing.token != null) {
            for (Customer c : customers.values()) {
                if (c.billing != null && billing.token.equals(c.billing.token)) {
                    if (!"active".equals(c.subscription)) {
                        return error(402, "subscription_expired", "The subscription of " + c.email + " has expired.");
                    }
                    return withUser(json(200, customerWithToken(c, token)), c.id);
                }
            }
        }
        return error(404, "not_found", "No customer with this purchase.");
    }

    private JsonObject customerWithToken(Customer c, Token requestToken) {
        JsonObject o = customerJson(c);
        o.add("token", tokenJson(issue(c.id, requestToken.clientId, true)));
        return o;
    }

    private Billing billing(Request r) {
        JsonElement b = r.body.get("billing");
        return b != null && b.isJsonObject()
                ? new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create().fromJson(b, Billing.class)
                : null;
    }

    private JsonObject customerJson(Customer c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("email", c.email);
        o.addProperty("plan", c.plan);
        o.addProperty("subscription_status", c.subscription);
        o.add("thumbnail", thumbnail("customers", c.id));
        JsonObject links = new JsonObject();
        links.add("self", link(baseUrl + "/customers/" + c.id));
        o.add("_links", links);
        return o;
    }

    private Reply settings(Request r, Customer c) {
        if (c == null) {
            return error(403, "forbidden", "Sign in first.");
        }
        String name = r.param("name");
        String password = r.param("password");
        if (name == null && password == null) {
            return error(422, "invalid", "Nothing to change.");
        }
        if (name != null) {
            if (name.trim().isEmpty()) {
                return error(422, "invalid", "The name is empty.");
            }
            c.name = name.trim();
        }
        if (password != null) {
            c.password = password;
        }
        return empty(204);
    }

    private Reply device(Request r, Customer c) {
        JsonObject d = r.body.deepCopy();
        d.addProperty("customer_id", c == null ? 0 : c.id);
        d.addProperty("registered_at", formatDate(new Date()));
        devices.add(d);
        return empty(204);
    }

    // Catalog -------------------------------------------------------------------------------------

    private Reply browse(Request r, Customer c) {
        Reply bad = checkProduct(r.q("product"));
        if (bad != null) {
            return bad;
        }
        List<JsonObject> rows = new ArrayList<>();
        String productHref = baseUrl + "/products/" + seed.product.id;
        for (Row row : seed.browse) {
            if (row.collection != null) {
                Coll coll = collections.get(row.collection);
                if (coll != null) {
                    rows.add(collectionJson(coll));
                }
            } else if (c != null) {
                // The customer's own rows: their items link is what the app follows.
                List<Long> ids = "watchlist".equals(row.row) ? watchlistOf(c.id) : watchingIds(c.id, null);
                JsonObject o = new JsonObject();
                o.addProperty("name", row.name);
                o.addProperty("type", "playlist");
                o.addProperty("items_count", ids.size());
                o.addProperty("videos_count", ids.size());
                JsonObject links = new JsonObject();
                links.add("items", link(baseUrl + "/me/" + row.row + "?product=" + productHref));
                o.add("_links", links);
                rows.add(o);
            }
        }
        return page(r, "collections", rows);
    }

    private Reply library(Request r, Customer c) {
        List<JsonObject> items = new ArrayList<>();
        items.add(productJson(c));
        if (c != null && c.packages != null) {
            for (Long id : c.packages) {
                Pkg p = packages.get(id);
                if (p != null) {
                    items.add(packageJson(p));
                }
            }
        }
        return page(r, "items", items);
    }

    private JsonObject productJson(Customer c) {
        Product p = seed.product;
        JsonObject o = itemJson(p.id, p.name, p.description, p.sku, "subscription", videos.size(), p.createdAt,
                baseUrl + "/products/" + p.id);
        int categories = 0;
        for (Coll coll : collections.values()) {
            if ("category".equals(coll.type)) {
                categories++;
            }
        }
        o.addProperty("categories_count", categories);
        o.addProperty("is_active", c == null || hasAccess(c));
        return o;
    }

    private JsonObject packageJson(Pkg p) {
        JsonObject o = itemJson(p.id, p.name, p.description, p.sku, "package", p.videos.size(), p.createdAt,
                baseUrl + "/packages/" + p.id);
        o.addProperty("categories_count", 0);
        o.addProperty("is_active", true);
        return o;
    }

    private JsonObject itemJson(long id, String name, String description, String sku, String purchaseType,
                                int videosCount, String createdAt, String self) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", name);
        o.addProperty("description", description);
        o.addProperty("sku", sku);
        o.addProperty("purchase_type", purchaseType);
        o.addProperty("is_preorder", false);
        o.addProperty("videos_count", videosCount);
        o.addProperty("created_at", createdAt);
        o.addProperty("updated_at", createdAt);
        o.addProperty("purchased_at", createdAt);
        o.add("thumbnail", thumbnail("items", id));
        JsonObject links = new JsonObject();
        links.add("self", link(self));
        links.add("site", link(seed.product.domain));
        links.add("videos", link(baseUrl + "/videos?package=" + self));
        links.add("home_page", link(seed.product.domain));
        links.add("customers", link(baseUrl + "/customers"));
        links.add("buy_page", link(seed.product.domain + "/buy"));
        o.add("_links", links);
        JsonObject site = new JsonObject();
        site.addProperty("color", seed.product.color);
        JsonObject embedded = new JsonObject();
        embedded.add("site", site);
        o.add("_embedded", embedded);
        return o;
    }

    private Reply packageVideos(Request r, Customer c, long packageId) {
        List<Long> ids = videosOf(packageId);
        if (ids == null) {
            return error(404, "not_found", "Unknown package.");
        }
        return page(r, "videos", videoList(ids, c));
    }

    /**
     * GET /videos: a package's or the product's videos (package=), or a search (query=).
     */
    private Reply videoList(Request r, Customer c) {
        String scope = r.q("package") != null ? r.q("package") : r.q("subscription");
        List<Long> ids = scope == null ? new ArrayList<>(videos.keySet()) : videosOf(idAtEnd(scope));
        if (ids == null) {
            return error(404, "not_found", "Unknown product or package " + scope + ".");
        }
        String query = r.q("query");
        List<JsonObject> found = new ArrayList<>();
        for (Long id : ids) {
            Video v = videos.get(id);
            if (v != null && (query == null || matches(query, v.title, v.description))) {
                found.add(videoJson(v, c, false));
            }
        }
        return page(r, "videos", found);
    }

    /**
     * The videos of the product (all) or of a package; null for an unknown id.
     */
    private List<Long> videosOf(long id) {
        if (id == seed.product.id) {
            return new ArrayList<>(videos.keySet());
        }
        Pkg p = packages.get(id);
        return p == null ? null : p.videos;
    }

    private Reply video(Customer c, long id) {
        Video v = videos.get(id);
        if (v == null) {
            return error(404, "not_found", "Unknown video.");
        }
        return json(200, videoJson(v, c, true));
    }

    private Reply videoFiles(Request r, Customer c, long id) {
        Video v = videos.get(id);
        if (v == null) {
            return error(404, "not_found", "Unknown video.");
        }
        if (!canWatch(c, v)) {
            return error(403, "forbidden", "A subscription is needed to watch this video.");
        }
        List<JsonObject> files = new ArrayList<>();
        for (JsonObject f : fileJsons(v)) {
            if (matchesFilter(r.q("format"), f, "format") && matchesFilter(r.q("quality"), f, "quality")) {
                files.add(f);
            }
        }
        JsonArray array = new JsonArray();
        for (JsonObject f : files) {
            array.add(f);
        }
        Reply reply = json(200, array);
        reply.headers.put("X-Ads-Enabled", adsEnabled(c) ? "1" : "0");
        return reply;
    }

    private static boolean matchesFilter(String wanted, JsonObject file, String member) {
        return wanted == null || wanted.isEmpty() || wanted.equals(file.get(member).getAsString());
    }

    private List<JsonObject> fileJsons(Video v) {
        String self = baseUrl + "/videos/" + v.id + (v.drm ? "/files?format=mpd" : "/files?format=mp4&quality=720p");
        String source = baseUrl + "/media/" + v.id + (v.drm ? ".mpd" : ".mp4");
        JsonObject f = new JsonObject();
        f.addProperty("id", v.id * 10 + 1);
        f.addProperty("quality", v.drm ? "adaptive" : "720p");
        f.addProperty("format", v.drm ? "mpd" : "mp4");
        f.addProperty("codec", "h264");
        f.addProperty("method", v.drm ? "dash" : "progressive");
        f.addProperty("mime_type", v.drm ? "application/dash+xml" : "video/mp4");
        f.addProperty("url", source);
        f.addProperty("created_at", v.createdAt);
        f.addProperty("updated_at", v.createdAt);
        JsonObject size = new JsonObject();
        int bytes = media("mp4/" + v.id).length;
        size.addProperty("bytes", bytes);
        size.addProperty("formatted", String.format(Locale.US, "%.1f KB", bytes / 1024.0));
        f.add("size", size);
        JsonObject links = new JsonObject();
        links.add("self", link(self));
        links.add("source", link(source));
        f.add("_links", links);
        List<JsonObject> list = new ArrayList<>();
        if (!v.drm) { // the adaptive (HLS) rendition first, then the progressive file
            String master = baseUrl + "/media/" + v.id + "/hls/master.m3u8";
            JsonObject hls = new JsonObject();
            hls.addProperty("id", v.id * 10 + 2);
            hls.addProperty("quality", "adaptive");
            hls.addProperty("format", "m3u8");
            hls.addProperty("codec", "h264");
            hls.addProperty("method", "hls");
            hls.addProperty("mime_type", "application/x-mpegURL");
            hls.addProperty("url", master);
            hls.addProperty("created_at", v.createdAt);
            hls.addProperty("updated_at", v.createdAt);
            JsonObject hlsLinks = new JsonObject();
            hlsLinks.add("self", link(baseUrl + "/videos/" + v.id + "/files?format=m3u8"));
            hlsLinks.add("source", link(master));
            hls.add("_links", hlsLinks);
            list.add(hls);
        }
        list.add(f);
        return list;
    }

    private JsonObject videoJson(Video v, Customer c, boolean full) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id);
        o.addProperty("title", v.title);
        o.addProperty("name", v.title);
        o.addProperty("description", v.description);
        o.addProperty("created_at", v.createdAt);
        o.addProperty("updated_at", v.createdAt);
        o.addProperty("status", "ready");
        o.addProperty("is_free", v.isFree);
        o.addProperty("is_commenting_enabled", true);
        o.addProperty("is_drm_enabled", v.drm);
        o.addProperty("files_count", v.drm ? 1 : 2);
        o.addProperty("episode_number", v.episodeNumber);
        if (v.drm) {
            JsonObject drm = new JsonObject();
            drm.addProperty("merchant", "noizetv");
            drm.addProperty("asset_id", "video-" + v.id);
            JsonObject license = new JsonObject();
            license.add("license", link(baseUrl + "/drm/license/" + v.id));
            JsonObject widevine = new JsonObject();
            widevine.add("_links", license);
            drm.add("widevine", widevine);
            o.add("drm", drm);
        }
        o.addProperty("subtitles_count", v.subtitles == null ? 0 : v.subtitles.size());
        JsonObject duration = new JsonObject();
        duration.addProperty("seconds", v.duration);
        duration.addProperty("formatted", String.format(Locale.US, "%d:%02d", v.duration / 60, v.duration % 60));
        o.add("duration", duration);
        o.add("thumbnail", thumbnail("videos", v.id));
        JsonObject metadata = new JsonObject();
        Coll parent = videoParent.get(v.id);
        if (parent != null && "playlist".equals(parent.type)) {
            metadata.addProperty("playlist_name", parent.name);
        } else if (parent != null && seasonSeries.containsKey(parent.id)) {
            metadata.addProperty("series_name", seasonSeries.get(parent.id).name);
            metadata.addProperty("season_name", parent.name);
        }
        o.add("metadata", metadata);
        JsonArray subtitles = new JsonArray();
        if (v.subtitles != null) {
            for (Subtitle s : v.subtitles) {
                JsonObject sub = new JsonObject();
                sub.addProperty("label", s.label);
                sub.addProperty("language", s.language);
                sub.addProperty("srclang", s.srclang);
                sub.addProperty("kind", "captions");
                JsonObject links = new JsonObject();
                links.add("srt", link(baseUrl + "/subtitles/" + v.id + "/" + s.srclang + ".srt"));
                if (!s.srtOnly) {
                    links.add("vtt", link(baseUrl + "/subtitles/" + v.id + "/" + s.srclang + ".vtt"));
                }
                sub.add("_links", links);
                subtitles.add(sub);
            }
        }
        JsonObject tracks = new JsonObject();
        tracks.add("subtitles", subtitles);
        o.add("tracks", tracks);
        JsonObject links = new JsonObject();
        links.add("self", link(baseUrl + "/videos/" + v.id));
        links.add("site", link(seed.product.domain));
        links.add("files", link(baseUrl + "/videos/" + v.id + "/files"));
        links.add("video_page", link(seed.product.domain + "/videos/" + v.id));
        o.add("_links", links);
        JsonObject embedded = new JsonObject();
        PlayState state = c == null ? null : playStatesOf(c.id).get(v.id);
        if (state != null) {
            embedded.add("play_state", playStateJson(v.id, state));
        }
        if (full) {
            JsonArray files = new JsonArray();
            if (canWatch(c, v)) {
                for (JsonObject f : fileJsons(v)) {
                    files.add(f);
                }
            }
            embedded.add("files", files);
        }
        o.add("_embedded", embedded);
        return o;
    }

    private JsonObject playStateJson(long videoId, PlayState state) {
        JsonObject o = new JsonObject();
        o.addProperty("id", videoId);
        o.addProperty("videoId", videoId);
        o.addProperty("video_id", videoId);
        o.addProperty("timecode", state.timecode);
        o.addProperty("duration", state.duration);
        o.addProperty("completed", state.completed);
        o.addProperty("platform", "android");
        o.addProperty("timestamp", state.updatedAt.getTime() / 1000);
        o.addProperty("created_at", formatDate(state.updatedAt));
        o.addProperty("updated_at", formatDate(state.updatedAt));
        return o;
    }

    private Reply collectionList(Request r, Customer c) {
        String scope = r.q("subscription");
        if (scope != null && videosOf(idAtEnd(scope)) == null) {
            return error(404, "not_found", "Unknown product or package " + scope + ".");
        }
        List<String> types = new ArrayList<>();
        if (r.q("type") != null) {
            Collections.addAll(types, r.q("type").split(","));
        }
        String query = r.q("query");
        List<JsonObject> found = new ArrayList<>();
        for (Coll coll : collections.values()) {
            boolean typeOk = types.isEmpty() ? !"season".equals(coll.type) : types.contains(coll.type);
            if (typeOk && (query == null || matches(query, coll.name, coll.description))) {
                found.add(collectionJson(coll));
            }
        }
        return page(r, "collections", found);
    }

    private Reply collection(long id) {
        Coll coll = collections.get(id);
        return coll == null ? error(404, "not_found", "Unknown collection.") : json(200, collectionJson(coll));
    }

    private Reply collectionItems(Request r, Customer c, long id) {
        Reply bad = checkProduct(r.q("product"));
        if (bad != null) {
            return bad;
        }
        Coll coll = collections.get(id);
        if (coll == null) {
            return error(404, "not_found", "Unknown collection.");
        }
        List<JsonObject> items = new ArrayList<>();
        for (Item item : coll.items) {
            if (item.video != null && videos.containsKey(item.video)) {
                items.add(videoJson(videos.get(item.video), c, false));
            } else if (item.collection != null && collections.containsKey(item.collection)) {
                items.add(collectionJson(collections.get(item.collection)));
            }
        }
        return page(r, "items", items);
    }

    private Reply collectionWatching(Request r, Customer c, long id) {
        Coll coll = collections.get(id);
        if (coll == null) {
            return error(404, "not_found", "Unknown collection.");
        }
        List<Long> inside = new ArrayList<>();
        collectVideos(coll, inside);
        return page(r, "videos", c == null ? new ArrayList<JsonObject>() : videoList(watchingIds(c.id, inside), c));
    }

    private void collectVideos(Coll coll, List<Long> out) {
        for (Item item : coll.items) {
            if (item.video != null && !out.contains(item.video)) {
                out.add(item.video);
            } else if (item.collection != null && collections.containsKey(item.collection)) {
                collectVideos(collections.get(item.collection), out);
            }
        }
    }

    private JsonObject collectionJson(Coll coll) {
        int videoCount = 0;
        int seasonCount = 0;
        boolean hasFree = false;
        for (Item item : coll.items) {
            if (item.video != null) {
                videoCount++;
                Video v = videos.get(item.video);
                hasFree |= v != null && v.isFree;
            } else if (item.collection != null && collections.containsKey(item.collection)
                    && "season".equals(collections.get(item.collection).type)) {
                seasonCount++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", coll.id);
        o.addProperty("name", coll.name);
        o.addProperty("description", coll.description);
        o.addProperty("type", coll.type);
        o.addProperty("slug", coll.slug);
        o.addProperty("is_featured", coll.isFeatured);
        o.addProperty("has_free_videos", hasFree);
        o.addProperty("items_count", coll.items.size());
        o.addProperty("videos_count", videoCount);
        o.addProperty("seasons_count", seasonCount);
        o.addProperty("files_count", 0);
        o.addProperty("created_at", seed.product.createdAt);
        o.addProperty("updated_at", seed.product.createdAt);
        o.add("thumbnail", thumbnail("collections", coll.id));
        o.add("banner", thumbnail("banners", coll.id));
        JsonObject links = new JsonObject();
        links.add("self", link(baseUrl + "/collections/" + coll.id));
        links.add("items", link(baseUrl + "/collections/" + coll.id + "/items"));
        links.add("collection_page", link(seed.product.domain + "/" + coll.slug));
        o.add("_links", links);
        if (coll.trailer != null && videos.containsKey(coll.trailer)) {
            JsonObject embedded = new JsonObject();
            embedded.add("trailer", videoJson(videos.get(coll.trailer), null, false));
            o.add("_embedded", embedded);
        }
        return o;
    }

    private static boolean matches(String query, String... texts) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String text : texts) {
            if (text != null && text.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    // User state ----------------------------------------------------------------------------------

    private Reply watching(Request r, Customer c) {
        Reply bad = checkProduct(r.q("product"));
        if (bad != null) {
            return bad;
        }
        return page(r, "videos", c == null ? new ArrayList<JsonObject>() : videoList(watchingIds(c.id, null), c));
    }

    /**
     * Videos with an unfinished play state, most recent first; only those in within, if given.
     */
    private List<Long> watchingIds(long customerId, final List<Long> within) {
        final Map<Long, PlayState> states = playStatesOf(customerId);
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, PlayState> e : states.entrySet()) {
            if (!e.getValue().completed && e.getValue().timecode > 0 && videos.containsKey(e.getKey())
                    && (within == null || within.contains(e.getKey()))) {
                ids.add(e.getKey());
            }
        }
        ids.sort((a, b) -> states.get(b).updatedAt.compareTo(states.get(a).updatedAt));
        return ids;
    }

    private Reply watchlist(Request r, Customer c) {
        if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
            Reply bad = checkProduct(r.q("product"));
            if (bad != null) {
                return bad;
            }
            return page(r, "videos", c == null ? new ArrayList<JsonObject>() : videoList(watchlistOf(c.id), c));
        }
        if (c == null) {
            return error(403, "forbidden", "Sign in first.");
        }
        String href = "PUT".equals(r.method) ? r.param("video") : r.q("video");
        long videoId = href == null ? -1 : idAtEnd(href);
        if (!videos.containsKey(videoId)) {
            return error(404, "not_found", "Unknown video " + href + ".");
        }
        List<Long> list = watchlistOf(c.id);
        if ("PUT".equals(r.method)) {
            list.remove(Long.valueOf(videoId));
            list.add(0, videoId);
            return empty(204);
        }
        if ("DELETE".equals(r.method)) {
            return list.remove(Long.valueOf(videoId)) ? empty(204) : error(404, "not_found", "The video is not on the watchlist.");
        }
        return error(404, "not_found", r.method + " " + r.path + " is not an endpoint of this API.");
    }

    private List<Long> watchlistOf(long customerId) {
        List<Long> list = watchlists.get(customerId);
        if (list == null) {
            list = new ArrayList<>();
            watchlists.put(customerId, list);
        }
        return list;
    }

    private Map<Long, PlayState> playStatesOf(long customerId) {
        Map<Long, PlayState> map = playStates.get(customerId);
        if (map == null) {
            map = new HashMap<>();
            playStates.put(customerId, map);
        }
        return map;
    }

    private List<JsonObject> videoList(List<Long> ids, Customer c) {
        List<JsonObject> list = new ArrayList<>();
        for (Long id : ids) {
            if (videos.containsKey(id)) {
                list.add(videoJson(videos.get(id), c, false));
            }
        }
        return list;
    }

    // Comments ------------------------------------------------------------------------------------

    private Reply commentList(Request r, Customer c) {
        String href = r.q("video");
        long videoId = href == null ? -1 : idAtEnd(href);
        if (!videos.containsKey(videoId)) {
            return error(404, "not_found", "Unknown video " + href + ".");
        }
        List<JsonObject> list = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment comment = comments.get(i);
            if (comment.videoId == videoId && comment.parentId == null) {
                list.add(commentJson(comment));
            }
        }
        list.sort((a, b) -> b.get("created_at").getAsString().compareTo(a.get("created_at").getAsString()));
        return page(r, "comments", list);
    }

    private Reply commentReplies(Request r, Customer c, long id) {
        Comment parent = commentById(id);
        if (parent == null) {
            return error(404, "not_found", "Unknown comment.");
        }
        List<JsonObject> replies = new ArrayList<>();
        for (Comment comment : comments) {
            if (comment.parentId != null && comment.parentId == id) {
                replies.add(commentJson(comment));
            }
        }
        Reply paged = page(r, "comments", replies);
        JsonObject o = commentJson(parent);
        JsonObject list = new JsonParser().parse(new String(paged.body, StandardCharsets.UTF_8)).getAsJsonObject();
        o.add("total", list.get("total"));
        o.add("count", list.get("count"));
        o.getAsJsonObject("_embedded").add("comments", list.getAsJsonObject("_embedded").get("comments"));
        return json(200, o);
    }

    private Reply postComment(Request r, Customer c) {
        if (c == null) {
            return error(403, "forbidden", "Sign in to comment.");
        }
        String href = r.param("video");
        long videoId = href == null ? -1 : idAtEnd(href);
        if (!videos.containsKey(videoId)) {
            return error(404, "not_found", "Unknown video " + href + ".");
        }
        String content = r.param("content");
        if (content == null || content.trim().isEmpty()) {
            return error(422, "invalid", "The comment is empty.");
        }
        Long parentId = null;
        if (r.param("comment") != null) {
            Comment parent = commentById(idAtEnd(r.param("comment")));
            if (parent == null || parent.videoId != videoId) {
                return error(404, "not_found", "Unknown comment " + r.param("comment") + ".");
            }
            parentId = parent.id;
        }
        Comment comment = new Comment();
        comment.id = nextCommentId++;
        comment.videoId = videoId;
        comment.customerId = c.id;
        comment.parentId = parentId;
        comment.content = content.trim();
        comment.createdAt = new Date();
        comments.add(comment);
        return json(201, commentJson(comment));
    }

    private Comment commentById(long id) {
        for (Comment comment : comments) {
            if (comment.id == id) {
                return comment;
            }
        }
        return null;
    }

    private JsonObject commentJson(Comment comment) {
        int replies = 0;
        for (Comment other : comments) {
            if (other.parentId != null && other.parentId == comment.id) {
                replies++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", comment.id);
        o.addProperty("content", comment.content);
        o.addProperty("video_id", comment.videoId);
        o.addProperty("comments_count", replies);
        o.addProperty("created_at", formatDate(comment.createdAt));
        o.addProperty("updated_at", formatDate(comment.createdAt));
        JsonObject links = new JsonObject();
        links.add("self", link(baseUrl + "/comments/" + comment.id));
        links.add("video", link(baseUrl + "/videos/" + comment.videoId));
        o.add("_links", links);
        Customer author = customers.get(comment.customerId);
        JsonObject customer = new JsonObject();
        customer.addProperty("name", author == null ? null : author.name);
        customer.addProperty("email", author == null ? null : author.email);
        customer.add("thumbnail", thumbnail("customers", comment.customerId));
        JsonObject embedded = new JsonObject();
        embedded.add("customer", customer);
        o.add("_embedded", embedded);
        return o;
    }

    // Analytics -----------------------------------------------------------------------------------

    /**
     * Records a stats pixel or player analytics event (query parameters or a JSON/form body); a
     * video event of a known customer also moves that customer's play state.
     */
    private Reply recordEvent(Request r, String endpoint) {
        JsonObject params = new JsonObject();
        for (Map.Entry<String, List<String>> e : r.query.entrySet()) {
            params.addProperty(e.getKey(), e.getValue().get(e.getValue().size() - 1));
        }
        for (Map.Entry<String, JsonElement> e : r.body.entrySet()) {
            params.add(e.getKey(), e.getValue());
        }
        JsonObject event = new JsonObject();
        event.addProperty("endpoint", endpoint);
        event.addProperty("method", r.method);
        event.addProperty("path", r.path);
        event.addProperty("received_at", formatDate(new Date()));
        event.add("params", params);
        events.add(event);
        updatePlayState(params);
        return empty(204);
    }

    private void updatePlayState(JsonObject params) {
        if (!"video".equals(string(params, "type"))) {
            return;
        }
        String name = string(params, "name");
        long customerId = (long) number(params, "user_id");
        long videoId = (long) number(params, "video_id");
        Video v = videos.get(videoId);
        if (v == null || !customers.containsKey(customerId) || name == null || "error".equals(name)) {
            return;
        }
        PlayState state = playStatesOf(customerId).get(videoId);
        if (state == null) {
            state = new PlayState();
            playStatesOf(customerId).put(videoId, state);
        }
        double duration = number(params, "duration");
        state.duration = duration > 0 ? (int) duration : v.duration;
        state.completed = "ended".equals(name);
        state.timecode = state.completed ? state.duration : (int) Math.max(0, number(params, "timecode"));
        state.updatedAt = new Date();
    }

    private static String string(JsonObject o, String member) {
        JsonElement e = o.get(member);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double number(JsonObject o, String member) {
        try {
            String s = string(o, member);
            return s == null || s.isEmpty() ? -1 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Files ---------------------------------------------------------------------------------------

    /**
     * /media/{id}.mp4, /media/{id}/hls/master.m3u8|video.m3u8|init.mp4|{n}.m4s, /images/{kind}/{id}/{size}.png, /subtitles/{id}/{lang}.srt|vtt
     */
    private Reply mediaFile(Request r) {
        String[] s = r.segments;
        if ("media".equals(s[0]) && s.length == 2 && s[1].endsWith(".mp4") && videos.containsKey(idOf(s[1].replace(".mp4", "")))) {
            Reply reply = bytes(200, media("mp4/" + idOf(s[1].replace(".mp4", ""))), "video/mp4");
            reply.rangeable = true;
            return reply;
        }
        if ("media".equals(s[0]) && s.length == 2 && s[1].endsWith(".mpd") && videos.containsKey(idOf(s[1].replace(".mpd", "")))
                && videos.get(idOf(s[1].replace(".mpd", ""))).drm) {
            Video v = videos.get(idOf(s[1].replace(".mpd", "")));
            Reply reply = bytes(200, MediaFiles.mpd(v.id, v.duration).getBytes(StandardCharsets.UTF_8), "application/dash+xml");
            reply.rangeable = true;
            return reply;
        }
        if ("media".equals(s[0]) && s.length == 4 && "hls".equals(s[2]) && videos.containsKey(idOf(s[1]))
                && !videos.get(idOf(s[1])).drm) {
            Video v = videos.get(idOf(s[1]));
            if ("master.m3u8".equals(s[3]) || "video.m3u8".equals(s[3])) {
                String playlist = "master.m3u8".equals(s[3]) ? MediaFiles.hlsMaster() : MediaFiles.hlsMedia(v.duration);
                return bytes(200, playlist.getBytes(StandardCharsets.UTF_8), "application/x-mpegURL");
            }
            byte[] segment = "init.mp4".equals(s[3]) ? MediaFiles.hlsInit(v.duration)
                    : s[3].matches("\\d+\\.m4s") ? MediaFiles.hlsSegment(v.duration, luma(v.id), Integer.parseInt(s[3].replace(".m4s", "")))
                    : null;
            if (segment != null) {
                return bytes(200, segment, "video/mp4");
            }
        }
        if ("images".equals(s[0]) && s.length == 4 && s[3].endsWith(".png")) {
            return bytes(200, media("png/" + s[1] + "/" + idOf(s[2]) + "/" + s[3].replace(".png", "")), "image/png");
        }
        if ("subtitles".equals(s[0]) && s.length == 3 && videos.containsKey(idOf(s[1]))) {
            Video v = videos.get(idOf(s[1]));
            boolean vtt = s[2].endsWith(".vtt");
            String lang = s[2].replaceAll("\\.(srt|vtt)$", "");
            if (v.subtitles != null && (vtt || s[2].endsWith(".srt"))) {
                for (Subtitle sub : v.subtitles) {
                    if (sub.srclang.equals(lang) && !(vtt && sub.srtOnly)) {
                        return bytes(200, MediaFiles.subtitles(sub.lines, v.duration, vtt).getBytes(StandardCharsets.UTF_8),
                                vtt ? "text/vtt; charset=utf-8" : "application/x-subrip; charset=utf-8");
                    }
                }
            }
        }
        return error(404, "not_found", "No such file.");
    }

    private byte[] media(String key) {
        byte[] data = mediaCache.get(key);
        if (data == null) {
            String[] k = key.split("/");
            if ("mp4".equals(k[0])) {
                long id = Long.parseLong(k[1]);
                data = MediaFiles.mp4(videos.get(id).duration, luma(id));
            } else {
                int[] size = "small".equals(k[3]) ? new int[]{160, 90} : "large".equals(k[3]) ? new int[]{1280, 720} : new int[]{480, 270};
                int rgb = (k[1] + k[2]).hashCode() & 0x7F7F7F;
                data = MediaFiles.png(size[0], size[1], rgb, k[1] + " " + k[2]);
            }
            mediaCache.put(key, data);
        }
        return data;
    }

    /** The grey level of a video's frames. */
    private static int luma(long id) {
        return 40 + (int) (id * 37 % 180);
    }

    private JsonObject thumbnail(String kind, long id) {
        JsonObject o = new JsonObject();
        String prefix = baseUrl + "/images/" + kind + "/" + id + "/";
        o.addProperty("small", prefix + "small.png");
        o.addProperty("medium", prefix + "medium.png");
        o.addProperty("large", prefix + "large.png");
        o.addProperty("blurred", prefix + "medium.png");
        o.addProperty("is_default", false);
        return o;
    }

    // Stand-in controls ---------------------------------------------------------------------------

    /**
     * POST /drm/license/{videoId}: a Widevine licence for a protected video whose custom data names its asset. The
     * licence (read by the device's CDM) says its asset and how long it is valid from now.
     */
    private Reply license(Request r) {
        Video v = r.segments.length == 3 && "license".equals(r.segments[1]) ? videos.get(idOf(r.segments[2])) : null;
        if (v == null || !v.drm || !"POST".equals(r.method)) {
            return error(404, "not_found", "No licence for " + r.path + ".");
        }
        String asset = null;
        try {
            asset = new JsonParser().parse(new String(java.util.Base64.getDecoder().decode(r.customData),
                    StandardCharsets.UTF_8)).getAsJsonObject().get("assetId").getAsString();
        } catch (RuntimeException e) {
            // no or unreadable custom data
        }
        if (!("video-" + v.id).equals(asset)) {
            return error(403, "forbidden", "The custom data does not name this video's asset.");
        }
        // This stub replies with a small JSON text, not the signed binary licence a Widevine
        // licence server returns. It never reads the request body, which carries the CDM's licence
        // challenge, and checks only the custom-data header.
        JsonObject o = new JsonObject();
        o.addProperty("asset_id", asset);
        o.addProperty("issued_at", System.currentTimeMillis());
        o.addProperty("seconds", licenseSeconds);
        return bytes(200, o.toString().getBytes(StandardCharsets.UTF_8), "application/octet-stream");
    }

    private Reply stub(Request r) {
        String action = r.segments.length > 1 ? r.segments[1] : "";
        switch (action) {
            case "license_seconds": {
                // how long licences issued from now on last
                licenseSeconds = Long.parseLong(r.param("seconds"));
                return json(200, new JsonObject());
            }
            case "expire_tokens": {
                int count = 0;
                for (Token t : tokensByAccess.values()) {
                    if (!t.expired) {
                        t.expired = true;
                        count++;
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("expired", count);
                return json(200, o);
            }
            case "click": {
                Customer c = customerByEmail(r.param("email"));
                int count = 0;
                for (PendingLogin p : logins.values()) {
                    if (c != null && p.customerId == c.id && !p.clicked) {
                        p.clicked = true;
                        count++;
                    }
                }
                if (count == 0) {
                    return error(404, "not_found", "No unused sign-in link for " + r.param("email") + ".");
                }
                JsonObject o = new JsonObject();
                o.addProperty("clicked", count);
                return json(200, o);
            }
            case "activate": {
                String codeText = r.param("code");
                TvCode code = codeText == null ? null : codes.get(codeText.trim().toUpperCase(Locale.US));
                Customer c = customerByEmail(r.param("email"));
                if (code == null || c == null) {
                    return error(404, "not_found", "Unknown code or e-mail address.");
                }
                code.customerId = c.id;
                code.token = null;
                JsonObject o = new JsonObject();
                o.addProperty("code", code.code);
                o.addProperty("customer_id", c.id);
                return json(200, o);
            }
            case "events": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject e : events) {
                    if ((r.q("endpoint") == null || r.q("endpoint").equals(e.get("endpoint").getAsString()))
                            && (r.q("name") == null || r.q("name").equals(string(e.getAsJsonObject("params"), "name")))) {
                        list.add(e);
                    }
                }
                JsonArray array = new JsonArray();
                for (JsonObject e : list) {
                    array.add(e);
                }
                JsonObject o = new JsonObject();
                o.addProperty("total", list.size());
                JsonObject embedded = new JsonObject();
                embedded.add("events", array);
                o.add("_embedded", embedded);
                return json(200, o);
            }
            case "devices": {
                JsonArray array = new JsonArray();
                for (JsonObject d : devices) {
                    array.add(d);
                }
                return json(200, array);
            }
            default:
                return error(404, "not_found", "Unknown stand-in control " + r.path + ".");
        }
    }

    // Helpers -------------------------------------------------------------------------------------

    private Reply page(Request r, String name, List<JsonObject> all) {
        int page = Math.max(1, intOr(r.q("page"), 1));
        int perPage = Math.min(MAX_PER_PAGE, Math.max(1, intOr(r.q("per_page"), PER_PAGE)));
        int from = Math.min(all.size(), (page - 1) * perPage);
        int to = Math.min(all.size(), from + perPage);
        JsonArray array = new JsonArray();
        for (JsonObject o : all.subList(from, to)) {
            array.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.addProperty("count", to - from);
        JsonObject links = new JsonObject();
        links.add("self", link(pageHref(r, page, perPage)));
        if (to < all.size()) {
            links.add("next", link(pageHref(r, page + 1, perPage)));
        }
        if (page > 1) {
            links.add("prev", link(pageHref(r, page - 1, perPage)));
        }
        o.add("_links", links);
        JsonObject embedded = new JsonObject();
        embedded.add(name, array);
        o.add("_embedded", embedded);
        return json(200, o);
    }

    private String pageHref(Request r, int page, int perPage) {
        StringBuilder sb = new StringBuilder(baseUrl).append(r.path).append('?');
        for (Map.Entry<String, List<String>> e : r.query.entrySet()) {
            if (!"page".equals(e.getKey()) && !"per_page".equals(e.getKey())) {
                sb.append(e.getKey()).append('=').append(e.getValue().get(e.getValue().size() - 1)).append('&');
            }
        }
        return sb.append("page=").append(page).append("&per_page=").append(perPage).toString();
    }

    /**
     * A product link may come with any host (https://api.streaming.example/products/1,
     * https://api.vhx.tv/products/1, https://api.app.example/subscriptions/1, the base URL): only the
     * id at its end counts. No product given is fine.
     */
    private Reply checkProduct(String href) {
        if (href == null || idAtEnd(href) == seed.product.id) {
            return null;
        }
        return error(404, "not_found", "Unknown product " + href + ".");
    }

    private boolean hasAccess(Customer c) {
        return c != null && c.plan != null && "active".equals(c.subscription);
    }

    private boolean canWatch(Customer c, Video v) {
        if (v.isFree || hasAccess(c)) {
            return true;
        }
        if (c != null && c.packages != null) {
            for (Long id : c.packages) {
                Pkg p = packages.get(id);
                if (p != null && p.videos.contains(v.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ads play for visitors and free plans; paying subscribers watch without ads.
     */
    private boolean adsEnabled(Customer c) {
        return seed.product.adsForFreePlans && (c == null || !hasAccess(c) || "free".equals(c.plan));
    }

    private Client client(String id, String secret) {
        for (Client c : seed.clients) {
            if (c.clientId.equals(id) && c.clientSecret.equals(secret)) {
                return c;
            }
        }
        return null;
    }

    private Customer customerByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Customer c : customers.values()) {
            if (c.email.equalsIgnoreCase(email.trim())) {
                return c;
            }
        }
        return null;
    }

    private static long idAtEnd(String href) {
        Matcher m = ID_AT_END.matcher(href.trim());
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private static long idOf(String segment) {
        try {
            return Long.parseLong(segment);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int intOr(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private String randomCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(letters.charAt(random.nextInt(letters.length())));
        }
        return sb.toString();
    }

    private static JsonObject link(String href) {
        JsonObject o = new JsonObject();
        o.addProperty("href", href);
        return o;
    }

    /**
     * The app's Gson reads dates as yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC).
     */
    private static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static Date parseDate(String text) {
        if (text == null) {
            return new Date();
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date in seed.json: " + text, e);
        }
    }

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = into.get(key);
            if (values == null) {
                values = new ArrayList<>();
                into.put(key, values);
            }
            values.add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private Reply json(int status, JsonElement body) {
        return bytes(status, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply bytes(int status, byte[] body, String contentType) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = body;
        reply.contentType = contentType;
        return reply;
    }

    private static Reply empty(int status) {
        return bytes(status, null, null);
    }

    private Reply error(int status, String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("message", message);
        return json(status, o);
    }

    private static Reply withUser(Reply reply, long customerId) {
        // The app reads the customer id from this header (Preferences.setUserID, VHXClient).
        reply.headers.put("X-User-Id", String.valueOf(customerId));
        return reply;
    }

    // Types ---------------------------------------------------------------------------------------

    private static class Request {
        String method;
        String path;
        String[] segments;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        JsonObject body;
        String authorization;
        String range;
        /** The DRM licence request's dt-custom-data header (Base64 JSON: merchant, assetId, ...). */
        String customData;

        /**
         * Last value of a query parameter: the app repeats some names (query=:query ... query=text).
         */
        String q(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(values.size() - 1);
        }

        /**
         * A member of the body (JSON or form), else the query parameter.
         */
        String param(String name) {
            JsonElement e = body.get(name);
            if (e != null && !e.isJsonNull() && e.isJsonPrimitive()) {
                return e.getAsString();
            }
            return q(name);
        }
    }

    private static class Reply {
        int status;
        byte[] body;
        String contentType;
        boolean rangeable;
        final Map<String, String> headers = new LinkedHashMap<>();
    }

    private static class Token {
        String access;
        String refresh;
        long customerId;
        String clientId;
        long expiresAt;
        boolean expired;
    }

    private static class TvCode {
        String code;
        String clientId;
        long customerId;
        Token token;
    }

    private static class PendingLogin {
        String id;
        long customerId;
        String clientId;
        boolean clicked;
        Token token;
    }

    private static class Comment {
        long id;
        long videoId;
        long customerId;
        Long parentId;
        String content;
        Date createdAt;
    }

    private static class PlayState {
        int timecode;
        int duration;
        boolean completed;
        Date updatedAt;
    }

    // seed.json (snake_case members)

    private static class Seed {
        Product product;
        List<Pkg> packages = new ArrayList<>();
        List<Client> clients = new ArrayList<>();
        List<Customer> customers = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        List<Coll> collections = new ArrayList<>();
        List<Row> browse = new ArrayList<>();
        List<SeedComment> comments = new ArrayList<>();
        List<SeedWatchlist> watchlists = new ArrayList<>();
        List<SeedPlayState> playStates = new ArrayList<>();
    }

    private static class Product {
        long id;
        String name;
        String description;
        String sku;
        String domain;
        String color;
        boolean adsForFreePlans;
        String createdAt;
    }

    private static class Pkg {
        long id;
        String name;
        String description;
        String sku;
        List<Long> videos = new ArrayList<>();
        String createdAt;
    }

    private static class Client {
        String clientId;
        String clientSecret;
        String device;
    }

    private static class Customer {
        long id;
        String name;
        String email;
        String password;
        String plan;
        String subscription;
        List<Long> packages;
        Billing billing;
    }

    private static class Billing {
        String packageName;
        String subscriptionId;
        String token;
    }

    private static class Video {
        long id;
        String title;
        String description;
        int duration;
        boolean isFree;
        int episodeNumber;
        String createdAt;
        List<Subtitle> subtitles;
        /** Widevine-protected: served as DASH only, with a drm block naming its licence URL. */
        boolean drm;
    }

    private static class Subtitle {
        String label;
        String language;
        String srclang;
        List<String> lines;
        /** Served as SubRip only: the track has no WebVTT link or file. */
        boolean srtOnly;
    }

    private static class Coll {
        long id;
        String type;
        String name;
        String slug;
        String description;
        boolean isFeatured;
        Long trailer;
        List<Item> items = new ArrayList<>();
    }

    private static class Item {
        Long video;
        Long collection;
    }

    private static class Row {
        Long collection;
        String row;
        String name;
    }

    private static class SeedComment {
        long id;
        long video;
        long customer;
        Long parent;
        String content;
        String createdAt;
    }

    private static class SeedWatchlist {
        long customer;
        List<Long> videos = new ArrayList<>();
    }

    private static class SeedPlayState {
        long customer;
        long video;
        int timecode;
        boolean completed;
        String updatedAt;
    }
}
