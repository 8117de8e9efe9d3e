// Stands in for the web the app reads: RSS/Atom feeds and article pages of the default pack's
// sites and of the test host feeds.example, served from data/web/<host>/<path> with ETag,
// Last-Modified and 304s (RssService, FullTextFetcher, Coil). Feed dates in the data files are
// moved forward so that the newest item is as old as the stub's start hour. Article pages that
// have no file are rendered from the feed item whose link they are.
package com.evvivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Web {
    /** Newest date written in the data files; it is served as the stub's start hour. */
    static final Instant ANCHOR = Instant.parse("2025-01-10T12:00:00Z");
    static final long START = Instant.now().truncatedTo(ChronoUnit.SECONDS).toEpochMilli();
    static final long SHIFT_MS = Instant.ofEpochMilli(START).truncatedTo(ChronoUnit.HOURS).toEpochMilli() - ANCHOR.toEpochMilli();

    private static final DateTimeFormatter RFC1123 = DateTimeFormatter.RFC_1123_DATE_TIME;
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
    private static final Pattern RSS_DATE = Pattern.compile("<(pubDate|lastBuildDate)>([^<]+)</\\1>");
    private static final Pattern ATOM_DATE = Pattern.compile("<(updated|published)>([^<]+)</\\1>");
    private static final Pattern ITEM = Pattern.compile("<(item|entry)[\\s>].*?</(item|entry)>", Pattern.DOTALL);

    record Item(String feedTitle, String title, String link, String html, String date) {}

    static Path root;
    static final Map<Path, List<Item>> ADDED = new HashMap<>(); // feed file -> added items, newest last
    static final Map<Path, Long> CHANGED = new HashMap<>(); // feed file -> Last-Modified (ms)

    private Web() {}

    static void init(Path data) {
        root = data.resolve("web").toAbsolutePath().normalize();
    }

    static void reset() {
        synchronized (ADDED) {
            ADDED.clear();
            CHANGED.clear();
        }
    }

    static void serve(HttpExchange ex, String host, String path) throws IOException {
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) throw Http.status(405, "method not allowed");
        if (host.equals("feeds.example")) {
            switch (path) {
                case "/private.xml" -> {
                    // Unlike a real Basic-auth site, this path answers 401 on every request,
                    // whether or not an Authorization header is sent, so no credentials ever
                    // unlock it.
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"feeds.example\"");
                    throw Http.status(401, "login required");
                }
                case "/forbidden.xml" -> throw Http.status(403, "forbidden");
                case "/error.xml" -> throw Http.status(500, "internal server error");
                default -> { }
            }
        }
        Path file = resolve(host, path);
        byte[] body;
        String type;
        long lastModified;
        if (file != null) {
            String name = file.getFileName().toString();
            type = typeOf(name);
            body = Files.readAllBytes(file);
            if (name.endsWith(".xml")) body = feedText(file, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            synchronized (ADDED) {
                // Unlike a real server, which dates a file by when its content changed, a feed
                // that test code has not touched is dated to the stub's start second, so each new
                // run looks newer to a client holding an older If-Modified-Since.
                lastModified = CHANGED.getOrDefault(file, START);
            }
        } else {
            Item item = findItem(host, path);
            if (item == null) throw Http.status(404, "not found: " + path);
            type = "text/html; charset=utf-8";
            body = page(item).getBytes(StandardCharsets.UTF_8);
            lastModified = START;
        }
        // The ETag hashes the bytes after the date shift, so a feed's tag changes whenever the
        // stub starts in a different hour, even though its data file is unchanged.
        String etag = "\"" + Http.md5(body).substring(0, 16) + "\"";
        String lm = RFC1123.format(Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC));
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", lm);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        if (notModified(ex, etag, lastModified)) {
            Http.send(ex, 304, type, new byte[0]);
        } else {
            Http.send(ex, 200, type, body);
        }
    }

    private static boolean notModified(HttpExchange ex, String etag, long lastModified) {
        String inm = ex.getRequestHeaders().getFirst("If-None-Match");
        if (inm != null) {
            for (String tag : inm.split(",")) {
                String t = tag.trim().replaceFirst("^W/", "");
                if (t.equals("*") || t.equals(etag)) return true;
            }
            return false;
        }
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (ims == null) return false;
        try {
            return ZonedDateTime.parse(ims.trim(), RFC1123).toInstant().toEpochMilli() >= lastModified;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** data/web/<host>/<path>: the file itself, else <path>.xml, else a folder's index.xml/index.html. */
    static Path resolve(String host, String path) {
        if (root == null || !host.matches("[a-z0-9.-]+")) return null;
        Path base = root.resolve(host);
        String rel = path.replaceFirst("^/+", "");
        Path p = base.resolve(rel).normalize();
        if (!p.startsWith(base) || !Files.exists(base)) return null;
        if (Files.isRegularFile(p)) return p;
        if (!rel.isEmpty() && !rel.endsWith("/")) {
            Path x = base.resolve(rel + ".xml").normalize();
            if (x.startsWith(base) && Files.isRegularFile(x)) return x;
        }
        if (Files.isDirectory(p)) {
            for (String index : new String[] {"index.xml", "index.html"}) {
                if (Files.isRegularFile(p.resolve(index))) return p.resolve(index);
            }
        }
        return null;
    }

    static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "xml" -> "application/xml; charset=utf-8";
            case "html", "htm" -> "text/html; charset=utf-8";
            case "json" -> "application/json; charset=utf-8";
            case "txt" -> "text/plain; charset=utf-8";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "svg" -> "image/svg+xml";
            default -> "application/octet-stream";
        };
    }

    /** A feed file as served: dates moved forward, then the items added by test code on top. */
    private static String feedText(Path file, String xml) {
        xml = replaceDates(xml, RSS_DATE, s -> RFC1123.format(ZonedDateTime.parse(s, RFC1123).plusNanos(SHIFT_MS * 1_000_000)
                .withZoneSameInstant(ZoneOffset.UTC)));
        xml = replaceDates(xml, ATOM_DATE, s -> OffsetDateTime.parse(s).plusNanos(SHIFT_MS * 1_000_000)
                .withOffsetSameInstant(ZoneOffset.UTC).format(ISO));
        List<Item> added;
        synchronized (ADDED) {
            added = new ArrayList<>(ADDED.getOrDefault(file, List.of()));
        }
        if (added.isEmpty()) return xml;
        boolean atom = !xml.contains("<rss");
        StringBuilder items = new StringBuilder();
        for (int i = added.size() - 1; i >= 0; i--) {
            Item it = added.get(i);
            String t = Http.escapeHtml(it.title());
            String l = Http.escapeHtml(it.link());
            String html = "<![CDATA[" + it.html().replace("]]>", "]]]]><![CDATA[>") + "]]>";
            items.append(atom
                    ? "<entry><title>" + t + "</title><link href=\"" + l + "\"/><id>" + l + "</id><updated>" + it.date()
                            + "</updated><published>" + it.date() + "</published><content type=\"html\">" + html + "</content></entry>\n"
                    : "<item><title>" + t + "</title><link>" + l + "</link><guid isPermaLink=\"true\">" + l + "</guid><pubDate>"
                            + RFC1123.format(OffsetDateTime.parse(it.date())) + "</pubDate><description>" + html + "</description></item>\n");
        }
        Matcher first = Pattern.compile(atom ? "<entry[\\s>]" : "<item[\\s>]").matcher(xml);
        int at = first.find() ? first.start() : xml.lastIndexOf(atom ? "</feed>" : "</channel>");
        return xml.substring(0, at) + items + xml.substring(at);
    }

    private static String replaceDates(String xml, Pattern p, java.util.function.UnaryOperator<String> shift) {
        Matcher m = p.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value;
            try {
                value = shift.apply(m.group(2).trim());
            } catch (RuntimeException e) {
                value = m.group(2);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement("<" + m.group(1) + ">" + value + "</" + m.group(1) + ">"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static void addItem(String feedUrl, String title, String link, String html) {
        URI u = URI.create(feedUrl);
        Path file = resolve(u.getHost() == null ? "" : u.getHost().toLowerCase(), u.getPath() == null ? "/" : u.getPath());
        if (file == null || !file.toString().endsWith(".xml")) throw new IllegalArgumentException("not a served feed: " + feedUrl);
        String feedTitle = channelTitle(readQuietly(file));
        String date = ISO.format(OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS));
        synchronized (ADDED) {
            ADDED.computeIfAbsent(file, k -> new ArrayList<>()).add(new Item(feedTitle, title, link, html == null ? "" : html, date));
            long now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toEpochMilli();
            // Each added item moves Last-Modified to now, but at least one second past the
            // previous value, because HTTP dates have one-second resolution; without the step, two
            // additions within one second would leave a client that sends only If-Modified-Since
            // getting a 304.
            CHANGED.put(file, Math.max(now, CHANGED.getOrDefault(file, START) + 1000));
        }
    }

    /** The feed item (added by test code, or in a feed file of that host) whose link is this page. */
    static Item findItem(String host, String path) throws IOException {
        String want = host + path;
        synchronized (ADDED) {
            for (List<Item> list : ADDED.values()) {
                for (Item it : list) if (sameUrl(it.link(), want)) return it;
            }
        }
        Path base = root == null ? null : root.resolve(host);
        if (base == null || !Files.isDirectory(base)) return null;
        List<Path> feeds;
        try (Stream<Path> s = Files.walk(base)) {
            feeds = s.filter(f -> f.toString().endsWith(".xml")).sorted().toList();
        }
        for (Path f : feeds) {
            String xml = feedText(f, Files.readString(f));
            Matcher m = ITEM.matcher(xml);
            while (m.find()) {
                String block = m.group();
                String link = first(block, "<link>([^<]+)</link>", "<link[^>]*href=\"([^\"]+)\"");
                if (sameUrl(link, want)) {
                    String date = first(block, "<published>([^<]+)</published>", "<updated>([^<]+)</updated>");
                    String rss = first(block, "<pubDate>([^<]+)</pubDate>");
                    if (!rss.isEmpty()) date = ISO.format(ZonedDateTime.parse(rss, RFC1123));
                    return new Item(channelTitle(xml), text(first(block, "<title[^>]*>(.*?)</title>")), link,
                            text(first(block, "<content[^>]*>(.*?)</content>", "<content:encoded>(.*?)</content:encoded>",
                                    "<description>(.*?)</description>", "<summary[^>]*>(.*?)</summary>")), date);
                }
            }
        }
        return null;
    }

    private static boolean sameUrl(String link, String hostPath) {
        return !link.isEmpty() && link.trim().replaceFirst("^https?://", "").equalsIgnoreCase(hostPath);
    }

    private static String page(Item it) {
        String t = Http.escapeHtml(it.title());
        String site = Http.escapeHtml(it.feedTitle());
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + t + " - " + site + "</title>\n"
                + "<meta property=\"og:title\" content=\"" + t + "\"><meta property=\"og:site_name\" content=\"" + site + "\">\n"
                + "<meta property=\"article:published_time\" content=\"" + Http.escapeHtml(it.date()) + "\"></head>\n"
                + "<body><header><nav><a href=\"/\">" + site + "</a></nav></header>\n<article class=\"post-content\"><h1>" + t + "</h1>\n"
                + it.html() + "\n</article>\n<footer>© " + site + "</footer></body></html>\n";
    }

    private static String channelTitle(String xml) {
        Matcher m = ITEM.matcher(xml);
        String head = m.find() ? xml.substring(0, m.start()) : xml;
        return text(first(head, "<title[^>]*>(.*?)</title>"));
    }

    private static String first(String text, String... regexes) {
        for (String r : regexes) {
            Matcher m = Pattern.compile(r, Pattern.DOTALL).matcher(text);
            if (m.find()) return m.group(1).trim();
        }
        return "";
    }

    /** Element text: CDATA as is, otherwise with the XML entities decoded. */
    private static String text(String raw) {
        if (raw.startsWith("<![CDATA[")) return raw.substring(9, raw.length() - 3).replace("]]]]><![CDATA[>", "]]>");
        return raw.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String readQuietly(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "";
        }
    }
}
