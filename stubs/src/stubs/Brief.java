package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import stubs.StandInServer.HttpError;
import stubs.StandInServer.J;
import stubs.StandInServer.Res;
import stubs.State.Account;
import stubs.State.Session;

/**
 * Stands in for the backend's brief engine (generate, morning, today, its audio, settings and
 * tuning, device snapshots), the hub feed with its card actions, and the fresh-news digest with
 * its image proxy. Everything is assembled from the account's state, the request and the news
 * and weather data of PublicHosts.
 */
final class Brief {
    private Brief() {}

    static void register(StandInServer s) {
        State st = s.state;
        s.route("POST", "/api/brief/generate", (r, m) -> {
            synchronized (st) {
                return build(s, st.auth(r), r.json());
            }
        });
        s.route("POST", "/api/brief/morning", (r, m) -> {
            synchronized (st) {
                return build(s, st.auth(r), J.tree(J.o("briefType", "morning")));
            }
        });
        s.route("GET", "/api/brief/today", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                boolean fresh = a.brief != null && LocalDate.now().toString().equals(a.brief.get("localDate"));
                return fresh ? a.brief : build(s, a, J.tree(J.o("briefType", "morning")));
            }
        });
        s.route("GET", "/api/brief/today/audio", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                if (a.brief == null) throw HttpError.of(404, "brief_not_found", "Сводки на сегодня ещё нет");
                return Res.bytes("audio/wav", Media.wav(String.valueOf(a.brief.get("message"))));
            }
        });
        s.route("GET", "/api/brief/settings", (r, m) -> {
            synchronized (st) {
                return st.auth(r).briefSettings;
            }
        });
        s.route("PUT", "/api/brief/settings", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Map<String, Object> next = new LinkedHashMap<>(a.briefSettings);
                List<String> changes = new ArrayList<>();
                for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
                    Object parsed = StandInServer.GSON.fromJson(e.getValue(), Object.class);
                    Object value = parsed instanceof Double d && d == Math.rint(d) ? (Object) d.intValue() : parsed;
                    if (value == null || Objects.equals(value, next.get(e.getKey()))) continue;
                    changes.add(e.getKey() + ": " + next.get(e.getKey()) + " → " + value);
                    next.put(e.getKey(), value);
                }
                if (!changes.isEmpty()) {
                    a.briefBeforeTune = a.briefSettings;
                    a.lastTune = J.o("id", st.id("tune"), "action", J.o("humanSummary", "Изменено: " + String.join(", ", changes)));
                    a.briefSettings = next;
                }
                return a.briefSettings;
            }
        });
        s.route("GET", "/api/brief/tune-last", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                return a.lastTune == null ? J.o() : a.lastTune;
            }
        });
        s.route("POST", "/api/brief/tune-undo", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                if (a.lastTune == null || !a.lastTune.get("id").equals(r.str("id"))) throw HttpError.of(404, "tune_not_found", "Нечего отменять");
                a.briefSettings = a.briefBeforeTune;
                a.lastTune = null;
                return J.o("ok", true);
            }
        });
        s.route("POST", "/api/brief/snapshot", (r, m) -> {
            synchronized (st) {
                st.auth(r).snapshot = r.json();
                return J.o("ok", true);
            }
        });

        s.route("GET", "/api/news/fresh", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                List<Object> items = s.publicHosts().news(a.interests, 8).stream().map(PublicHosts.Story::digestItem).collect(Collectors.toList());
                return J.o("type", "news_digest", "items", items, "hero_index", 0);
            }
        });
        s.route("GET", "/api/news/images?(/.*)?", (r, m) ->
            Res.bytes("image/png", Media.png(480, 270, String.valueOf(r.q("url")) + r.path)));

        s.route("GET", "/api/hub/feed", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Map<String, List<Object>> groups = new LinkedHashMap<>();
                for (Map<String, Object> card : cards(a)) {
                    if ("archived".equals(card.get("state"))) continue;
                    card.remove("route");
                    groups.computeIfAbsent((String) card.remove("group"), k -> new ArrayList<>()).add(card);
                }
                Map<String, String> titles = Map.of("awaiting_user", "Требует внимания", "results", "Результаты", "brief", "Сводка");
                return J.o("groups", groups.entrySet().stream()
                    .map(e -> J.o("key", e.getKey(), "title", titles.get(e.getKey()), "cards", e.getValue())).collect(Collectors.toList()));
            }
        });
        s.route("POST", "/api/hub/cards/([^/]+)/state", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Map<String, Object> card = card(a, m.group(1));
                String state = Backend.required(r, "state");
                // "seen" only marks an open card: an archived one stays archived.
                if (!("seen".equals(state) && "archived".equals(card.get("state")))) a.hubStates.put(m.group(1), state);
                card.put("state", a.hubStates.getOrDefault(m.group(1), "new"));
                card.remove("group");
                card.remove("route");
                return J.o("card", card);
            }
        });
        s.route("POST", "/api/hub/cards/([^/]+)/action", (r, m) -> {
            synchronized (st) {
                Account a = st.auth(r);
                Map<String, Object> card = card(a, m.group(1));
                @SuppressWarnings("unchecked") Map<String, Object> source = (Map<String, Object>) card.get("source");
                String action = Backend.required(r, "action");
                Map<String, Object> out = J.o("ok", true, "outcome", action);
                switch (action) {
                    case "open" -> out.put("metadata", J.o("card_id", card.get("id"), "source", source, "route", card.remove("route"),
                        "payload", r.json().get("payload")));
                    case "to_chat" -> {
                        Session x = Chat.newSession(st, a, "Обсуждение: " + card.get("title"), false);
                        // The chat begins with the card, so it shows what is discussed.
                        x.messages.add(J.o("id", st.id("msg"), "role", "assistant", "content",
                            (card.get("title") + "\n\n" + card.get("body")).trim(), "created_at", x.createdAt));
                        out.put("session", J.o("id", x.id, "title", x.title, "created_at", x.createdAt));
                    }
                    case "archive", "stop" -> {
                        a.hubStates.put(m.group(1), "archived");
                        out.put("state", "archived");
                    }
                    case "retry" -> out.put("state", "new");
                    default -> throw HttpError.of(400, "unknown_action", "Неизвестное действие");
                }
                return out;
            }
        });
    }

    // ---------------------------------------------------------------- brief

    /** A brief from the request (BriefGenerateRequest), the profile, snapshot, reminders, news and weather. */
    static Map<String, Object> build(StandInServer s, Account a, JsonObject req) {
        List<Map<String, Object>> cards = new ArrayList<>();
        if (req.has("openLoops")) {
            for (JsonElement e : req.getAsJsonArray("openLoops")) {
                JsonObject loop = e.getAsJsonObject();
                String id = "loop-" + loop.get("id").getAsString();
                cards.add(card(id, "today", "Незакрытое: " + J.s(loop, "text"), "Висит " + J.s(loop, "ageDays") + " дн.",
                    loop.get("stale").getAsBoolean() ? 70 : 50, evidence("open_loop", id, "Открытые дела", J.s(loop, "text")),
                    List.of(J.o("kind", "mark_done", "cardId", id), J.o("kind", "snooze_today", "cardId", id))));
            }
        }
        for (Map<String, Object> rem : a.reminders) {
            Instant due = Instant.parse((String) rem.get("dueAt"));
            if (Boolean.TRUE.equals(rem.get("completed")) || due.isAfter(Instant.now().plusSeconds(86400))) continue;
            cards.add(card("rem-" + rem.get("id"), "today", "Напоминание: " + rem.get("title"), "Срок: " + rem.get("dueAt"), 60,
                evidence("reminder", (String) rem.get("id"), "Напоминания", (String) rem.get("notes")), List.of()));
        }
        JsonObject snap = a.snapshot;
        if (snap != null) {
            for (JsonElement e : snap.getAsJsonArray("calendar")) {
                JsonObject ev = e.getAsJsonObject();
                cards.add(card("cal-" + J.s(ev, "id"), "today", J.s(ev, "title"),
                    "Начало: " + J.s(ev, "start") + (J.s(ev, "location") == null ? "" : ", " + J.s(ev, "location")), 65,
                    evidence("calendar", J.s(ev, "id"), "Календарь", J.s(ev, "title")), List.of()));
            }
            for (JsonElement e : snap.getAsJsonArray("gmail")) {
                JsonObject mail = e.getAsJsonObject();
                if (mail.has("unread") && !mail.get("unread").getAsBoolean()) continue;
                cards.add(card("mail-" + J.s(mail, "id"), "reply", "Ответить: " + J.s(mail, "subject"),
                    J.s(mail, "from") + ": " + J.s(mail, "snippet"), 55, evidence("gmail", J.s(mail, "id"), "Почта", J.s(mail, "snippet")),
                    List.of(J.o("kind", "open_email", "gmailMsgId", J.s(mail, "id")))));
            }
            JsonObject h = snap.getAsJsonObject("health");
            int sleep = h.get("last_night_sleep_minutes").getAsInt();
            cards.add(card("health-" + LocalDate.now(), "state", "Сон " + sleep / 60 + " ч " + sleep % 60 + " мин",
                "Шагов сегодня: " + h.get("today_steps").getAsLong() + ", в среднем за неделю: " + h.get("week_avg_steps").getAsInt(),
                40, evidence("health_metric", "sleep", "Health Connect", sleep + " min"), List.of()));
        }
        String city = req.has("city") ? J.s(req, "city") : a.city;
        Map<String, Object> weather = city == null ? null : s.publicHosts().weatherLine(city);
        if (weather != null) {
            cards.add(card("weather-" + LocalDate.now(), "state", (String) weather.get("title"), (String) weather.get("body"), 35,
                evidence("weather", city, "Open-Meteo", (String) weather.get("body")), List.of()));
        }
        List<String> interests = req.has("interests") ? strings(req.get("interests")) : a.interests;
        for (PublicHosts.Story n : s.publicHosts().news(interests, 3)) {
            cards.add(card("news-" + n.id(), "news", n.title(), n.description(), 30, evidence("news", n.url(), n.site(), n.description()),
                List.of(J.o("kind", "open_url", "url", n.url()))));
        }
        List<String> facts = req.has("topFacts") ? strings(req.get("topFacts"))
            : Backend.facts(a, "active").stream().map(f -> (String) f.get("fact")).collect(Collectors.toList());
        for (String fact : facts.subList(0, Math.min(2, facts.size()))) {
            cards.add(card("fact-" + Math.abs(fact.hashCode()), "people", "Помню о тебе", fact, 20, evidence("memory", fact, "Память", fact), List.of()));
        }
        if (req.has("dailyQuestion") && !req.get("dailyQuestion").isJsonNull()) {
            cards.add(card("daily-question", "bottom", "Вопрос дня", J.s(req, "dailyQuestion"), 10, List.of(), List.of()));
        }
        String type = req.has("briefType") ? J.s(req, "briefType") : "morning";
        String greeting = "evening".equals(type) ? "Добрый вечер" : LocalTime.now().getHour() < 12 ? "Доброе утро" : "Добрый день";
        String message = greeting + ", " + (a.displayName == null ? "друг" : a.displayName.split(" ")[0]) + "! "
            + (cards.isEmpty() ? "Сегодня тихо." : "В сводке " + cards.size() + " карт.: "
            + cards.stream().limit(3).map(c -> (String) c.get("title")).collect(Collectors.joining("; ")) + ".");
        a.brief = J.o("briefId", s.state.id("brief"), "message", message, "generatedAtISO", State.now(),
            "localDate", LocalDate.now(ZoneId.systemDefault()).toString(), "quietDay", cards.isEmpty(), "cards", cards);
        return a.brief;
    }

    private static Map<String, Object> card(String id, String section, String title, String body, int importance,
                                            List<Object> evidence, List<Object> actions) {
        return J.o("id", id, "slotId", section + "-" + id, "section", section, "type", section, "importance", importance,
            "title", title, "body", body, "whyShown", "Собрано из: " + (evidence.isEmpty() ? "вашего запроса" : ((Map<?, ?>) evidence.get(0)).get("source")),
            "evidence", evidence, "freshness", "today", "confidence", 0.8, "actions", actions);
    }

    private static List<Object> evidence(String type, String ref, String source, String excerpt) {
        return List.of(J.o("type", type, "ref", ref, "source", source, "excerpt", excerpt, "timestampISO", State.now()));
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        return out;
    }

    // ---------------------------------------------------------------- hub

    /** Hub cards: open reminders, pending memory, recent chats and today's brief. */
    private static List<Map<String, Object>> cards(Account a) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rem : a.reminders) {
            if (Boolean.TRUE.equals(rem.get("completed"))) continue;
            out.add(hubCard(a, "awaiting_user", "reminder-" + rem.get("id"), "reminder", (String) rem.get("title"), "Срок: " + rem.get("dueAt"),
                J.o("type", "reminders", "label", "Напоминания"), 70, "/reminders/" + rem.get("id"), List.of("open", "archive")));
        }
        int pending = Backend.facts(a, "pending").size();
        if (pending > 0) {
            out.add(hubCard(a, "awaiting_user", "memory-inbox", "decision", "Проверь память", "Новых фактов на проверку: " + pending,
                J.o("type", "memory", "label", "Память"), 60, "", List.of("open", "archive")));
        }
        a.sessions.values().stream().sorted((x, y) -> y.updatedAt.compareTo(x.updatedAt)).limit(3).forEach(x ->
            out.add(hubCard(a, "results", "session-" + x.id, "task_result", x.title,
                x.messages.isEmpty() ? "" : String.valueOf(x.messages.get(x.messages.size() - 1).get("content")),
                J.o("type", "chat", "label", "Чат", "session_id", x.id), 50, "/chat/" + x.id, List.of("open", "to_chat", "archive"))));
        if (a.brief != null) {
            out.add(hubCard(a, "brief", "brief-" + a.brief.get("briefId"), "brief", "Сводка на сегодня", (String) a.brief.get("message"),
                J.o("type", "brief", "label", "Сводка"), 40, "/brief/today", List.of("open")));
        }
        return out;
    }

    private static Map<String, Object> hubCard(Account a, String group, String id, String kind, String title, String body,
                                               Map<String, Object> source, int priority, String route, List<String> actions) {
        Map<String, String> labels = Map.of("open", "Открыть", "to_chat", "Обсудить", "archive", "В архив");
        return J.o("group", group, "route", route, "id", id, "kind", kind, "title", title, "body", body, "source", source,
            "state", a.hubStates.getOrDefault(id, "new"), "priority", priority,
            "actions", actions.stream().map(x -> J.o("id", x, "label", labels.get(x), "style", x.equals("open") ? "primary" : "secondary",
                "confirm", x.equals("archive") ? "simple" : "none")).collect(Collectors.toList()),
            "expires_at", null, "created_at", State.now());
    }

    private static Map<String, Object> card(Account a, String id) {
        return cards(a).stream().filter(c -> c.get("id").equals(id)).findFirst()
            .orElseThrow(() -> HttpError.of(404, "card_not_found", "Карточка не найдена"));
    }
}
