/*
 * Holds every account, token and stored item in plain maps and lists with no locking of its own,
 * so callers synchronize on the instance; only the id counter is atomic and is shared by every id
 * prefix. Accounts are built once from the seed JSON in the constructor: seeded facts become
 * active, and each reminder gets a due time its inHours after start-up. Access tokens expire after
 * ACCESS_TTL_MS, and auth answers 401 to an unknown or expired bearer. Refresh tokens map straight
 * to an account id with no expiry.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import stubs.StandInServer.HttpError;
import stubs.StandInServer.J;
import stubs.StandInServer.Req;

/**
 * Stands in for the backend's database: accounts (seeded from data/users.json), tokens, chat
 * sessions, memory, files, media, generation jobs and the rest, all in memory. Callers lock on
 * the State while they read or change it.
 */
final class State {
    static final long ACCESS_TTL_MS = Long.getLong("fentatro.standin.accessTtlSeconds", 3600) * 1000;

    final StandInServer server;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Token> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    final Map<String, String> resetTokens = new HashMap<>();
    final Map<String, String> launchCodes = new HashMap<>();
    final List<String> webPairCodes = new ArrayList<>();
    final Map<String, Blob> blobs = new HashMap<>();
    final Map<String, Map<String, Object>> jobs = new HashMap<>();
    /** Mails the backend would send (password reset links), newest last; GET /__standin/outbox. */
    final List<Map<String, Object>> outbox = new ArrayList<>();
    private final AtomicLong seq = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    record Token(String accountId, long expiresAt) {}

    record Blob(String type, byte[] data) {}

    static final class Session {
        String id;
        String title;
        boolean pinned;
        String projectId;
        /** Set once the app has put the chat in a project or taken it out; until then no project_id is reported. */
        boolean projectKnown;
        boolean privateSession;
        String createdAt;
        String updatedAt;
        String shareToken;
        String shareCreatedAt;
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    static final class Account {
        String id;
        String email;
        String password;
        String activationToken;
        boolean requiresPasswordChange;
        String displayName;
        String city;
        String context;
        List<String> interests = new ArrayList<>();
        List<String> customTopics = new ArrayList<>();
        String avatarUrl;
        int credits = 100;
        final Map<String, Object> settings = J.o("tone_profile", "helpful", "search_mode", "auto");
        Map<String, Object> briefSettings = J.o("axes", List.of(), "profession", "base", "themes", List.of(),
            "morningTime", "07:00", "morningEnabled", false, "eveningTime", "21:00", "eveningEnabled", false,
            "jitterWindow", 30, "userTz", "Europe/Moscow");
        Map<String, Object> lastTune;
        Map<String, Object> briefBeforeTune;
        Map<String, Object> brief;
        JsonObject snapshot;
        final Map<String, Session> sessions = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> facts = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> media = new LinkedHashMap<>();
        final List<Map<String, Object>> reminders = new ArrayList<>();
        final List<Map<String, Object>> feedback = new ArrayList<>();
        final List<String> fcmTokens = new ArrayList<>();
        final Map<String, String> mail = new LinkedHashMap<>();
        final Map<String, String> hubStates = new HashMap<>();

        Map<String, Object> userDto() {
            return J.o("id", id, "email", email, "displayName", displayName, "avatar_url", avatarUrl);
        }

        Map<String, Object> profileDto() {
            return J.o("id", id, "email", email, "name", displayName, "city", city, "context", context,
                "interests", interests, "custom_topics", customTopics, "avatar_url", avatarUrl);
        }
    }

    State(StandInServer server) {
        this.server = server;
        JsonObject seed = server.dataJson("users.json").getAsJsonObject();
        seed.getAsJsonArray("webPairCodes").forEach(c -> webPairCodes.add(c.getAsString()));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            Account a = new Account();
            a.id = J.s(u, "id");
            a.email = J.s(u, "email");
            a.password = J.s(u, "password");
            a.activationToken = J.s(u, "activationToken");
            a.requiresPasswordChange = u.has("requiresPasswordChange") && u.get("requiresPasswordChange").getAsBoolean();
            a.displayName = J.s(u, "displayName");
            a.city = J.s(u, "city");
            a.context = J.s(u, "context");
            if (u.has("interests")) u.getAsJsonArray("interests").forEach(i -> a.interests.add(i.getAsString()));
            if (u.has("mail")) u.getAsJsonObject("mail").entrySet().forEach(m -> a.mail.put(m.getKey(), m.getValue().getAsString()));
            if (u.has("facts")) {
                for (JsonElement f : u.getAsJsonArray("facts")) {
                    JsonObject fo = f.getAsJsonObject();
                    addFact(a, J.s(fo, "fact"), J.s(fo, "category"), "active", "seed");
                }
            }
            if (u.has("reminders")) {
                for (JsonElement r : u.getAsJsonArray("reminders")) {
                    JsonObject ro = r.getAsJsonObject();
                    a.reminders.add(J.o("id", id("rem"), "title", J.s(ro, "title"), "notes", J.s(ro, "notes"),
                        "dueAt", Instant.now().plusSeconds(ro.get("inHours").getAsLong() * 3600).toString(),
                        "completed", false, "createdAt", now(), "updatedAt", now()));
                }
            }
            accounts.put(a.id, a);
        }
    }

    String id(String prefix) {
        return prefix + "_" + seq.incrementAndGet();
    }

    String secret(String prefix) {
        byte[] b = new byte[18];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder(prefix);
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String now() {
        return Instant.now().toString();
    }

    // ---------------------------------------------------------------- accounts and tokens

    Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(String.valueOf(email).trim())) return a;
        }
        return null;
    }

    /** A fresh token pair as AuthResponse / LoginResponse carry it. */
    Map<String, Object> issue(Account a) {
        String access = secret("at_");
        String refresh = secret("rt_");
        accessTokens.put(access, new Token(a.id, System.currentTimeMillis() + ACCESS_TTL_MS));
        refreshTokens.put(refresh, a.id);
        return J.o("accessToken", access, "refreshToken", refresh, "user", a.userDto());
    }

    /** Drops every token of the account (logout everywhere after a password change or reset). */
    void revokeAll(Account a) {
        accessTokens.values().removeIf(t -> t.accountId.equals(a.id));
        refreshTokens.values().removeIf(id -> id.equals(a.id));
    }

    /** The account of the request's bearer token, or 401. */
    Account auth(Req req) {
        String header = req.header("Authorization");
        Token t = header == null ? null : accessTokens.get(header.replaceFirst("(?i)^Bearer\\s+", "").trim());
        if (t == null || t.expiresAt < System.currentTimeMillis()) {
            throw HttpError.of(401, "unauthorized", "Требуется вход");
        }
        return accounts.get(t.accountId);
    }

    // ---------------------------------------------------------------- shared record builders

    Map<String, Object> addFact(Account a, String text, String category, String status, String source) {
        String id = id("fact");
        String ts = now();
        Map<String, Object> f = J.o("id", id, "fact", text, "canonical", text, "category", category == null ? "other" : category,
            "confirmed", "active".equals(status), "status", status, "createdAt", ts, "updatedAt", ts,
            "parentId", null, "depth", 1, "confidence", "active".equals(status) ? 1.0 : 0.7, "source", source, "sourceId", null);
        a.facts.put(id, f);
        return f;
    }

    Session session(Account a, String id) {
        Session s = a.sessions.get(id);
        if (s == null) throw HttpError.of(404, "session_not_found", "Чат не найден");
        return s;
    }

    Map<String, Object> sessionDto(Session s) {
        Map<String, Object> last = s.messages.isEmpty() ? null : s.messages.get(s.messages.size() - 1);
        Map<String, Object> dto = J.o("id", s.id, "session_id", s.id, "title", s.title,
            "last_message", last == null ? null : last.get("content"), "updated_at", s.updatedAt,
            "model", "stand-in", "pinned", s.pinned, "private", s.privateSession);
        if (s.projectKnown) dto.put("project_id", s.projectId);
        return dto;
    }

    /** Stores bytes under a path that GET serves without a token, and returns that path. */
    String putBlob(String path, String type, byte[] data) {
        blobs.put(path, new Blob(type, data));
        return path;
    }

    static String extension(String filename, String fallback) {
        int dot = filename == null ? -1 : filename.lastIndexOf('.');
        return dot < 0 ? fallback : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
