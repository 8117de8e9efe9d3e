// Stands in for the content services: reading report and statistics and the daily selection on
// https://reader.example/ (ReadingApiService, RankingApiService.readingReport,
// DailySelectionApiService), and the feed catalogue https://api.example/api/opml/get_rss_list
// (RssApiService). data/daily.json lists each type's article URLs; title, summary, source and
// time come from the served feed item of each URL. data/catalogue.json is the catalogue.
package com.evvivio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ContentApi {
    record Read(String md5, long at) {}

    static final Map<Long, List<Read>> READS = new HashMap<>();
    static List<JsonObject> types = List.of();
    static List<JsonObject> catalogue = List.of();

    private ContentApi() {}

    static void init(Path data) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(data.resolve("daily.json"))).getAsJsonArray()) {
            JsonObject type = e.getAsJsonObject();
            JsonArray articles = new JsonArray();
            for (JsonElement u : type.remove("urls").getAsJsonArray()) {
                URI uri = URI.create(u.getAsString());
                Web.Item item = Web.findItem(uri.getHost(), uri.getPath());
                if (item == null) throw new IllegalStateException("daily.json: no served feed item links to " + uri);
                JsonObject a = new JsonObject();
                a.addProperty("rssTitle", item.feedTitle());
                a.addProperty("title", item.title());
                String text = AiApi.plain(item.html()).trim().split("\n")[0];
                a.addProperty("summary", text.length() > 120 ? text.substring(0, 120) + "…" : text);
                a.addProperty("url", item.link());
                a.addProperty("publishTime", AuthApi.TIME.format(OffsetDateTime.parse(item.date())));
                articles.add(a);
            }
            type.add("articles", articles);
            list.add(type);
        }
        types = list;
        list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(data.resolve("catalogue.json"))).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String md5 = Http.md5(o.get("xml").getAsString());
            o.addProperty("md5", md5);
            o.addProperty("rssKey", md5.substring(0, 12));
            o.addProperty("isSubscribed", false);
            list.add(o);
        }
        list.sort(Comparator.comparingInt((JsonObject o) -> -o.get("heat").getAsInt()));
        catalogue = list;
    }

    static void reset() {
        synchronized (AuthApi.LOCK) {
            READS.clear();
        }
    }

    static boolean handleReader(HttpExchange ex, String method, String path) throws IOException {
        switch (method + " " + path) {
            case "POST /api/v1/reading/report" -> report(ex);
            case "GET /api/v1/reading/statistics" -> statistics(ex);
            case "GET /api/article/get_type_count_list" -> {
                JsonArray out = new JsonArray();
                for (JsonObject t : types) {
                    JsonObject o = t.deepCopy();
                    o.addProperty("count", o.remove("articles").getAsJsonArray().size());
                    out.add(o);
                }
                Http.ok(ex, out);
            }
            case "POST /api/article/get_page_type_article" -> {
                JsonObject body = Http.json(ex);
                List<JsonObject> articles = new ArrayList<>();
                for (JsonObject t : types) {
                    if (t.get("typeId").getAsString().equals(Http.str(body, "typeId"))) {
                        t.getAsJsonArray("articles").forEach(a -> articles.add(a.getAsJsonObject()));
                    }
                }
                articles.sort(Comparator.comparing((JsonObject a) -> a.get("publishTime").getAsString()).reversed());
                Http.sendJson(ex, 200, page(articles, body, 10));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static void report(HttpExchange ex) throws IOException {
        AuthApi.Account a = AuthApi.requireUser(ex);
        JsonObject body = Http.json(ex);
        String url = Http.str(body, "url").trim();
        if (url.isEmpty()) throw Http.fail(400, "url 不能为空");
        String md5 = Http.str(body, "md5").isBlank() ? Http.md5(url) : Http.str(body, "md5").trim();
        synchronized (AuthApi.LOCK) {
            READS.computeIfAbsent(a.id, k -> new ArrayList<>()).add(new Read(md5, System.currentTimeMillis()));
        }
        Http.ok(ex, true);
    }

    /** Distinct articles the user reported since the start of this day, week, month and year, and in all. */
    private static void statistics(HttpExchange ex) throws IOException {
        AuthApi.Account a = AuthApi.requireUser(ex);
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        LocalDate[] since = {today, today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), today.withDayOfMonth(1),
            today.withDayOfYear(1), LocalDate.EPOCH};
        String[] names = {"dailyCount", "weeklyCount", "monthlyCount", "yearlyCount", "totalCount"};
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (AuthApi.LOCK) {
            List<Read> reads = READS.getOrDefault(a.id, List.of());
            for (int i = 0; i < names.length; i++) {
                long from = since[i].atStartOfDay(zone).toInstant().toEpochMilli();
                m.put(names[i], reads.stream().filter(r -> r.at() >= from).map(Read::md5).distinct().count());
            }
        }
        Http.ok(ex, m);
    }

    /** Catalogue page: every word of "key" must occur in title, description, labels or URL. */
    static void catalogue(HttpExchange ex, String method, String path) throws IOException {
        if (!method.equals("POST") || !path.equals("/api/opml/get_rss_list")) throw Http.status(404, "接口不存在");
        JsonObject body = Http.json(ex);
        String[] terms = Http.str(body, "key").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject o : catalogue) {
            String text = (Http.str(o, "title") + " " + Http.str(o, "description") + " " + o.get("labelList") + " "
                    + o.get("labelEnList") + " " + Http.str(o, "xml")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String term : terms) all &= text.contains(term);
            if (all) hits.add(o);
        }
        Http.sendJson(ex, 200, page(hits, body, 20));
    }

    /** Bare paged answer {code, message, total, pageIndex, pageSize, data}; pageIndex starts at 1. */
    private static Map<String, Object> page(List<JsonObject> all, JsonObject body, int defaultSize) {
        int pageIndex = Math.max(1, Http.num(body, "pageIndex", 1));
        int size = Http.num(body, "pageSize", defaultSize);
        int pageSize = size <= 0 ? defaultSize : Math.min(size, 100);
        int from = (int) Math.min((long) (pageIndex - 1) * pageSize, all.size());
        Map<String, Object> m = new LinkedHashMap<>(Http.envelope(200, "success", null));
        m.put("total", all.size());
        m.put("pageIndex", pageIndex);
        m.put("pageSize", pageSize);
        m.put("data", all.subList(from, Math.min(all.size(), from + pageSize)));
        return m;
    }
}
