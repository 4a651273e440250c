// STAND-IN, NOT A REBUILD: a small local stand-in for the Microsoft / Xbox / Minecraft sign-in services,
// for this machine only (127.0.0.1). It answers the requests alneto.chatcraft.auth.HttpMicrosoftAuth sends,
// with only the fields that code reads, so the sign-in flow can run where the real services cannot be reached.
// Tokens are random UUIDs kept in memory; nothing here is a real Microsoft, Xbox or Mojang token or key.
//
// Run: java standin.signin.SignInService [port]   (port 0 or none = any free port; prints the base URL)
// Use: SignInService s = SignInService.start(0); ... s.baseUrl() + SignInService.TOKEN ...; s.stop();
// Sign in: open the verification URI (GET /link) and enter the user code, or GET /link?code=USER_CODE[&name=NAME]
// (&deny=1 declines the code). The Minecraft profile name is NAME, by default "Player" + 4 random digits.
package standin.signin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a loopback HTTP server that walks one made-up account through the same chain of steps as
 * the real sign-in. The chain is: device code, then the /link page, then the Microsoft token, then
 * the Xbox user token, then XSTS, then the Minecraft token, then the profile and certificates.
 * Each step looks up the token from the step before in its own in-memory map and files a fresh
 * random token under the same Account, so the calls only succeed in that order. Nothing outlives
 * stop(). Every token dies when its Grant's expiry passes, but nothing removes expired entries
 * from the maps.
 */
public final class SignInService {
    public static final String DEVICE_CODE = "/devicecode", TOKEN = "/token", XBOX_USER = "/xbox/user",
            XSTS = "/xsts", MINECRAFT_LOGIN = "/minecraft/login", MINECRAFT_PROFILE = "/minecraft/profile",
            CERTIFICATES = "/minecraft/certificates", LINK = "/link";
    static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
    static final String SCOPE = "XboxLive.signin";
    static final long DEVICE_CODE_SECONDS = 900, INTERVAL_SECONDS = 5, MS_TOKEN_SECONDS = 3600, MC_TOKEN_SECONDS = 86400;

    /** One signed-in Microsoft account and its (made-up) Xbox user hash and Minecraft profile. */
    record Account(String clientId, String userHash, String profileId, String name) {}
    /** A device code waiting for the user; account is set once the code is entered on /link. */
    static final class Pending {
        final String clientId, userCode; final Instant expires; volatile Account account; volatile boolean denied;
        Pending(String clientId, String userCode, Instant expires) { this.clientId = clientId; this.userCode = userCode; this.expires = expires; }
    }
    record Grant(Account account, Instant expires) {
        boolean valid() { return Instant.now().isBefore(expires); }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair serviceKey;
    private final Map<String, Pending> deviceCodes = new ConcurrentHashMap<>(), userCodes = new ConcurrentHashMap<>();
    private final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> msTokens = new ConcurrentHashMap<>(), xblTokens = new ConcurrentHashMap<>(),
            xstsTokens = new ConcurrentHashMap<>(), mcTokens = new ConcurrentHashMap<>();

    private SignInService(int port) throws IOException {
        serviceKey = rsaKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(DEVICE_CODE, "POST", this::deviceCode);
        route(TOKEN, "POST", this::token);
        route(XBOX_USER, "POST", this::xboxUser);
        route(XSTS, "POST", this::xsts);
        route(MINECRAFT_LOGIN, "POST", this::minecraftLogin);
        route(MINECRAFT_PROFILE, "GET", this::profile);
        route(CERTIFICATES, "POST", this::certificates);
        route(LINK, "GET", this::link);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = any free port). */
    public static SignInService start(int port) throws IOException { return new SignInService(port); }
    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        SignInService s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    // ---- routing and small helpers ----

    record Reply(int status, String contentType, String body) {}
    interface Handler { Reply handle(HttpExchange ex, String body) throws Exception; }

    private void route(String path, String method, Handler h) {
        server.createContext(path, ex -> {
            Reply r;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!ex.getRequestURI().getPath().equals(path)) r = new Reply(404, "text/plain", "not found");
                else if (!ex.getRequestMethod().equalsIgnoreCase(method)) r = new Reply(405, "text/plain", "use " + method);
                else r = h.handle(ex, body);
            } catch (Exception e) {
                r = json(500, err("server_error", String.valueOf(e)));
            }
            byte[] out = r.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", r.contentType() + "; charset=utf-8");
            ex.sendResponseHeaders(r.status(), out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
            ex.close();
        });
    }

    private static Reply json(int status, JsonObject o) { return new Reply(status, "application/json", o.toString()); }
    private static Reply empty(int status) { return new Reply(status, "application/json", ""); }
    private static JsonObject err(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }
    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
    private static JsonObject parse(String text) {
        try { return JsonParser.parseString(text).getAsJsonObject(); } catch (Exception e) { return null; }
    }
    private static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
    private static Grant bearer(HttpExchange ex, Map<String, Grant> tokens) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        Grant g = tokens.get(auth.substring(7).trim());
        return g != null && g.valid() ? g : null;
    }
    private static Instant in(long seconds) { return Instant.now().plusSeconds(seconds); }
    private String token() { return UUID.randomUUID().toString(); }
    private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ---- Microsoft: device code, verification page, token ----

    private Reply deviceCode(HttpExchange ex, String body) {
        Map<String, String> f = form(body);
        String clientId = f.get("client_id");
        if (clientId == null || clientId.isEmpty()) return json(400, err("invalid_request", "client_id is missing"));
        if (!f.getOrDefault("scope", "").contains(SCOPE)) return json(400, err("invalid_scope", "scope must include " + SCOPE));
        String alphabet = "BCDFGHJKLMNPQRSTVWXZ23456789", userCode;
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
            userCode = b.toString();
        } while (userCodes.containsKey(userCode));
        String deviceCode = token();
        Pending p = new Pending(clientId, userCode, in(DEVICE_CODE_SECONDS));
        deviceCodes.put(deviceCode, p);
        userCodes.put(userCode, p);
        JsonObject o = new JsonObject();
        o.addProperty("user_code", userCode);
        o.addProperty("device_code", deviceCode);
        o.addProperty("verification_uri", baseUrl() + LINK);
        o.addProperty("expires_in", DEVICE_CODE_SECONDS);
        // The reply has no "message" field, which Microsoft's device code endpoint includes with
        // the instructions for the user.
        o.addProperty("interval", INTERVAL_SECONDS);
        return json(200, o);
    }

    private Reply link(HttpExchange ex, String body) {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String code = q.getOrDefault("code", "").trim().toUpperCase();
        String page;
        if (code.isEmpty()) {
            page = "<p>Enter the code shown by the app.</p><form method=\"get\" action=\"" + LINK + "\">"
                    + "Code <input name=\"code\"> Minecraft name <input name=\"name\"> <button>Sign in</button></form>";
        } else {
            Pending p = userCodes.get(code);
            if (p == null || Instant.now().isAfter(p.expires) || p.account != null || p.denied) {
                return new Reply(404, "text/html", "<p>Unknown, used or expired code " + html(code) + ".</p>");
            }
            if (q.containsKey("deny")) {
                p.denied = true;
                page = "<p>Sign-in declined.</p>";
            } else {
                String name = q.getOrDefault("name", "").trim();
                if (name.isEmpty()) name = "Player" + (1000 + random.nextInt(9000));
                StringBuilder uhs = new StringBuilder();
                for (int i = 0; i < 19; i++) uhs.append(random.nextInt(10));
                p.account = new Account(p.clientId, uhs.toString(), UUID.randomUUID().toString().replace("-", ""), name);
                page = "<p>Signed in as " + html(name) + ". You can close this page.</p>";
            }
        }
        return new Reply(200, "text/html", "<!doctype html><title>Stand-in sign-in</title>" + page);
    }

    private Reply token(HttpExchange ex, String body) {
        Map<String, String> f = form(body);
        String grant = f.getOrDefault("grant_type", ""), clientId = f.getOrDefault("client_id", "");
        if (grant.equals(DEVICE_GRANT)) {
            String deviceCode = f.getOrDefault("device_code", "");
            Pending p = deviceCodes.get(deviceCode);
            if (p == null || Instant.now().isAfter(p.expires)) {
                if (p != null) forget(deviceCode, p);
                // This stub answers an unknown device code with expired_token as well, whereas
                // Microsoft reports a device code it does not recognise as bad_verification_code.
                return json(400, err("expired_token", "the device code is unknown, used or expired"));
            }
            if (!p.clientId.equals(clientId)) return json(400, err("invalid_client", "the code was issued to another client_id"));
            if (p.denied) { forget(deviceCode, p); return json(400, err("authorization_declined", "the user declined")); }
            if (p.account == null) return json(400, err("authorization_pending", "the user has not entered the code yet"));
            forget(deviceCode, p);
            return json(200, issueMsTokens(p.account));
        }
        if (grant.equals("refresh_token")) {
            Account a = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
            if (a == null || !a.clientId().equals(clientId)) return json(400, err("invalid_grant", "the refresh token is unknown, used or expired"));
            return json(200, issueMsTokens(a));
        }
        return json(400, err("unsupported_grant_type", "grant_type " + grant + " is not supported"));
    }

    private void forget(String deviceCode, Pending p) { deviceCodes.remove(deviceCode); userCodes.remove(p.userCode); }

    private JsonObject issueMsTokens(Account a) {
        String access = token(), refresh = token();
        msTokens.put(access, new Grant(a, in(MS_TOKEN_SECONDS)));
        refreshTokens.put(refresh, a);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        // Unlike Microsoft's token endpoint, this reply has no token_type or scope fields.
        o.addProperty("expires_in", MS_TOKEN_SECONDS);
        return o;
    }

    // ---- Xbox: user authentication and XSTS ----

    private static JsonObject xboxToken(String token, String uhs) {
        JsonObject xui = new JsonObject();
        xui.addProperty("uhs", uhs);
        JsonArray arr = new JsonArray();
        arr.add(xui);
        JsonObject claims = new JsonObject();
        claims.add("xui", arr);
        JsonObject o = new JsonObject();
        o.addProperty("Token", token);
        // Real Xbox user and XSTS replies also carry IssueInstant and NotAfter; here only Token
        // and DisplayClaims are sent.
        o.add("DisplayClaims", claims);
        return o;
    }

    private Reply xboxUser(HttpExchange ex, String body) {
        JsonObject o = parse(body), props = o == null ? null : o.getAsJsonObject("Properties");
        String ticket = str(props, "RpsTicket");
        if (ticket == null || !"http://auth.xboxlive.com".equals(str(o, "RelyingParty"))) return empty(400);
        Grant g = ticket.startsWith("d=") ? msTokens.get(ticket.substring(2)) : null;
        if (g == null || !g.valid()) return empty(401);
        String xbl = token();
        xblTokens.put(xbl, new Grant(g.account(), in(14 * 24 * 3600)));
        return json(200, xboxToken(xbl, g.account().userHash()));
    }

    private Reply xsts(HttpExchange ex, String body) {
        JsonObject o = parse(body), props = o == null ? null : o.getAsJsonObject("Properties");
        JsonArray users = props == null ? null : props.getAsJsonArray("UserTokens");
        if (users == null || users.size() != 1 || !"rp://api.minecraftservices.com/".equals(str(o, "RelyingParty"))) return empty(400);
        Grant g = xblTokens.get(users.get(0).getAsString());
        // Failures return an empty body here, while Xbox's XSTS service sends a JSON body with an
        // XErr code when it refuses an account.
        if (g == null || !g.valid()) return empty(401);
        String xsts = token();
        xstsTokens.put(xsts, new Grant(g.account(), in(16 * 3600)));
        return json(200, xboxToken(xsts, g.account().userHash()));
    }

    // ---- Minecraft: login_with_xbox, profile, certificates ----

    private Reply minecraftLogin(HttpExchange ex, String body) {
        String identity = str(parse(body), "identityToken");
        if (identity == null || !identity.startsWith("XBL3.0 x=") || !identity.contains(";")) {
            JsonObject e = new JsonObject();
            e.addProperty("error", "BadRequestException");
            e.addProperty("errorMessage", "identityToken must be XBL3.0 x=<uhs>;<xsts token>");
            return json(400, e);
        }
        int semi = identity.indexOf(';');
        String uhs = identity.substring("XBL3.0 x=".length(), semi);
        Grant g = xstsTokens.get(identity.substring(semi + 1));
        if (g == null || !g.valid() || !g.account().userHash().equals(uhs)) {
            JsonObject e = new JsonObject();
            e.addProperty("error", "UnauthorizedOperationException");
            e.addProperty("errorMessage", "invalid or expired XSTS token or user hash");
            return json(401, e);
        }
        String access = token();
        mcTokens.put(access, new Grant(g.account(), in(MC_TOKEN_SECONDS)));
        JsonObject r = new JsonObject();
        r.addProperty("access_token", access);
        // The real login_with_xbox reply also includes username, roles and token_type; this stub
        // sends only the token and its lifetime.
        r.addProperty("expires_in", MC_TOKEN_SECONDS);
        return json(200, r);
    }

    private static Reply unauthorized() {
        JsonObject e = new JsonObject();
        e.addProperty("error", "UNAUTHORIZED");
        e.addProperty("errorMessage", "missing, invalid or expired Bearer token");
        return json(401, e);
    }

    private Reply profile(HttpExchange ex, String body) {
        Grant g = bearer(ex, mcTokens);
        if (g == null) return unauthorized();
        JsonObject o = new JsonObject();
        o.addProperty("id", g.account().profileId());
        // Any valid Minecraft token gets a profile here, with no skins or capes. The real profile
        // service answers 404 for an account that does not own the game.
        o.addProperty("name", g.account().name());
        return json(200, o);
    }

    private Reply certificates(HttpExchange ex, String body) throws Exception {
        Grant g = bearer(ex, mcTokens);
        if (g == null) return unauthorized();
        KeyPair kp = rsaKeyPair();
        byte[] publicDer = kp.getPublic().getEncoded(); // X.509 SubjectPublicKeyInfo, as KeyUtils.getPublicKey reads it
        String publicPem = pem("RSA PUBLIC KEY", publicDer);
        Instant now = Instant.now(), expiresAt = now.plus(Duration.ofHours(48)), refreshedAfter = now.plus(Duration.ofHours(40));
        long millis = expiresAt.toEpochMilli();
        UUID id = UUID.fromString(g.account().profileId().replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        // V1: over the expiry millis as text followed by the public key PEM; V2: over the profile id, the expiry
        // millis and the public key bytes (the layouts Minecraft uses, signed here by the stand-in's own key).
        byte[] v1 = (millis + publicPem).getBytes(StandardCharsets.US_ASCII);
        byte[] v2 = ByteBuffer.allocate(24 + publicDer.length).putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits()).putLong(millis).put(publicDer).array();
        JsonObject keys = new JsonObject();
        keys.addProperty("privateKey", pem("RSA PRIVATE KEY", kp.getPrivate().getEncoded())); // PKCS#8
        keys.addProperty("publicKey", publicPem);
        JsonObject o = new JsonObject();
        o.add("keyPair", keys);
        o.addProperty("publicKeySignature", sign(v1));
        o.addProperty("publicKeySignatureV2", sign(v2));
        o.addProperty("expiresAt", expiresAt.toString());
        o.addProperty("refreshedAfter", refreshedAfter.toString());
        return json(200, o);
    }

    private static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
    private String sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(serviceKey.getPrivate());
        s.update(data);
        return Base64.getEncoder().encodeToString(s.sign());
    }
}
