// Stands in for the AI services: the backend proxy https://backend.example/api/ai/summarize and
// /api/open/ai/summary/stream (raw-text "data:" lines), and any OpenAI-style
// POST .../v1/chat/completions (SSE chat.completion.chunk events, or one chat.completion JSON
// when stream is not true), as ArticleAiAssistViewModel and HbSettingsViewModel call them. The
// text is computed from the request: a summary is made of the article's opening sentences, a
// "translation" is the article paragraph by paragraph, marked and with its punctuation switched.
package com.evvivio.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiApi {
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9'’_-]+[ \\t]*\\n*|\\S[ \\t]*\\n*|\\n+");
    /** Chunks keep "finish_reason": null, as OpenAI-style servers send it. */
    private static final Gson CHUNK_GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern CJK = Pattern.compile("[\\u4e00-\\u9fff]");

    private AiApi() {}

    /** POST /api/ai/summarize and /api/open/ai/summary/stream: body {htmlContent, prompt}. */
    static void backend(HttpExchange ex, String method, String path) throws IOException {
        if (!path.equals("/api/ai/summarize") && !path.equals("/api/open/ai/summary/stream")) throw Http.status(404, "接口不存在");
        if (!method.equals("POST")) throw Http.status(405, "只支持 POST");
        if (!AuthApi.bearer(ex).isEmpty() && AuthApi.userOf(ex) == null) throw Http.status(401, "登录已过期，请重新登录");
        JsonObject body = Http.json(ex);
        String content = Http.str(body, "htmlContent", "content");
        if (content.isBlank()) throw Http.status(400, "htmlContent 不能为空");
        String text = answer(Http.str(body, "prompt"), content);
        try (OutputStream out = openStream(ex)) {
            String[] lines = text.split("\n");
            boolean firstLine = true;
            for (String line : lines) {
                if (line.isBlank()) continue;
                // One "data:" line carries no line break, and the app joins payloads as they come;
                // it starts a new line before a chunk that begins with an emoji, so later lines get one.
                String shown = firstLine ? line : "🔹 " + line.replaceFirst("^· ", "");
                firstLine = false;
                for (String chunk : chunks(tokens(shown))) write(out, "data: " + chunk + "\n\n");
            }
            write(out, "data: [DONE]\n\n");
        }
    }

    /** OpenAI-style chat completions, streamed (stream: true) or as one JSON object. */
    static void chat(HttpExchange ex, String method) throws IOException {
        if (!method.equals("POST")) throw Http.status(405, "only POST");
        // Any non-blank Bearer value passes as a key here, unlike an OpenAI-style service, which
        // checks the key and answers 401 for one it does not know.
        if (AuthApi.bearer(ex).isBlank()) {
            Http.sendJson(ex, 401, Map.of("error", Map.of("message", "Missing or empty API key (Authorization: Bearer <key>).",
                    "type", "invalid_request_error", "code", "invalid_api_key")));
            return;
        }
        JsonObject body = Http.json(ex);
        JsonElement messages = body.get("messages");
        if (messages == null || !messages.isJsonArray() || messages.getAsJsonArray().isEmpty()) {
            Http.sendJson(ex, 400, Map.of("error", Map.of("message", "messages must be a non-empty array", "type", "invalid_request_error")));
            return;
        }
        StringBuilder system = new StringBuilder();
        String user = "";
        // Only the system messages and the last user message shape the reply, and assistant turns
        // are skipped, unlike an OpenAI-style model, which reads the whole conversation.
        for (JsonElement e : messages.getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            if (Http.str(m, "role").equals("system")) system.append(Http.str(m, "content")).append('\n');
            else if (Http.str(m, "role").equals("user")) user = Http.str(m, "content");
        }
        // The model name is echoed back unchecked, so any name gets a reply, unlike OpenAI, which
        // answers an error for a model it does not serve.
        String model = Http.str(body, "model");
        int maxTokens = Http.num(body, "max_tokens", Integer.MAX_VALUE);
        List<String> tokens = tokens(answer(system.toString(), user));
        String finish = "stop";
        if (tokens.size() > maxTokens) {
            tokens = tokens.subList(0, Math.max(0, maxTokens));
            finish = "length";
        }
        String id = "chatcmpl-" + Http.randomHex(12);
        if (!(body.get("stream") instanceof JsonPrimitive p && p.getAsBoolean())) {
            Map<String, Object> out = completion(id, model, "message", Map.of("role", "assistant", "content", String.join("", tokens)), finish);
            // Usage counts here are tokens() regex pieces, not the model tokenizer's tokens that
            // OpenAI counts, so the numbers differ from what that service would report.
            int prompt = tokens(system + user).size();
            out.put("usage", Map.of("prompt_tokens", prompt, "completion_tokens", tokens.size(), "total_tokens", prompt + tokens.size()));
            Http.sendJson(ex, 200, out);
            return;
        }
        try (OutputStream out = openStream(ex)) {
            write(out, "data: " + CHUNK_GSON.toJson(completion(id, model, "delta", Map.of("role", "assistant", "content", ""), null)) + "\n\n");
            for (String c : chunks(tokens)) {
                write(out, "data: " + CHUNK_GSON.toJson(completion(id, model, "delta", Map.of("content", c), null)) + "\n\n");
            }
            write(out, "data: " + CHUNK_GSON.toJson(completion(id, model, "delta", Map.of(), finish)) + "\n\n");
            write(out, "data: [DONE]\n\n");
        }
    }

    /** A chat.completion (key "message") or chat.completion.chunk (key "delta") with one choice. */
    private static Map<String, Object> completion(String id, String model, String key, Map<String, String> value, String finish) {
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put("index", 0);
        choice.put(key, value);
        choice.put("finish_reason", finish);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("object", key.equals("delta") ? "chat.completion.chunk" : "chat.completion");
        m.put("created", System.currentTimeMillis() / 1000);
        m.put("model", model);
        m.put("choices", List.of(choice));
        return m;
    }

    private static OutputStream openStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    private static void write(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Words (with the spaces after them) and single other characters; "tokens" for max_tokens. */
    static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) out.add(m.group());
        return out;
    }

    /** Groups tokens into at most about 40 stream chunks. */
    private static List<String> chunks(List<String> tokens) {
        int per = Math.max(3, (tokens.size() + 39) / 40);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i += per) out.add(String.join("", tokens.subList(i, Math.min(tokens.size(), i + per))));
        return out;
    }

    /** The reply to a system prompt and an article (HTML or the "文章标题：…文章内容：…" form). */
    static String answer(String prompt, String article) {
        String title = "";
        String body = article;
        int at = article.indexOf("文章内容：");
        if (article.startsWith("文章标题：") && at > 0) {
            title = article.substring(5, at).trim();
            body = article.substring(at + 5);
        } else {
            Matcher h1 = Pattern.compile("(?is)<h1[^>]*>(.*?)</h1>").matcher(article);
            if (h1.find()) {
                title = plain(h1.group(1)).trim();
                body = article.substring(0, h1.start()) + article.substring(h1.end());
            }
        }
        List<String> paragraphs = new ArrayList<>();
        for (String p : plain(body).split("\n")) if (!p.isBlank()) paragraphs.add(p.trim().replaceAll("\\s+", " "));
        boolean chinese = prompt.isBlank() ? CJK.matcher(body).find() : CJK.matcher(prompt).find();
        boolean translate = prompt.contains("翻译") || prompt.toLowerCase().contains("translate");
        return translate ? translate(title, paragraphs, chinese) : summarize(title, paragraphs, chinese);
    }

    private static String summarize(String title, List<String> paragraphs, boolean chinese) {
        List<String> sentences = new ArrayList<>();
        for (String p : paragraphs) {
            for (String s : p.split("(?<=[。！？；])|(?<=[.!?;])\\s+")) if (!s.isBlank()) sentences.add(s.trim());
        }
        if (sentences.isEmpty()) {
            if (title.isEmpty()) return chinese ? "这篇文章没有可以摘要的正文。" : "The article has no text to summarize.";
            sentences.add(title);
        }
        StringBuilder sb = new StringBuilder(cut(sentences.get(0), chinese ? 40 : 160));
        if (sentences.size() > 1) sb.append("\n\n").append(cut(sentences.get(1), chinese ? 80 : 280));
        if (sentences.size() > 2) sb.append('\n');
        for (int i = 2; i < Math.min(sentences.size(), 7); i++) sb.append("\n· ").append(cut(sentences.get(i), chinese ? 50 : 180));
        return sb.toString();
    }

    private static String translate(String title, List<String> paragraphs, boolean toChinese) {
        List<String> out = new ArrayList<>();
        if (!title.isEmpty()) out.add(title);
        out.addAll(paragraphs);
        StringBuilder sb = new StringBuilder();
        for (String p : out) {
            if (sb.length() > 0) sb.append("\n\n");
            if (toChinese) {
                sb.append("【译】").append(p.replace(", ", "，").replace(". ", "。").replace("? ", "？").replace("! ", "！")
                        .replaceAll("\\.$", "。"));
            } else {
                sb.append("[EN] ").append(p.replace("，", ", ").replace("。", ". ").replace("？", "? ").replace("！", "! ")
                        .replace("；", "; ").replace("：", ": ").replace("、", ", ").trim());
            }
        }
        return sb.toString();
    }

    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /** HTML to text: block ends become line breaks, tags go, common entities are decoded. */
    static String plain(String html) {
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|blockquote|section|article|tr)>", "\n")
                .replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
