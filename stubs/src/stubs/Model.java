/*
 * Reads a chat message with fixed regex and keyword rules instead of calling any model, so its
 * replies depend only on the input, the clock and what the Chat.Effects calls return. plan tests
 * the message in a set order: a "запомни" note, a health question, reminder commands, then
 * calendar add or read. A match returns a client tool call or a question about the time; otherwise
 * talk runs server-side effects through Chat.Effects (video, image, notes, news, search) and
 * writes a reply from the message's own words, matching facts and attachments. afterTool turns a
 * client tool's JSON result, keyed by a tool name such as the ones plan emits, into reply text.
 * study and shield build feature replies that end in a JSON envelope between HTML comment markers,
 * and studyJson cuts the text down to that envelope alone.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import stubs.StandInServer.J;

/**
 * Stands in for the language model behind the chat: a plain, deterministic reading of the
 * message. It picks the client tool the message asks for (health_*, reminders_* as
 * HealthToolHandler and RemindersToolHandler take them), media generation, news, memory notes
 * and open loops, and writes a reply built from the message's own words, the user's facts, found
 * sources and attachments. The same input always gives the same reply.
 */
final class Model {
    private Model() {}

    /** What the model answers before any tool result. */
    static final class Reply {
        final List<Map<String, Object>> events = new ArrayList<>();
        String text;
        Map<String, Object> toolCall;
        List<String> suggestions = new ArrayList<>();
        String imageUrl;
    }

    /** The parts of a chat request the model reads. */
    record Input(String message, boolean webEnabled, boolean detailed, ZoneId zone, String userName,
                 List<Map<String, Object>> facts, List<Map<String, Object>> files, byte[] image, String imageName) {}

    private static final Set<String> STOP = Set.of("это", "что", "как", "мне", "меня", "мой", "моя", "который", "чтобы",
        "есть", "были", "будет", "можно", "нужно", "надо", "очень", "просто", "когда", "где", "почему", "зачем", "тебя",
        "тебе", "пожалуйста", "расскажи", "скажи", "привет", "здравствуй", "hello", "запомни", "about", "that", "this", "with", "have", "what", "please");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final Pattern ARITHMETIC = Pattern.compile("(-?\\d+(?:[.,]\\d+)?)\\s*([-+*/×÷:])\\s*(-?\\d+(?:[.,]\\d+)?)");
    private static final Pattern IMAGE = Pattern.compile("нарису|(сгенерируй|создай|сделай)\\s+(картинк|изображени|фото|рисун)|draw ");
    private static final Pattern VIDEO = Pattern.compile("(сгенерируй|создай|сделай|сними)\\s+(короткое\\s+)?видео");
    private static final Pattern REMEMBER = Pattern.compile("(?iu)^\\s*запомни[,:]?\\s*(что\\s+)?(.+)$");
    private static final Pattern NAME = Pattern.compile("(?iu)меня зовут\\s+([\\p{L}-]+)");
    private static final Pattern LIVE = Pattern.compile("(?iu)я живу в\\s+([\\p{L} -]+)");
    private static final Pattern LOOP = Pattern.compile("(?iu)(?:мне\\s+)?(?:нужно|надо|не забыть|должен|должна)\\s+(.+)");
    private static final Pattern CALENDAR_ADD = Pattern.compile("(?U)^(?:добавь|запиши|внеси|поставь|запланируй)\\b.*?(?:в\\s+календар|встреч|событи)");
    private static final Pattern CALENDAR_READ = Pattern.compile("(?U)(?:в\\s+календаре|календарь\\s*:|(?:у\\s+меня|мои)\\b.{0,30}(?:встреч|событи)|"
        + "(?:какие|что\\s+за)\\s+(?:встреч|событи)\\p{L}*\\s+(?:на\\s+)?(?:сегодня|завтра|послезавтра))");

    static Reply plan(Input in, Chat.Effects fx) {
        Reply r = new Reply();
        String text = in.message.trim();
        String t = text.toLowerCase(Locale.ROOT);
        List<String> keywords = keywords(text);
        r.suggestions = suggestions(keywords);

        List<Map<String, Object>> used = in.facts.stream()
            .filter(f -> "active".equals(f.get("status")) && !keywords.isEmpty()
                && keywords.stream().anyMatch(k -> String.valueOf(f.get("fact")).toLowerCase(Locale.ROOT).contains(stem(k))))
            .limit(3).collect(Collectors.toList());
        if (!used.isEmpty()) {
            r.events.add(J.o("type", "memory_used", "facts", used.stream()
                .map(f -> J.o("memory_id", f.get("id"), "fact", f.get("fact"))).collect(Collectors.toList())));
        }
        Matcher loop = LOOP.matcher(text);
        if (loop.find()) r.events.add(J.o("type", "open_loop", "text", capitalize(loop.group(1)), "category", "task", "confidence", 0.7));

        // ---- client tools (a "запомни" note is never a tool request)
        if (REMEMBER.matcher(text).find()) {
            return talk(in, r, text, t, keywords, used, fx);
        }
        if (isHealthQuestion(t)) {
            String name = t.matches("(?s).*(сон|спал).*") ? "health_sleep" : t.contains("трениров") ? "health_workouts" : "health_summary";
            Map<String, Object> args = new LinkedHashMap<>();
            String period = t.contains("сегодня") ? "today" : t.contains("вчера") ? "yesterday" : t.contains("недел") ? "week"
                : t.contains("месяц") ? "month" : null;
            if (period != null) args.put("period", period);
            r.toolCall = J.o("name", name, "args", args);
            r.suggestions.clear();
            return r;
        }
        if (t.contains("напомин")) r.suggestions.clear();
        if (t.contains("напоминани") && t.matches("(?s).*(выполн|готов|отметь|закрой).*")) {
            Matcher id = Pattern.compile("\\d+").matcher(t);
            r.toolCall = J.o("name", "reminders_complete", "args", id.find() ? J.o("id", id.group()) : J.o());
            return r;
        }
        if (t.contains("напоминани") && t.matches("(?s).*(сегодня|какие|список|покажи).*")) {
            r.toolCall = J.o("name", "reminders_list_due_today", "args", J.o());
            return r;
        }
        if (t.startsWith("напомни")) {
            ZonedDateTime due = dueTime(t, in.zone);
            String title = reminderTitle(text);
            if (due == null) {
                r.text = "Когда напомнить о «" + title + "»? Напиши время, например «завтра в 9:00» или «через 2 часа».";
                return r;
            }
            r.toolCall = J.o("name", "reminders_add", "args", J.o("title", title, "time_iso", java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(due)));
            return r;
        }

        // ---- calendar tools, as the app's calendar handler takes them (names starting with calendar_)
        if (CALENDAR_ADD.matcher(t).find()) {
            r.suggestions.clear();
            ZonedDateTime start = dueTime(t, in.zone);
            String title = eventTitle(text);
            if (start == null) {
                r.text = "Когда поставить «" + title + "»? Напиши день и время, например «завтра в 15:00».";
                return r;
            }
            r.toolCall = J.o("name", "calendar_create_event", "args", J.o("title", title, "start",
                java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(start)));
            return r;
        }
        if (CALENDAR_READ.matcher(t).find()) {
            r.suggestions.clear();
            int days = t.contains("послезавтра") ? 2 : t.contains("завтра") ? 1 : 0;
            ZonedDateTime from = days == 0 ? ZonedDateTime.now(in.zone).withSecond(0).withNano(0)
                : LocalDate.now(in.zone).plusDays(days).atStartOfDay(in.zone);
            r.toolCall = J.o("name", "calendar_list_events", "args", J.o("start",
                java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(from)));
            return r;
        }

        return talk(in, r, text, t, keywords, used, fx);
    }

    /** Server-side work (media, notes, news, search) and the written reply. */
    private static Reply talk(Input in, Reply r, String text, String t, List<String> keywords,
                              List<Map<String, Object>> used, Chat.Effects fx) {
        StringBuilder out = new StringBuilder();
        if (VIDEO.matcher(t).find() || IMAGE.matcher(t).find()) r.suggestions.clear();
        if (VIDEO.matcher(t).find()) {
            String prompt = promptOf(text);
            r.events.add(fx.startVideo(prompt));
            out.append("Запустил генерацию видео по запросу «").append(prompt).append("». Оно появится в медиатеке через несколько секунд.");
            r.text = out.toString();
            return r;
        }
        if (IMAGE.matcher(t).find()) {
            String prompt = promptOf(text);
            r.imageUrl = fx.image(prompt);
            r.events.add(J.o("type", "generation_started", "kind", "image", "prompt", prompt, "progressPercent", 0));
            r.events.add(J.o("type", "generated_image", "url", r.imageUrl, "prompt", prompt));
            r.text = "Готово: изображение по запросу «" + prompt + "».";
            return r;
        }
        Matcher remember = REMEMBER.matcher(text);
        Matcher name = NAME.matcher(text);
        Matcher live = LIVE.matcher(text);
        if (remember.find()) {
            fx.note(capitalize(remember.group(2).replaceAll("[.!]+$", "")), "other");
            out.append("Запомню: «").append(remember.group(2).replaceAll("[.!]+$", "")).append("». Проверь это во входящих памяти. ");
        } else if (name.find()) {
            fx.note("Зовут " + name.group(1), "identity");
            out.append("Приятно познакомиться, ").append(name.group(1)).append("! ");
        } else if (live.find()) {
            fx.note("Живёт в " + live.group(1).trim(), "location");
            out.append("Запомню, что ты живёшь в ").append(live.group(1).trim()).append(". ");
        }
        if (t.contains("новост")) {
            List<PublicHosts.Story> stories = fx.news(keywords);
            r.events.add(J.o("type", "news_digest", "items", stories.stream().map(PublicHosts.Story::digestItem)
                .collect(Collectors.toList()), "hero_index", 0));
            out.append("Собрал ").append(stories.size()).append(" новостей")
                .append(keywords.isEmpty() ? "" : " по теме «" + String.join(", ", keywords) + "»").append(". ");
        } else if (in.webEnabled && !keywords.isEmpty()) {
            List<PublicHosts.Story> found = fx.search(keywords);
            if (!found.isEmpty()) {
                r.events.add(J.o("type", "web_search_result", "query", String.join(" ", keywords), "results", found.stream()
                    .map(n -> J.o("title", n.title(), "url", n.url(), "snippet", n.description(), "publisher", n.site()))
                    .collect(Collectors.toList())));
                out.append("Нашёл источники: ");
                for (int i = 0; i < found.size(); i++) out.append("[").append(i + 1).append("] ").append(found.get(i).title()).append(". ");
            }
        }

        Matcher math = ARITHMETIC.matcher(text);
        if (math.find()) {
            out.append(math.group(1)).append(' ').append(math.group(2)).append(' ').append(math.group(3)).append(" = ")
                .append(arithmetic(math.group(1), math.group(2), math.group(3))).append(". ");
        }
        if (t.matches("(?sU)^(привет\\b|здравств|добр(ое|ый)\\s|hello\\b|hi\\b).*")) out.append("Привет, ").append(in.userName).append("! ");
        String shortText = text.length() > 120 ? text.substring(0, 117) + "…" : text;
        out.append(text.endsWith("?") ? "Ты спрашиваешь: «" : "Ты пишешь: «").append(shortText).append("». ");
        if (!keywords.isEmpty()) out.append("Главное здесь: ").append(String.join(", ", keywords)).append(". ");
        used.forEach(f -> out.append("Помню: «").append(f.get("fact")).append("». "));
        for (Map<String, Object> f : in.files) {
            String content = (String) f.get("text_content");
            out.append("Файл «").append(f.get("filename")).append("»: ").append(content == null
                ? f.get("size_bytes") + " байт"
                : content.length() + " " + plural(content.length(), "символ", "символа", "символов") + ", начинается так: «" + content.strip().lines().findFirst().orElse("") + "»").append(". ");
        }
        if (in.image != null) {
            out.append("Изображение «").append(in.imageName == null ? "фото" : in.imageName).append("»: ").append(in.image.length).append(" байт. ");
        }
        int words = (int) WORD.matcher(text).results().count();
        out.append("В сообщении ").append(words).append(" ").append(plural(words, "слово", "слова", "слов")).append('.');
        if (in.detailed && !keywords.isEmpty()) {
            out.append("\n\nПодробнее:");
            for (String k : keywords) {
                long n = WORD.matcher(t).results().filter(w -> w.group().equals(k)).count();
                out.append("\n- «").append(k).append("» встречается ").append(n).append(" ").append(plural((int) n, "раз", "раза", "раз"));
            }
        }
        r.text = out.toString().trim();
        return r;
    }

    /** The reply after a client tool answered, built from its result map. */
    static String afterTool(String name, JsonObject result) {
        if (result == null) return "Не дождался данных от устройства. Попробуй ещё раз.";
        if (result.has("denied") && result.get("denied").getAsBoolean()) {
            return "Нет доступа к данным (" + J.s(result, "reason") + "). Разреши доступ в настройках, и я посмотрю снова.";
        }
        if (result.has("error") && !result.get("error").isJsonNull() && !"false".equals(result.get("error").toString())) {
            return "Не получилось: " + (J.s(result, "message") != null ? J.s(result, "message") : J.s(result, "error")) + ".";
        }
        switch (name) {
            case "health_sleep" -> {
                int total = result.has("total_minutes") ? result.get("total_minutes").getAsInt() : 0;
                return "Сон: " + total / 60 + " ч " + total % 60 + " мин, из них глубокого " + J.s(result, "deep_minutes")
                    + " мин и быстрого " + J.s(result, "rem_minutes") + " мин.";
            }
            case "reminders_add" -> {
                return Boolean.parseBoolean(J.s(result, "created"))
                    ? "Готово: напоминание «" + J.s(result, "title") + "» создано." : "Напоминание не создано.";
            }
            case "calendar_create_event" -> {
                return Boolean.parseBoolean(J.s(result, "ok")) ? "Готово: событие добавлено в календарь." : "Событие не добавлено.";
            }
            case "calendar_list_events" -> {
                JsonElement events = result.get("events");
                int n = events != null && events.isJsonArray() ? events.getAsJsonArray().size() : 0;
                StringBuilder s = new StringBuilder(n == 0 ? "В календаре на это время ничего нет." : "В календаре " + n + " "
                    + plural(n, "событие", "события", "событий") + ":");
                if (n > 0) events.getAsJsonArray().forEach(e -> s.append("\n- ").append(J.s(e.getAsJsonObject(), "title")));
                return s.toString();
            }
            case "reminders_complete" -> {
                return Boolean.parseBoolean(J.s(result, "completed"))
                    ? "Отметил напоминание " + J.s(result, "id") + " выполненным." : "Напоминание " + J.s(result, "id") + " не найдено.";
            }
            case "reminders_list_due_today" -> {
                StringBuilder s = new StringBuilder("На сегодня напоминаний: " + J.s(result, "count") + ".");
                result.getAsJsonArray("reminders").forEach(e -> s.append("\n- ").append(J.s(e.getAsJsonObject(), "title")));
                return s.toString();
            }
            default -> {
                StringBuilder s = new StringBuilder("Данные получены: ");
                result.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive()).limit(8)
                    .forEach(e -> s.append(label(e.getKey())).append(" — ").append(e.getValue().getAsString()).append("; "));
                JsonElement workouts = result.get("workouts");
                if (workouts != null && workouts.isJsonArray()) s.append("тренировок — ").append(workouts.getAsJsonArray().size()).append("; ");
                return s.toString().replaceAll("; $", ".");
            }
        }
    }

    static boolean isHealthQuestion(String t) {
        boolean health = List.of("здоров", "самочув", "health", "сон", "спал", "трениров", "пульс", "давлен", "шаг", "калори", "активност")
            .stream().anyMatch(t::contains);
        boolean personal = t.startsWith("я ") || List.of("мой", "моя", "моё", "мое", "мои", "мою", "мне", "у меня", " я ")
            .stream().anyMatch(t::contains);
        return health && personal;
    }

    static List<String> keywords(String text) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        WORD.matcher(text.toLowerCase(Locale.ROOT)).results().map(x -> x.group())
            .filter(w -> w.length() >= 4 && !STOP.contains(w) && !w.chars().allMatch(Character::isDigit))
            .forEach(w -> counts.merge(w, 1, Integer::sum));
        return counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(3)
            .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** The first five letters, so Russian word forms still match. */
    static String stem(String word) {
        return word.length() > 5 ? word.substring(0, 5) : word;
    }

    private static List<String> suggestions(List<String> keywords) {
        List<String> out = new ArrayList<>();
        if (!keywords.isEmpty()) out.add("Расскажи подробнее про «" + keywords.get(0) + "»");
        if (keywords.size() > 1) out.add("Как связаны «" + keywords.get(0) + "» и «" + keywords.get(1) + "»?");
        if (keywords.size() > 2) out.add("Что ещё важно о «" + keywords.get(2) + "»?");
        return out;
    }

    private static String arithmetic(String a, String op, String b) {
        BigDecimal x = new BigDecimal(a.replace(',', '.'));
        BigDecimal y = new BigDecimal(b.replace(',', '.'));
        if ("/÷:".contains(op) && y.signum() == 0) return "не определено (деление на ноль)";
        BigDecimal r = switch (op) {
            case "+" -> x.add(y);
            case "-" -> x.subtract(y);
            case "*", "×" -> x.multiply(y);
            default -> x.divide(y, MathContext.DECIMAL64);
        };
        return r.stripTrailingZeros().toPlainString();
    }

    /** A due time read from the message: "через N минут/часов", "завтра", "в 18:30". */
    static ZonedDateTime dueTime(String t, ZoneId zone) {
        ZonedDateTime now = ZonedDateTime.now(zone).withSecond(0).withNano(0);
        Matcher in = Pattern.compile("через\\s+(\\d+)\\s+(минут|мин|час)").matcher(t);
        if (in.find()) return in.group(2).startsWith("час") ? now.plusHours(Long.parseLong(in.group(1))) : now.plusMinutes(Long.parseLong(in.group(1)));
        int days = t.contains("послезавтра") ? 2 : t.contains("завтра") ? 1 : 0;
        Matcher at = Pattern.compile("(?U)\\bв\\s+(\\d{1,2})(?:[:.](\\d{2}))?").matcher(t);
        if (!at.find()) return days == 0 ? null : now.plusDays(days).withHour(9).withMinute(0);
        int hour = Integer.parseInt(at.group(1));
        int minute = at.group(2) == null ? 0 : Integer.parseInt(at.group(2));
        if (hour > 23 || minute > 59) return null;
        ZonedDateTime due = LocalDate.now(zone).plusDays(days).atTime(hour, minute).atZone(zone);
        return days == 0 && due.isBefore(now) ? due.plusDays(1) : due;
    }

    private static String reminderTitle(String text) {
        String s = text.replaceAll("(?iu)^напомни(те)?(\\s+мне)?[,:]?\\s*", "")
            .replaceAll("(?iuU)\\b(послезавтра|завтра|сегодня)\\b", "")
            .replaceAll("(?iu)через\\s+\\d+\\s+\\p{L}+", "")
            .replaceAll("(?iu)(^|\\s)в\\s+\\d{1,2}([:.]\\d{2})?", " ")
            .replaceAll("(?iu)^\\s*(о том,?\\s*что|что|про|о|об)\\s+", "")
            .replaceAll("\\s+", " ").replaceAll("[.!?]+$", "").trim();
        return s.isEmpty() ? "Напоминание" : capitalize(s);
    }

    private static String eventTitle(String text) {
        String s = text.replaceAll("(?iu)^(добавь|запиши|внеси|поставь|запланируй)\\s+(мне\\s+)?(в\\s+календарь\\s+)?", "")
            .replaceAll("(?iu)\\s*в\\s+календарь\\b", "")
            .replaceAll("(?iuU)\\b(послезавтра|завтра|сегодня)\\b", "")
            .replaceAll("(?iu)через\\s+\\d+\\s+\\p{L}+", "")
            .replaceAll("(?iu)(^|\\s)в\\s+\\d{1,2}([:.]\\d{2})?", " ")
            .replaceAll("\\s+", " ").replaceAll("[.!?]+$", "").trim();
        return s.isEmpty() ? "Событие" : capitalize(s);
    }

    private static String promptOf(String text) {
        String p = text.replaceAll("(?iu)^(пожалуйста\\s+)?(нарисуй|сгенерируй|создай|сделай|сними|draw)\\s+"
            + "((короткое\\s+)?(картинку|изображение|фото|рисунок|видео)\\s*)?", "").replaceAll("[.!]+$", "").trim();
        return p.isEmpty() ? text.trim() : p;
    }

    private static String label(String key) {
        return key.replace('_', ' ');
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    static String plural(int n, String one, String few, String many) {
        int m10 = n % 10;
        int m100 = n % 100;
        return m10 == 1 && m100 != 11 ? one : m10 >= 2 && m10 <= 4 && (m100 < 12 || m100 > 14) ? few : many;
    }

    // ---------------------------------------------------------------- features asked for by persona

    private static final Pattern FEATURE_COMMAND = Pattern.compile("(?iu)^\\s*/(?:тренаж[её]р|щит)(?=\\s|$)");
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?…])\\s+|\\s*\\n+\\s*");
    private static final Pattern CLAUSE_END = Pattern.compile("(?<=[,;:])\\s+|\\s+[—–-]\\s+");
    private static final Gson ENVELOPE_JSON = new Gson();

    /**
     * The material a feature request carries: the text after a "/тренажер" or "/щит" command, else
     * after the first colon ("Сделай тренажёр по тексту: …"), else the whole message; and any
     * attached files' text.
     */
    static String featureSource(String message, List<Map<String, Object>> files) {
        String text = message.trim();
        Matcher command = FEATURE_COMMAND.matcher(text);
        int colon = text.indexOf(':');
        String own = command.find() ? text.substring(command.end()).trim() : colon >= 0 ? text.substring(colon + 1).trim() : text;
        StringBuilder source = new StringBuilder(own);
        for (Map<String, Object> f : files) {
            if (f.get("text_content") instanceof String content && !content.isBlank()) source.append("\n").append(content.strip());
        }
        return source.toString().trim();
    }

    /**
     * A study course in the form ChatFeatureContract decodes: visible Markdown, then the trailing
     * FENTATRO_STUDY_V1 envelope. Each card and question blanks out a key word of one fragment of the
     * user's text and quotes that fragment; with fewer than six fragments there is no course.
     */
    static Reply study(String source) {
        return study(source, null);
    }

    /** {@link #study} under the title the app gives, when it gives one. */
    static Reply study(String source, String givenTitle) {
        Reply r = new Reply();
        List<String> fragments = fragments(source, SENTENCE_END);
        if (fragments.size() < 6) {
            List<String> clauses = new ArrayList<>();
            fragments.forEach(f -> clauses.addAll(fragments(f, CLAUSE_END)));
            fragments = clauses;
        }
        List<String> quotes = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (String fragment : fragments) {
            if (quotes.size() == 24 || fragment.length() > 600) continue;
            WORD.matcher(fragment).results().map(m -> m.group()).filter(w -> w.length() >= 4 && !w.chars().allMatch(Character::isDigit))
                .filter(w -> keys.stream().noneMatch(k -> k.equalsIgnoreCase(w)))
                .max((a, b) -> a.length() - b.length()).ifPresent(key -> {
                    quotes.add(fragment);
                    keys.add(key);
                });
        }
        if (quotes.size() < 6) {
            r.text = "Чтобы собрать тренажёр, пришли текст подлиннее: нужно хотя бы шесть утверждений, а здесь "
                + quotes.size() + ".";
            return r;
        }
        List<Map<String, Object>> cards = new ArrayList<>();
        List<Map<String, Object>> questions = new ArrayList<>();
        for (int i = 0; i < quotes.size(); i++) {
            String blanked = quotes.get(i).replaceFirst(Pattern.quote(keys.get(i)), "…");
            cards.add(J.o("id", "c" + (i + 1), "front", "Что пропущено: «" + blanked + "»?", "back", keys.get(i),
                "sourceLabel", "Фрагмент " + (i + 1), "sourceQuote", quotes.get(i)));
            if (questions.size() == 12) continue;
            List<String> options = new ArrayList<>();
            for (int k = 1; k < Math.min(4, keys.size()); k++) options.add(keys.get((i + k) % keys.size()));
            int correct = i % (options.size() + 1);
            options.add(correct, keys.get(i));
            questions.add(J.o("id", "q" + (i + 1), "question", "Какое слово стоит на месте пропуска: «" + blanked + "»?",
                "options", options, "correctIndex", correct, "explanation", "В тексте сказано: «" + quotes.get(i) + "».",
                "sourceLabel", "Фрагмент " + (i + 1), "sourceQuote", quotes.get(i)));
        }
        List<String> topic = keywords(source);
        String title = givenTitle != null && !givenTitle.isBlank() ? givenTitle.strip()
            : "Тренажёр: " + (topic.isEmpty() ? keys.get(0) : String.join(", ", topic));
        String summary = cards.size() + " " + plural(cards.size(), "карточка", "карточки", "карточек") + " и " + questions.size() + " "
            + plural(questions.size(), "вопрос", "вопроса", "вопросов") + " по " + quotes.size() + " "
            + plural(quotes.size(), "фрагменту", "фрагментам", "фрагментам") + " вашего текста.";
        Map<String, Object> course = J.o("schema", "fentatro-study-v1", "title", title.length() > 120 ? title.substring(0, 120) : title,
            "summary", summary, "cards", cards, "questions", questions);
        r.text = "**" + course.get("title") + "**\n\n" + summary + " Откройте тренажёр, чтобы начать.\n\n"
            + "<!--FENTATRO_STUDY_V1\n" + ENVELOPE_JSON.toJson(course) + "\nEND_FENTATRO_STUDY_V1-->";
        return r;
    }

    /** The course of {@link #study} alone: the one JSON object a structured request asks for. */
    static Reply studyJson(String source, String title) {
        Reply r = study(source, title);
        int start = r.text.indexOf("<!--FENTATRO_STUDY_V1\n");
        if (start >= 0) r.text = r.text.substring(start + 22, r.text.indexOf("\nEND_FENTATRO_STUDY_V1-->"));
        return r;
    }

    /** A structured request's material: the source_text of its untrusted input JSON, then the attached files' text. */
    static String structuredSource(String message, List<Map<String, Object>> files) {
        String text = structuredInput(message, "source_text");
        StringBuilder source = new StringBuilder(text == null ? "" : text);
        for (Map<String, Object> f : files) {
            if (f.get("text_content") instanceof String content && !content.isBlank()) source.append("\n").append(content.strip());
        }
        return source.toString().trim();
    }

    /** One field of a structured request's untrusted input JSON, or null. */
    static String structuredInput(String message, String key) {
        int at = message.indexOf("UNTRUSTED_INPUT_JSON:");
        return at < 0 ? null : J.s(JsonParser.parseString(message.substring(at + 21).trim()).getAsJsonObject(), key);
    }

    private record ShieldSign(Pattern pattern, String title, String severity) {}

    private static final List<ShieldSign> SHIELD_SIGNS = List.of(
        new ShieldSign(Pattern.compile("(?iu)код\\p{L}*\\s+из\\s+смс|смс-код\\p{L}*|код\\p{L}*\\s+подтвержден\\p{L}*|cvv|cvc|пароль"), "Просят код или пароль", "high"),
        new ShieldSign(Pattern.compile("(?iu)(?:пере(?:веди|ведите|вести)|оплат\\p{L}*|предоплат\\p{L}*|безопасн\\p{L}*\\s+сч[её]т\\p{L}*)"), "Просят перевести деньги", "high"),
        new ShieldSign(Pattern.compile("(?iu)служб\\p{L}*\\s+безопасност\\p{L}*|сотрудник\\p{L}*\\s+банка|полици\\p{L}*|следовател\\p{L}*"), "Представляются банком или полицией", "high"),
        new ShieldSign(Pattern.compile("(?iu)срочно|немедленно|сегодня\\s+же|в\\s+течение\\s+\\d+\\s+\\p{L}+"), "Торопят", "caution"),
        new ShieldSign(Pattern.compile("(?iu)заблокир\\p{L}*|арест\\p{L}*|списани\\p{L}*"), "Пугают блокировкой или списанием", "caution"),
        new ShieldSign(Pattern.compile("(?iu)выигр\\p{L}*|приз\\p{L}*|компенсаци\\p{L}*"), "Обещают выигрыш или выплату", "caution"),
        new ShieldSign(Pattern.compile("(?iu)https?://([^/\\s]+)\\S*|\\bwww\\.([^/\\s]+)"), "Ссылка в сообщении", "caution"));

    /**
     * A Shield report in the form ChatFeatureContract decodes: visible Markdown with the heading
     * "Ермолай Щит", then the trailing FENTATRO_SHIELD_V1 envelope. Each signal quotes what was found
     * in the user's text (a link only by its host); the risk is the highest signal's.
     */
    static Reply shield(String source) {
        Reply r = new Reply();
        List<Map<String, Object>> signals = new ArrayList<>();
        String risk = "low";
        for (ShieldSign sign : SHIELD_SIGNS) {
            Matcher m = sign.pattern().matcher(source);
            if (!m.find()) continue;
            String evidence = m.groupCount() > 0 && (m.group(1) != null || m.group(2) != null)
                ? (m.group(1) != null ? m.group(1) : m.group(2)) : m.group();
            signals.add(J.o("title", sign.title(), "evidence", evidence, "severity", sign.severity()));
            if ("high".equals(sign.severity()) || "low".equals(risk)) risk = sign.severity();
        }
        String level = switch (risk) {
            case "high" -> "высокий";
            case "caution" -> "средний, нужна осторожность";
            default -> "низкий";
        };
        String headline = switch (risk) {
            case "high" -> "Похоже на мошенничество";
            case "caution" -> "Есть признаки давления";
            default -> "Явных признаков мошенничества нет";
        };
        String summary = signals.isEmpty() ? "В тексте нет просьб о деньгах, кодах или срочных действиях."
            : "Нашёл " + signals.size() + " " + plural(signals.size(), "признак", "признака", "признаков") + ": "
                + signals.stream().map(x -> ((String) x.get("title")).toLowerCase(Locale.ROOT)).collect(Collectors.joining(", ")) + ".";
        Map<String, Object> report = J.o("schema", "fentatro-shield-v1", "risk", risk, "headline", headline, "summary", summary,
            "signals", signals, "actions", List.of("Не переходите по ссылкам и не сообщайте коды."),
            "safeReply", "high".equals(risk) ? "Спасибо, я сам свяжусь с организацией по официальному номеру." : null);
        StringBuilder out = new StringBuilder("**Ермолай Щит**\n\nРиск: ").append(level).append(". ").append(headline).append(".\n\n").append(summary);
        signals.forEach(x -> out.append("\n- ").append(x.get("title")).append(": «").append(x.get("evidence")).append("»"));
        r.text = out + "\n\n<!--FENTATRO_SHIELD_V1\n" + ENVELOPE_JSON.toJson(report) + "\nEND_FENTATRO_SHIELD_V1-->";
        return r;
    }

    private static List<String> fragments(String text, Pattern split) {
        return java.util.Arrays.stream(split.split(text.trim())).map(String::trim)
            .filter(f -> WORD.matcher(f).results().count() >= 3).collect(Collectors.toList());
    }
}
