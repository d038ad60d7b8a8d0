/*
 * Registers HTTP handlers on the given server, each keyed by a method and a path regex whose
 * captured groups supply ids or pick a variant, such as google or yandex, or confirm or reject.
 * Almost every handler locks the server's shared State, so its token maps and each account's
 * sessions, facts, files, media and settings change one request at a time. Most handlers first
 * resolve the caller's Account through st.auth(r) and report failures by throwing HttpError with a
 * status, a code and a message. Refresh, reset, launch and web-pair codes are removed from their
 * maps when used, so each works only once. The helpers at the bottom check input, page lists, look
 * up facts or files or answer 404, and shape the maps returned to the client; a memory file reads
 * as processing for one second after upload or reindex and as indexed after that. The brief routes
 * are registered last, through Brief.register.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import stubs.StandInServer.HttpError;
import stubs.StandInServer.J;
import stubs.StandInServer.Part;
import stubs.StandInServer.Req;
import stubs.StandInServer.Res;
import stubs.State.Account;
import stubs.State.Session;

/**
 * Stands in for the app's own backend API (ApiService, BriefSnapshotApi): auth, push, sessions,
 * shared links, memory (facts, inbox, tree, files), files and media, settings, profile and
 * avatar, reminders, feedback and mail. The chat endpoints are in Chat, brief/hub/news in Brief.
 */
final class Backend {
    private Backend() {}

    static void register(StandInServer s) {
        State st = s.state;

        // ------------------------------------------------------------ auth
        s.route("GET", "/api/health", (r, m) -> J.o("status", "ok", "service", "fentatro-stand-in", "time", State.now()));
        s.route("POST", "/api/auth/login", (r, m) -> {
            synchronized (st) {
                Account a = st.byEmail(r.str("email"));
                if (a == null || !a.password.equals(r.str("password"))) {
                    throw HttpError.of(401, "invalid_credentials", "Неверный email или пароль");
                }
                if (a.activationToken != null) {
                    if (!a.activationToken.equals(r.str("activationToken"))) {
                        throw HttpError.of(403, "activation_required", "Нужен код активации из письма");
                    }
                    a.activationToken = null;
                }
                Map<String, Object> out = st.issue(a);
                out.put("requiresPasswordChange", a.requiresPasswordChange);
                return out;
            }
        });
        s.route("POST", "/api/auth/refresh", (r, m) -> {
            synchronized (st) {
                String id = st.refreshTokens.remove(String.valueOf(r.str("refreshToken")));
                if (id == null) throw HttpError.of(401, "invalid_refresh_token", "Сессия истекла");
                return st.issue(st.accounts.get(id));
            }
        });
        s.route("POST", "/api/auth/forgot", (r, m) -> {
            synchronized (st) {
                Account a = st.byEmail(r.str("email"));
                if (a != null) {
                    String token = st.secret("reset_");
                    st.resetTokens.put(token, a.id);
                    st.outbox.add(J.o("to", a.email, "subject", "Сброс пароля", "token", token,
                        "link", "https://app.deeplink.example/app/reset-password#token=" + token, "sentAt", State.now()));
                }
                return J.o("ok", true);
            }
        });
        s.route("POST", "/api/auth/reset", (r, m) -> {
            synchronized (st) {
                String id = st.resetTokens.remove(String.valueOf(r.str("token")));
                if (id == null) throw HttpError.of(400, "invalid_token", "Ссылка для сброса устарела");
                Account a = st.accounts.get(id);
                a.password = newPassword(r.str("newPassword"));
                a.requiresPasswordChange = false;
                st.revokeAll(a);
                return J.o("ok", true);
            }
        });
        s.route("POST", "/api/auth/change-password", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                if (!a.password.equals(r.str("oldPassword"))) throw HttpError.of(401, "invalid_password", "Текущий пароль неверен");
                a.password = newPassword(r.str("newPassword"));
                a.requiresPasswordChange = false;
                return J.o("ok", true);
            }
        });
        s.route("POST", "/api/auth/launch-code", (r, m) -> {
            synchronized (st) {
                String code = st.secret("lc_");
                st.launchCodes.put(code, st.auth(r).id);
                return J.o("code", code, "expiresIn", 300);
            }
        });
        s.route("GET", "/api/auth/(google|yandex)/start", (r, m) -> {
            synchronized (st) {
                String id = st.launchCodes.remove(String.valueOf(r.q("code")));
                if (id == null) return Res.text(400, "text/html; charset=utf-8", "<html><body><p>Код запуска устарел.</p></body></html>");
                Account a = st.accounts.get(id);
                String provider = m.group(1).equals("google") ? "gmail" : "yandex";
                String local = a.email.substring(0, a.email.indexOf('@'));
                a.mail.clear();
                a.mail.put(provider, local + (provider.equals("gmail") ? "@gmail.com" : "@yandex.ru"));
                return Res.text(200, "text/html; charset=utf-8",
                    "<html><body><p>Почта " + a.mail.get(provider) + " подключена. Вернитесь в приложение.</p></body></html>");
            }
        });
        s.route("POST", "/api/auth/web-pair/confirm", (r, m) -> {
            synchronized (st) {
                st.auth(r);
                if (!st.webPairCodes.remove(String.valueOf(r.str("pair_code")).trim().toUpperCase(Locale.ROOT))) {
                    throw new HttpError(410, J.o("success", false, "ok", false, "message", "Код не найден или устарел"));
                }
                return J.o("success", true, "ok", true, "message", "Вход на сайте подтверждён");
            }
        });
        s.route("GET", "/__standin/outbox", (r, m) -> {
            synchronized (st) {
                return J.o("mails", new ArrayList<>(st.outbox));
            }
        });
        s.route("POST", "/api/push/fcm/register", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                if (!a.fcmTokens.contains(r.str("token"))) a.fcmTokens.add(r.str("token"));
                return J.o("ok", true, "id", a.fcmTokens.indexOf(r.str("token")) + 1, "platform", r.str("platform"));
            }
        });

        // ------------------------------------------------------------ sessions and shared links
        for (String path : List.of("/api/chat/sessions", "/api/sessions")) {
            s.route("GET", path, (r, m) -> {
                synchronized (st) {
                    List<Map<String, Object>> list = st.auth(r).sessions.values().stream()
                        .sorted(Comparator.comparing((Session x) -> !x.pinned).thenComparing(x -> x.updatedAt, Comparator.reverseOrder()))
                        .map(st::sessionDto).collect(Collectors.toList());
                    return J.o("sessions", page(list, r));
                }
            });
        }
        s.route("PATCH", "/api/sessions/([^/]+)", (r, m) -> {
            synchronized (st) {
                Session x = st.session(st.auth(r), m.group(1));
                JsonObject b = r.json();
                if (b.has("title")) x.title = J.s(b, "title");
                if (b.has("pinned")) x.pinned = b.get("pinned").getAsBoolean();
                for (String k : List.of("project_id", "projectId")) {
                    if (!b.has(k)) continue;
                    x.projectId = b.get(k).isJsonNull() ? null : b.get(k).getAsString();
                    x.projectKnown = true;
                }
                x.updatedAt = State.now();
                return J.o("success", true);
            }
        });
        s.route("DELETE", "/api/sessions/([^/]+)", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                st.session(a, m.group(1));
                a.sessions.remove(m.group(1));
                return J.o("success", true);
            }
        });
        s.route("GET", "/api/chat/sessions/search", (r, m) -> {
            synchronized (st) {
                String q = String.valueOf(r.q("q")).toLowerCase(Locale.ROOT).trim();
                List<Object> results = new ArrayList<>();
                for (Session x : st.auth(r).sessions.values()) {
                    for (Map<String, Object> msg : x.messages) {
                        String text = String.valueOf(msg.get("content"));
                        int at = text.toLowerCase(Locale.ROOT).indexOf(q);
                        if (q.isEmpty() || at < 0) continue;
                        results.add(J.o("sessionId", x.id, "title", x.title, "snippet",
                            text.substring(Math.max(0, at - 40), Math.min(text.length(), at + q.length() + 80)),
                            "matchedRole", msg.get("role"), "createdAt", msg.get("created_at")));
                        break;
                    }
                }
                return J.o("results", results);
            }
        });
        s.route("GET", "/api/chat/sessions/([^/]+)/messages", (r, m) -> {
            synchronized (st) {
                Session x = st.session(st.auth(r), m.group(1));
                long since = r.q("since") == null ? Long.MIN_VALUE : Long.parseLong(r.q("since"));
                List<Map<String, Object>> msgs = x.messages.stream()
                    .filter(msg -> Instant.parse((String) msg.get("created_at")).toEpochMilli() > since)
                    .collect(Collectors.toList());
                return J.o("session_id", x.id, "title", x.title, "messages", msgs);
            }
        });
        s.route("GET", "/api/chat/shared-links", (r, m) -> {
            synchronized (st) {
                return J.o("links", st.auth(r).sessions.values().stream().filter(x -> x.shareToken != null)
                    .map(x -> sharedLink(x)).collect(Collectors.toList()));
            }
        });
        s.route("POST", "/api/chat/sessions/([^/]+)/share", (r, m) -> {
            synchronized (st) {
                Session x = st.session(st.auth(r), m.group(1));
                if (x.shareToken == null) {
                    x.shareToken = st.secret("sh_");
                    x.shareCreatedAt = State.now();
                }
                return sharedLink(x);
            }
        });
        s.route("DELETE", "/api/chat/sessions/([^/]+)/share", (r, m) -> {
            synchronized (st) {
                st.session(st.auth(r), m.group(1)).shareToken = null;
                return null;
            }
        });
        s.route("GET", "/share/([^/]+)", (r, m) -> {
            synchronized (st) {
                for (Account a : st.accounts.values()) {
                    for (Session x : a.sessions.values()) {
                        if (!m.group(1).equals(x.shareToken)) continue;
                        StringBuilder html = new StringBuilder("<html><body><h1>").append(esc(x.title)).append("</h1>");
                        x.messages.forEach(msg -> html.append("<p><b>").append(msg.get("role")).append(":</b> ")
                            .append(esc(String.valueOf(msg.get("content")))).append("</p>"));
                        return Res.text(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
                    }
                }
                throw HttpError.of(404, "not_found", "Ссылка отозвана");
            }
        });

        // ------------------------------------------------------------ memory: facts, inbox, tree
        s.route("GET", "/api/memory/summary", (r, m) -> {
            synchronized (st) {
                List<Map<String, Object>> facts = facts(st.auth(r), "active");
                Map<String, Integer> byCategory = new LinkedHashMap<>();
                facts.forEach(f -> byCategory.merge((String) f.get("category"), 1, Integer::sum));
                return J.o("total", facts.size(), "byCategory", byCategory,
                    "categoryCounts", byCategory.entrySet().stream().map(e -> J.o("category", e.getKey(), "count", e.getValue())).collect(Collectors.toList()),
                    "recentFacts", facts.subList(Math.max(0, facts.size() - 5), facts.size()));
            }
        });
        s.route("GET", "/api/memory/tree", (r, m) -> {
            synchronized (st) {
                return J.o("tree", tree(st.auth(r)));
            }
        });
        s.route("POST", "/api/memory/tree/build", (r, m) -> {
            synchronized (st) {
                List<Object> tree = tree(st.auth(r));
                return J.o("ok", true, "nodes", tree.size(), "tree", tree);
            }
        });
        s.route("GET", "/api/memory/inbox", (r, m) -> {
            synchronized (st) {
                List<Map<String, Object>> pending = facts(st.auth(r), "pending");
                return J.o("items", pending, "count", pending.size());
            }
        });
        s.route("POST", "/api/memory/inbox/([^/]+)/(confirm|reject)", (r, m) -> {
            synchronized (st) {
                Map<String, Object> f = fact(st.auth(r), m.group(1));
                setStatus(f, m.group(2).equals("confirm") ? "active" : "rejected");
                return J.o("ok", true, "fact", f);
            }
        });
        s.route("POST", "/api/memory/inbox/(clear|accept-all)", (r, m) -> {
            synchronized (st) {
                List<Map<String, Object>> pending = facts(st.auth(r), "pending");
                pending.forEach(f -> setStatus(f, m.group(1).equals("clear") ? "rejected" : "active"));
                return J.o("ok", true, m.group(1).equals("clear") ? "cleared" : "accepted", pending.size());
            }
        });
        s.route("POST", "/api/memory/facts", (r, m) -> {
            synchronized (st) {
                return st.addFact(st.auth(r), required(r, "fact"), r.str("category"), "active", "manual");
            }
        });
        s.route("GET", "/api/memory/facts", (r, m) -> {
            synchronized (st) {
                String q = r.q("q") == null ? null : r.q("q").toLowerCase(Locale.ROOT);
                return J.o("facts", st.auth(r).facts.values().stream()
                    .filter(f -> r.q("status") == null ? !"rejected".equals(f.get("status")) : r.q("status").equals(f.get("status")))
                    .filter(f -> r.q("category") == null || r.q("category").equals(f.get("category")))
                    .filter(f -> q == null || String.valueOf(f.get("fact")).toLowerCase(Locale.ROOT).contains(q))
                    .collect(Collectors.toList()));
            }
        });
        s.route("GET", "/api/memory/facts/([^/]+)", (r, m) -> {
            synchronized (st) {
                return fact(st.auth(r), m.group(1));
            }
        });
        for (String path : List.of("/api/memory/facts/([^/]+)", "/api/memory/([^/]+)")) {
            s.route("PATCH", path, (r, m) -> {
                synchronized (st) {
                    Map<String, Object> f = fact(st.auth(r), m.group(1));
                    f.put("fact", required(r, "fact"));
                    f.put("canonical", r.str("canonical") == null ? r.str("fact") : r.str("canonical"));
                    if (r.str("category") != null) f.put("category", r.str("category"));
                    if (r.str("status") != null) setStatus(f, r.str("status"));
                    if (r.json().has("parent_id")) f.put("parentId", r.str("parent_id"));
                    f.put("updatedAt", State.now());
                    return f;
                }
            });
            s.route("DELETE", path, (r, m) -> {
                synchronized (st) {
                    Account a = st.auth(r);
                    fact(a, m.group(1));
                    a.facts.remove(m.group(1));
                    return null;
                }
            });
        }
        s.route("GET", "/api/memory", (r, m) -> {
            synchronized (st) {
                return J.o("memories", st.auth(r).facts.values().stream()
                    .filter(f -> !"rejected".equals(f.get("status"))).collect(Collectors.toList()));
            }
        });
        s.route("POST", "/api/memory", (r, m) -> {
            synchronized (st) {
                return J.o("success", true, "memory", st.addFact(st.auth(r), required(r, "fact"), r.str("category"), "pending", "manual"));
            }
        });
        s.route("POST", "/api/memory/([^/]+)/(confirm|reject)", (r, m) -> {
            synchronized (st) {
                Map<String, Object> f = fact(st.auth(r), m.group(1));
                setStatus(f, m.group(2).equals("confirm") ? "active" : "rejected");
                return J.o("ok", true, "id", f.get("id"), "confirmed", m.group(2).equals("confirm") ? 1 : 0);
            }
        });

        // ------------------------------------------------------------ memory files
        s.route("GET", "/api/memory/files", (r, m) -> {
            synchronized (st) {
                return J.o("files", st.auth(r).files.values().stream().filter(f -> "memory".equals(f.get("origin")))
                    .map(f -> fileDto(f)).collect(Collectors.toList()));
            }
        });
        s.route("POST", "/api/memory/files/upload", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Part p = r.filePart();
                Part priv = r.parts().get("private");
                Map<String, Object> f = storeFile(st, a, p, "memory");
                f.put("upload_request_id", r.header("X-Upload-Request-Id"));
                f.put("private", priv != null && priv.text().trim().equals("true"));
                return J.o("fileId", f.get("id"), "status", "processing", "file", fileDto(f));
            }
        });
        s.route("DELETE", "/api/memory/files/uploads/([^/]+)", (r, m) -> {
            synchronized (st) {
                boolean removed = st.auth(r).files.values().removeIf(f -> m.group(1).equals(f.get("upload_request_id")));
                if (!removed) throw HttpError.of(404, "upload_not_found", "Загрузка не найдена");
                return null;
            }
        });
        s.route("GET", "/api/memory/files/([^/]+)/status", (r, m) -> {
            synchronized (st) {
                Map<String, Object> f = fileDto(file(st.auth(r), m.group(1)));
                return J.o("status", f.get("status"), "file", f);
            }
        });
        s.route("POST", "/api/memory/files/([^/]+)/reindex", (r, m) -> {
            synchronized (st) {
                Map<String, Object> f = file(st.auth(r), m.group(1));
                f.put("uploadedAt", System.currentTimeMillis());
                return J.o("ok", true, "status", "processing", "file", fileDto(f));
            }
        });
        s.route("DELETE", "/api/memory/files/([^/]+)", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                file(a, m.group(1));
                a.files.remove(m.group(1));
                return J.o("ok", true, "deleted", true, "id", m.group(1));
            }
        });
        s.route("GET", "/api/memory/files/([^/]+)/content", (r, m) -> {
            synchronized (st) {
                for (Account a : st.accounts.values()) {
                    Map<String, Object> f = a.files.get(m.group(1));
                    if (f != null) return Res.bytes((String) f.get("mime_type"), (byte[]) f.get("bytes"));
                }
                throw HttpError.of(404, "memory_file_not_found", "Файл не найден");
            }
        });

        // ------------------------------------------------------------ files and media
        s.route("GET", "/api/files", (r, m) -> {
            synchronized (st) {
                return J.o("files", st.auth(r).files.values().stream().map(f -> J.o("id", f.get("id"), "filename", f.get("filename"),
                    "mime_type", f.get("mime_type"), "size_bytes", f.get("size_bytes"), "text_content", f.get("text_content"),
                    "created_at", f.get("created_at"))).collect(Collectors.toList()));
            }
        });
        s.route("GET", "/api/media", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Chat.settle(a);
                return J.o("items", a.media.values().stream().map(i -> {
                    Map<String, Object> item = new LinkedHashMap<>(i);
                    item.remove("readyAt");
                    return item;
                }).collect(Collectors.toList()));
            }
        });
        s.route("DELETE", "/api/media/([^/]+)/(.+)", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Map<String, Object> item = a.media.get(m.group(2).replaceFirst("^" + m.group(1) + ":", ""));
                if (item == null || !m.group(1).equals(item.get("source_type"))) throw HttpError.of(404, "media_not_found", "Медиа не найдено");
                a.media.remove(item.get("id"));
                return null;
            }
        });
        s.route("GET", "/api/(media/file|user/avatar)/[^/]+", (r, m) -> {
            synchronized (st) {
                State.Blob b = st.blobs.get(r.path);
                if (b == null) throw HttpError.of(404, "not_found", "Файл не найден");
                return Res.bytes(b.type(), b.data());
            }
        });

        // ------------------------------------------------------------ settings, profile, reminders, feedback, mail
        s.route("GET", "/api/settings", (r, m) -> {
            synchronized (st) {
                return settings(st.auth(r));
            }
        });
        s.route("PATCH", "/api/settings", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
                    String key = e.getKey().equals("searchMode") ? "search_mode" : e.getKey();
                    a.settings.put(key, e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                }
                return settings(a);
            }
        });
        s.route("DELETE", "/api/settings/data", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                a.sessions.clear();
                a.facts.clear();
                a.files.clear();
                a.media.clear();
                a.reminders.clear();
                a.brief = null;
                a.snapshot = null;
                a.hubStates.clear();
                return J.o("ok", true);
            }
        });
        s.route("GET", "/api/user/profile", (r, m) -> {
            synchronized (st) {
                return st.auth(r).profileDto();
            }
        });
        s.route("PATCH", "/api/user/profile", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                JsonObject b = r.json();
                if (b.has("name")) a.displayName = J.s(b, "name");
                if (b.has("city")) a.city = J.s(b, "city");
                if (b.has("context")) a.context = J.s(b, "context");
                if (b.has("interests")) a.interests = strings(b.get("interests"));
                if (b.has("custom_topics")) a.customTopics = strings(b.get("custom_topics"));
                return a.profileDto();
            }
        });
        s.route("POST", "/api/user/avatar", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Part p = r.filePart();
                String path = "/api/user/avatar/" + st.id(a.id) + "." + State.extension(p.filename(), "jpg");
                // A path on the backend, which the app resolves against its own base address.
                a.avatarUrl = st.putBlob(path, p.contentType() == null ? "image/jpeg" : p.contentType(), p.data());
                return a.profileDto();
            }
        });
        s.route("DELETE", "/api/user/avatar", (r, m) -> {
            synchronized (st) {
                st.auth(r).avatarUrl = null;
                return null;
            }
        });
        s.route("GET", "/api/reminders", (r, m) -> {
            synchronized (st) {
                return J.o("reminders", new ArrayList<>(st.auth(r).reminders));
            }
        });
        s.route("POST", "/api/feedback", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Map<String, Object> item = J.o("id", st.id("fb"), "text", r.str("text"), "report", r.str("report"),
                    "platform", r.str("platform"), "app_version", r.str("app_version"), "created_at", State.now(), "status", "received");
                a.feedback.add(item);
                return J.o("feedback", item, "email_delivered", false);
            }
        });
        s.route("GET", "/api/gmail/status", (r, m) -> {
            synchronized (st) {
                String email = st.auth(r).mail.get("gmail");
                return J.o("connected", email != null, "email", email);
            }
        });
        s.route("GET", "/api/mail/yandex/status", (r, m) -> {
            synchronized (st) {
                String email = st.auth(r).mail.get("yandex");
                return J.o("connected", email != null, "provider", email == null ? null : "yandex", "email", email);
            }
        });
        s.route("DELETE", "/api/(gmail|mail/yandex)/disconnect", (r, m) -> {
            synchronized (st) {
                st.auth(r).mail.remove(m.group(1).equals("gmail") ? "gmail" : "yandex");
                return J.o("ok", true);
            }
        });
        Brief.register(s);
    }

    // ---------------------------------------------------------------- helpers

    private static String newPassword(String p) {
        if (p == null || p.length() < 8) throw HttpError.of(422, "weak_password", "Пароль должен быть не короче 8 символов");
        return p;
    }

    static String required(Req r, String key) {
        String v = r.str(key);
        if (v == null || v.isBlank()) throw HttpError.of(400, "missing_" + key, "Поле " + key + " обязательно");
        return v.trim();
    }

    private static <T> List<T> page(List<T> list, Req r) {
        int offset = r.q("offset") == null ? 0 : Integer.parseInt(r.q("offset"));
        int limit = r.q("limit") == null ? list.size() : Integer.parseInt(r.q("limit"));
        return list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit));
    }

    private static Map<String, Object> sharedLink(Session x) {
        return J.o("sessionId", x.id, "title", x.title, "token", x.shareToken, "url", "https://app.example/share/" + x.shareToken,
            "createdAt", x.shareCreatedAt, "expiresAt", Instant.parse(x.shareCreatedAt).plusSeconds(30L * 86400).toString());
    }

    static List<Map<String, Object>> facts(Account a, String status) {
        return a.facts.values().stream().filter(f -> status.equals(f.get("status"))).collect(Collectors.toList());
    }

    private static Map<String, Object> fact(Account a, String id) {
        Map<String, Object> f = a.facts.get(id);
        if (f == null) throw HttpError.of(404, "fact_not_found", "Факт не найден");
        return f;
    }

    private static void setStatus(Map<String, Object> f, String status) {
        f.put("status", status);
        f.put("confirmed", "active".equals(status));
        f.put("updatedAt", State.now());
    }

    /** Active facts grouped into one node per category. */
    private static List<Object> tree(Account a) {
        Map<String, List<Object>> byCategory = new LinkedHashMap<>();
        for (Map<String, Object> f : facts(a, "active")) {
            byCategory.computeIfAbsent((String) f.get("category"), k -> new ArrayList<>()).add(J.o("id", f.get("id"),
                "category", f.get("category"), "canonical", f.get("canonical"), "depth", 1, "confidence", f.get("confidence"),
                "status", f.get("status"), "updatedAt", f.get("updatedAt"), "children", List.of()));
        }
        List<Object> out = new ArrayList<>();
        byCategory.forEach((category, children) -> out.add(J.o("id", "category_" + category, "category", category,
            "canonical", category, "depth", 0, "status", "active", "children", children)));
        return out;
    }

    private static Map<String, Object> file(Account a, String id) {
        Map<String, Object> f = a.files.get(id);
        if (f == null) throw HttpError.of(404, "memory_file_not_found", "Файл не найден");
        return f;
    }

    /** Stores an uploaded file; text files keep their text as text_content. */
    static Map<String, Object> storeFile(State st, Account a, Part p, String origin) {
        String id = st.id("file");
        String type = p.contentType() == null ? "application/octet-stream" : p.contentType();
        boolean text = type.startsWith("text/") || type.contains("json") || List.of("txt", "md", "csv", "json")
            .contains(State.extension(p.filename(), ""));
        Map<String, Object> f = J.o("id", id, "filename", p.filename(), "mime_type", type, "size_bytes", (long) p.data().length,
            "text_content", text ? new String(p.data(), StandardCharsets.UTF_8) : null, "created_at", State.now(),
            "origin", origin, "uploadedAt", System.currentTimeMillis(), "bytes", p.data());
        a.files.put(id, f);
        return f;
    }

    /** A file as the client reads it; indexing takes a second after each upload or reindex. */
    static Map<String, Object> fileDto(Map<String, Object> f) {
        boolean indexed = System.currentTimeMillis() - (Long) f.get("uploadedAt") >= 1000;
        return J.o("id", f.get("id"), "filename", f.get("filename"), "mime_type", f.get("mime_type"),
            "size_bytes", f.get("size_bytes"), "text_content", f.get("text_content"), "created_at", f.get("created_at"),
            "download_url", "/api/memory/files/" + f.get("id") + "/content", "status", indexed ? "indexed" : "processing",
            "upload_request_id", f.get("upload_request_id"));
    }

    private static Map<String, Object> settings(Account a) {
        Map<String, Object> out = new LinkedHashMap<>(a.settings);
        out.put("searchMode", a.settings.get("search_mode"));
        return out;
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        return out;
    }

    static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
