/*
 * Answers requests for the external hosts from the data files and from formulas, not from the live
 * services. Every story, city, rate and Wikimedia entity comes from those files, and times, dates
 * and weather are derived from the current clock.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import stubs.StandInServer.HttpError;
import stubs.StandInServer.J;
import stubs.StandInServer.Req;
import stubs.StandInServer.Res;

/**
 * Stands in for the public hosts the app reads: Open-Meteo geocoding and forecast (JSON), the
 * Bank of Russia's daily rates (windows-1251 XML), the news RSS feeds and Bing News search (RSS),
 * article pages with og:image, Wikidata and Commons (JSON), the loop CDN (manifest and video),
 * and any picture URL. Built from data/cities.json, cbr_daily.xml, news.json, wikimedia.json and
 * loops.json; dates and weather follow today's date.
 */
final class PublicHosts {
    private final StandInServer s;
    private final List<JsonObject> cities = new ArrayList<>();
    private final List<JsonObject> entities = new ArrayList<>();
    private final List<Feed> feeds = new ArrayList<>();
    private final Map<String, Story> stories = new LinkedHashMap<>();

    record Feed(String url, String title, List<Story> items) {}

    record Story(String id, String title, String url, String site, String publisher, String description, String category,
                 Instant published, List<String> paragraphs, String imageUrl) {
        Map<String, Object> digestItem() {
            return J.o("title", title, "url", url, "snippet", description, "publisher", publisher,
                "published_at", published.toString(), "image_url", imageUrl, "category", category);
        }
    }

    PublicHosts(StandInServer s) {
        this.s = s;
        s.dataJson("cities.json").getAsJsonArray().forEach(e -> cities.add(e.getAsJsonObject()));
        s.dataJson("wikimedia.json").getAsJsonArray().forEach(e -> entities.add(e.getAsJsonObject()));
        Instant now = Instant.now();
        for (JsonElement fe : s.dataJson("news.json").getAsJsonArray()) {
            JsonObject f = fe.getAsJsonObject();
            String site = J.s(f, "site");
            List<Story> items = new ArrayList<>();
            for (JsonElement ie : f.getAsJsonArray("items")) {
                JsonObject i = ie.getAsJsonObject();
                List<String> paragraphs = new ArrayList<>();
                i.getAsJsonArray("paragraphs").forEach(p -> paragraphs.add(p.getAsString()));
                Story story = new Story(J.s(i, "id"), J.s(i, "title"), "https://" + site + J.s(i, "path"), site, J.s(f, "title"),
                    J.s(i, "description"), J.s(i, "category"), now.minusSeconds(i.get("minutesAgo").getAsLong() * 60),
                    paragraphs, "https://" + site + "/images/" + J.s(i, "id") + ".png");
                items.add(story);
                stories.put(story.url, story);
            }
            feeds.add(new Feed(J.s(f, "feed"), J.s(f, "title"), items));
        }
    }

    /** Backend hosts are the app's *.example placeholders and the loopback address (except loop files). */
    boolean isPublic(Req r) {
        if (r.host.equals("brandcdn.example") || r.path.startsWith("/loops/")) return true;
        return !r.host.endsWith(".example") && !r.host.equals("127.0.0.1") && !r.host.equals("localhost");
    }

    Object handle(Req r) throws Exception {
        String key = r.host.replaceFirst("^www\\.", "") + r.path;
        if (r.path.startsWith("/loops/")) return loops(r);
        if (key.equals("geocoding-api.open-meteo.com/v1/search")) return geocode(r);
        if (key.equals("api.open-meteo.com/v1/forecast")) return forecast(r);
        if (key.equals("cbr.ru/scripts/XML_daily.asp")) return cbr();
        // Unlike Bing, which searches the web, this searches only the stories from news.json. When
        // none match, it returns the newest twenty instead of an empty feed.
        if (key.equals("bing.com/news/search")) return rss(r.q("q") + " - BingNews", search(words(r.q("q")), 20).isEmpty()
            ? news(List.of(), 20) : search(words(r.q("q")), 20), true);
        if (key.equals("wikidata.org/w/api.php")) return wikidata(r);
        if (key.equals("commons.wikimedia.org/w/api.php")) return commons(r);
        for (Feed f : feeds) {
            if (f.url.replaceFirst("^https://(www\\.)?", "").equals(key)) return rss(f.title, f.items, false);
        }
        // Any path ending in an image extension, on any host, gets a generated 640×360 PNG rather
        // than a 404.
        if (r.path.matches("(?i).*\\.(png|jpe?g|webp|gif)$") || key.equals("bing.com/th")) {
            return Res.bytes("image/png", Media.png(640, 360, r.host + r.path + r.query));
        }
        Story story = stories.get("https://" + r.host + r.path);
        if (story != null) return Res.text(200, "text/html; charset=utf-8", article(story));
        return Res.text(404, "text/html; charset=utf-8", "<html><body><h1>404 Not Found</h1></body></html>");
    }

    // ---------------------------------------------------------------- news

    /** Newest stories, those in the given interest categories first. */
    List<Story> news(List<String> interests, int limit) {
        return stories.values().stream()
            .sorted(Comparator.comparing((Story n) -> !interests.contains(n.category)).thenComparing(Story::published, Comparator.reverseOrder()))
            .limit(limit).collect(Collectors.toList());
    }

    /** Stories whose title or description holds a word stem of the query, best match first. */
    List<Story> search(List<String> keywords, int limit) {
        Function<Story, Long> score = n -> keywords.stream()
            .filter(k -> (n.title + " " + n.description).toLowerCase(Locale.ROOT).contains(Model.stem(k))).count();
        return stories.values().stream().filter(n -> score.apply(n) > 0)
            .sorted(Comparator.comparing(score).reversed().thenComparing(Story::published, Comparator.reverseOrder()))
            .limit(limit).collect(Collectors.toList());
    }

    private static List<String> words(String q) {
        return q == null ? List.of() : List.of(q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).stream()
            .filter(w -> w.length() >= 4 && !w.equals("новости")).collect(Collectors.toList());
    }

    private Res rss(String title, List<Story> items, boolean bing) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
            + (bing ? " xmlns:News=\"https://www.bing.com:443/news/search?format=rss\"" : "") + "><channel><title>")
            .append(Backend.esc(title)).append("</title><link>https://").append(bing ? "www.bing.com/news" : items.isEmpty() ? "" : items.get(0).site)
            .append("/</link><language>ru</language>\n");
        for (Story n : items) {
            String link = bing ? "https://www.bing.com/news/apiclick.aspx?ref=FexRss&amp;url="
                + java.net.URLEncoder.encode(n.url, StandardCharsets.UTF_8) : n.url;
            x.append("<item><title>").append(Backend.esc(n.title)).append("</title><link>").append(link).append("</link><description>")
                .append(Backend.esc(n.description)).append("</description><pubDate>")
                .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(n.published.atZone(ZoneOffset.UTC))).append("</pubDate><category>")
                .append(n.category).append("</category>");
            if (bing) {
                x.append("<News:Source>").append(Backend.esc(n.publisher)).append("</News:Source><News:Image>https://www.bing.com/th?id=OVFT.")
                    .append(n.id).append("&amp;pid=News</News:Image>");
            } else {
                x.append("<enclosure url=\"").append(n.imageUrl).append("\" type=\"image/png\" length=\"0\"/>");
            }
            x.append("</item>\n");
        }
        return Res.text(200, "application/rss+xml; charset=utf-8", x.append("</channel></rss>\n").toString());
    }

    private static String article(Story n) {
        StringBuilder h = new StringBuilder("<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>")
            .append(Backend.esc(n.title)).append(" — ").append(Backend.esc(n.publisher)).append("</title>")
            .append("<meta property=\"og:title\" content=\"").append(Backend.esc(n.title)).append("\">")
            .append("<meta property=\"og:image\" content=\"").append(n.imageUrl).append("\">")
            .append("<meta property=\"og:site_name\" content=\"").append(Backend.esc(n.publisher)).append("\">")
            .append("<meta property=\"article:published_time\" content=\"").append(n.published).append("\">")
            .append("</head><body><header><nav><a href=\"/\">").append(Backend.esc(n.publisher)).append("</a></nav></header>")
            .append("<main><article><h1>").append(Backend.esc(n.title)).append("</h1><p>").append(Backend.esc(n.description)).append("</p>");
        n.paragraphs.forEach(p -> h.append("<p>").append(Backend.esc(p)).append("</p>"));
        return h.append("</article></main><footer>© ").append(Backend.esc(n.publisher)).append("</footer></body></html>").toString();
    }

    // ---------------------------------------------------------------- Open-Meteo

    private Object geocode(Req r) {
        String name = String.valueOf(r.q("name")).trim().toLowerCase(Locale.ROOT);
        int count = r.q("count") == null ? 10 : Integer.parseInt(r.q("count"));
        // Only data/cities.json is searched, by name prefix or by an alternative name that starts
        // with the query. A query shorter than two characters gives no results.
        List<Object> results = cities.stream().filter(c -> name.length() >= 2 && (J.s(c, "name").toLowerCase(Locale.ROOT).startsWith(name)
                || c.getAsJsonArray("names").toString().toLowerCase(Locale.ROOT).contains("\"" + name)))
            .sorted(Comparator.comparing((JsonObject c) -> -c.get("population").getAsLong()))
            .limit(count).map(c -> {
                JsonObject out = c.deepCopy();
                out.remove("names");
                return out;
            }).collect(Collectors.toList());
        Map<String, Object> out = J.o();
        if (!results.isEmpty()) out.put("results", results);
        out.put("generationtime_ms", 0.4);
        return out;
    }

    /** Weather that follows latitude, season, hour and a per-day draw of the sky. */
    private record Sky(double lat, double lon, ZonedDateTime now) {
        int doy() {
            return now.getDayOfYear();
        }

        double dayMean() {
            double north = lat >= 0 ? 1 : -1;
            return 30 - 0.43 * Math.abs(lat) - north * 0.22 * Math.abs(lat) * Math.cos(2 * Math.PI * (doy() - 15) / 365.0);
        }

        double temp() {
            return round(dayMean() + 4 * Math.sin(2 * Math.PI * (now.getHour() - 9) / 24.0));
        }

        int code() {
            int[] codes = {0, 1, 2, 3, 3, 45, 61, 63, 80, 95};
            int c = codes[Math.floorMod((int) (lat * 100) * 31 + (int) (lon * 100) + doy() * 7919, codes.length)];
            return dayMean() < 0 && c >= 61 ? (c == 95 ? 73 : c == 80 ? 85 : c + 10) : c;
        }

        double wind() {
            return round(4 + Math.floorMod((int) (lon * 100) + doy() * 13, 180) / 10.0);
        }

        int isDay() {
            double daylight = 12 + (lat / 90.0) * 8 * Math.sin(2 * Math.PI * (doy() - 80) / 365.0);
            return Math.abs(now.getHour() + now.getMinute() / 60.0 - 13) < daylight / 2 ? 1 : 0;
        }

        int precipitation() {
            int c = code();
            return c == 0 ? 0 : c <= 3 ? 10 * c : c == 45 ? 20 : c >= 95 ? 90 : 70;
        }

        static double round(double v) {
            return Math.round(v * 10) / 10.0;
        }
    }

    private static final Map<String, Function<Sky, Object>> CURRENT = Map.of(
        "temperature_2m", Sky::temp,
        "apparent_temperature", k -> Sky.round(k.temp() - k.wind() / 6),
        "weather_code", Sky::code,
        "is_day", Sky::isDay,
        "wind_speed_10m", Sky::wind,
        "precipitation_probability", Sky::precipitation);
    private static final Map<String, Function<Sky, Object>> DAILY = Map.of(
        "weather_code", Sky::code,
        "temperature_2m_max", k -> Sky.round(k.dayMean() + 4),
        "temperature_2m_min", k -> Sky.round(k.dayMean() - 4),
        "precipitation_probability_max", Sky::precipitation);

    @SuppressWarnings("unchecked")
    private Object forecast(Req r) {
        double lat = Double.parseDouble(r.q("latitude"));
        double lon = Double.parseDouble(r.q("longitude"));
        // The zone comes from the nearest city in cities.json, and any timezone parameter is
        // ignored. Open-Meteo instead uses GMT unless a timezone is given.
        ZoneId zone = ZoneId.of(J.s(nearest(lat, lon), "timezone"));
        Sky sky = new Sky(lat, lon, ZonedDateTime.now(zone));
        Map<String, Object> out = J.o("latitude", lat, "longitude", lon, "generationtime_ms", 0.3, "utc_offset_seconds",
            sky.now.getOffset().getTotalSeconds(), "timezone", zone.getId(), "elevation", 150.0);
        if (r.q("current") != null) {
            Map<String, Object> current = J.o("time", sky.now.withSecond(0).withNano(0).toLocalDateTime().toString(), "interval", 900);
            // Unknown variable names are dropped silently, where Open-Meteo answers 400 with an
            // error reason.
            for (String v : r.q("current").split(",")) if (CURRENT.containsKey(v)) current.put(v, CURRENT.get(v).apply(sky));
            out.put("current", current);
        }
        if (r.q("daily") != null) {
            int days = r.q("forecast_days") == null ? 7 : Integer.parseInt(r.q("forecast_days"));
            Map<String, Object> daily = J.o("time", new ArrayList<>());
            for (int d = 0; d < days; d++) {
                Sky day = new Sky(lat, lon, sky.now.plusDays(d));
                ((List<Object>) daily.get("time")).add(day.now.toLocalDate().toString());
                for (String v : r.q("daily").split(",")) {
                    if (DAILY.containsKey(v)) ((List<Object>) daily.computeIfAbsent(v, k -> new ArrayList<>())).add(DAILY.get(v).apply(day));
                }
            }
            out.put("daily", daily);
        }
        return out;
    }

    private JsonObject nearest(double lat, double lon) {
        return cities.stream().min(Comparator.comparing(c -> Math.hypot(c.get("latitude").getAsDouble() - lat,
            c.get("longitude").getAsDouble() - lon))).orElseThrow();
    }

    /** A line about today's weather in the city, for the brief; null when the city is unknown. */
    Map<String, Object> weatherLine(String city) {
        JsonObject c = cities.stream().filter(x -> J.s(x, "name").equalsIgnoreCase(city.trim())).findFirst().orElse(null);
        if (c == null) return null;
        Sky sky = new Sky(c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble(), ZonedDateTime.now(ZoneId.of(J.s(c, "timezone"))));
        return J.o("title", "Погода в городе " + J.s(c, "name") + ": " + Math.round(sky.temp()) + "°",
            "body", "Днём от " + Math.round(sky.dayMean() - 4) + "° до " + Math.round(sky.dayMean() + 4) + "°, ветер "
                + Math.round(sky.wind()) + " км/ч, осадки " + sky.precipitation() + "%");
    }

    // ---------------------------------------------------------------- Bank of Russia

    private Res cbr() {
        String date = LocalDate.now(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        // The rates are always the same ones from cbr_daily.xml, with only the Date attribute set
        // to today in Moscow. A date_req query, which the Bank of Russia's script honours, is
        // ignored.
        String xml = s.readData("cbr_daily.xml").replaceFirst("Date=\"[^\"]*\"", "Date=\"" + date + "\"");
        return new Res(200, "application/xml; charset=windows-1251", xml.getBytes(Charset.forName("windows-1251")));
    }

    // ---------------------------------------------------------------- Wikidata and Commons

    private Object wikidata(Req r) {
        if ("wbsearchentities".equals(r.q("action"))) {
            String q = String.valueOf(r.q("search")).toLowerCase(Locale.ROOT);
            List<Object> found = entities.stream().filter(e -> !q.isBlank() && e.getAsJsonArray("names").toString().toLowerCase(Locale.ROOT).contains(q))
                .limit(r.q("limit") == null ? 7 : Integer.parseInt(r.q("limit")))
                .map(e -> J.o("id", J.s(e, "id"), "title", J.s(e, "id"), "concepturi", "http://www.wikidata.org/entity/" + J.s(e, "id"),
                    "label", J.s(e, "label"), "description", J.s(e, "description"),
                    "match", J.o("type", "label", "language", r.q("language"), "text", J.s(e, "label"))))
                .collect(Collectors.toList());
            return J.o("searchinfo", J.o("search", r.q("search")), "search", found, "success", 1);
        }
        if ("wbgetclaims".equals(r.q("action"))) {
            JsonObject e = entity(r.q("entity"));
            String property = r.q("property") == null ? "" : r.q("property");
            Map<String, Object> claims = J.o();
            if (e != null) {
                // Whatever property is asked for, even none, gets the entity's image as a
                // commonsMedia claim. Wikidata instead returns the entity's own claims for that
                // property.
                claims.put(property, List.of(J.o("mainsnak", J.o("snaktype", "value", "property", property, "datavalue",
                    J.o("value", J.s(e, "image"), "type", "string"), "datatype", "commonsMedia"), "type", "statement", "rank", "normal")));
            }
            return J.o("claims", claims);
        }
        // MediaWiki answers an unknown action with HTTP 200 and an error object, but this reply
        // uses status 400.
        throw HttpError.of(400, "badvalue", "Unrecognized value for parameter \"action\"");
    }

    private Object commons(Req r) throws Exception {
        List<Object> pages = new ArrayList<>();
        String titles = r.q("titles");
        String search = String.valueOf(r.q("gsrsearch"));
        for (JsonObject e : entities) {
            // Instead of a full-text search, pages are picked by an exact File: title or by the
            // search text containing an entity id.
            if (titles != null ? titles.replace('_', ' ').equals("File:" + J.s(e, "image")) : search.contains(J.s(e, "id"))) pages.add(page(e));
        }
        return J.o("batchcomplete", true, "query", J.o("pages", pages));
    }

    private Map<String, Object> page(JsonObject e) throws Exception {
        String file = J.s(e, "image").replace(' ', '_');
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(file.getBytes(StandardCharsets.UTF_8)));
        String dir = md5.charAt(0) + "/" + md5.substring(0, 2) + "/";
        int width = e.get("width").getAsInt();
        int height = e.get("height").getAsInt();
        // The thumbnail width is always the smaller of 1280 and the full width, because
        // iiurlwidth, which Commons uses to size thumbnails, is not read.
        int thumbWidth = Math.min(1280, width);
        String mime = file.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg";
        return J.o("pageid", Math.abs(file.hashCode()), "ns", 6, "title", "File:" + J.s(e, "image"),
            "fullurl", "https://commons.wikimedia.org/wiki/File:" + file,
            "imageinfo", List.of(J.o("url", "https://upload.wikimedia.org/wikipedia/commons/" + dir + file,
                "descriptionurl", "https://commons.wikimedia.org/wiki/File:" + file,
                "thumburl", "https://upload.wikimedia.org/wikipedia/commons/thumb/" + dir + file + "/" + thumbWidth + "px-" + file,
                "thumbwidth", thumbWidth, "thumbheight", height * thumbWidth / width, "width", width, "height", height,
                "mime", mime, "thumbmime", mime, "extmetadata", J.o(
                    "LicenseShortName", J.o("value", J.s(e, "license")),
                    "ImageDescription", J.o("value", J.s(e, "imageDescription")),
                    "Artist", J.o("value", J.s(e, "artist"))))));
    }

    private JsonObject entity(String id) {
        return entities.stream().filter(e -> J.s(e, "id").equals(id)).findFirst().orElse(null);
    }

    // ---------------------------------------------------------------- loop covers

    private Object loops(Req r) {
        String name = r.path.substring("/loops/".length());
        if (name.equals("manifest.json")) return Res.text(200, "application/json; charset=utf-8", s.readData("loops.json"));
        boolean listed = s.dataJson("loops.json").getAsJsonObject().getAsJsonArray("loops").toString().contains("\"" + name + "\"");
        if (!listed) throw HttpError.of(404, "not_found", "No such loop");
        return Res.bytes("video/mp4", Media.mp4(name));
    }
}
