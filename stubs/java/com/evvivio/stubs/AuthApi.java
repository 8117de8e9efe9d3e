// Stands in for the account backend on https://reader.example/ (AuthApiService, UserApiService,
// ImageApiService, AuthTokenRefresher): e-mail codes, register, login (e-mail or guest), token
// refresh, password reset, e-mail binding, logout, account deletion, the profile and the avatar
// upload whose bytes it serves back. All state is in memory.
package com.evvivio.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AuthApi {
    static final long REFRESH_TTL_MS = 30L * 24 * 3600 * 1000;
    static final long CODE_TTL_MS = 10 * 60 * 1000;
    /** Dates sent as text (aiExpiryTime, paidAt), in this machine's zone like the app's. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String IMAGE_PATH = "/api/v1/images/view/md5/";

    static final class Account {
        final long id;
        final String uuid = UUID.randomUUID().toString();
        String email = "", passwordHash = "", username, avatarUrl = "", signature = "", backgroundUrl = "", deviceId = "";
        boolean guest;
        long memberUntil; // epoch ms, 0 = never a member

        Account(long id, String username) {
            this.id = id;
            this.username = username;
        }

        boolean isMember() {
            return memberUntil > System.currentTimeMillis();
        }

        String aiExpiryTime() {
            return memberUntil > 0 ? TIME.format(Instant.ofEpochMilli(memberUntil)) : "";
        }
    }

    record Token(long userId, long expiresAt) {}

    static final Object LOCK = new Object();
    static final Map<Long, Account> ACCOUNTS = new LinkedHashMap<>();
    static final Map<String, Token> CODES = new HashMap<>(); // "email|type|code" -> expiry (userId unused)
    static final Map<String, String> LAST_CODE = new HashMap<>();
    static final Map<String, Token> ACCESS = new HashMap<>();
    static final Map<String, Token> REFRESH = new HashMap<>();
    static final Map<String, String[]> IMAGES = new HashMap<>(); // md5 -> {content type, ISO-8859-1 bytes}
    static long nextId = 10001;

    private AuthApi() {}

    static void reset() {
        synchronized (LOCK) {
            ACCOUNTS.clear();
            CODES.clear();
            LAST_CODE.clear();
            ACCESS.clear();
            REFRESH.clear();
            IMAGES.clear();
            nextId = 10001;
        }
    }

    static String lastCode(String email) {
        synchronized (LOCK) {
            return LAST_CODE.get(norm(email));
        }
    }

    static boolean handle(HttpExchange ex, String method, String path) throws IOException {
        switch (method + " " + path) {
            case "POST /api/v1/auth/send-email-code" -> sendCode(Http.json(ex));
            case "POST /api/v1/auth/register-email" -> Http.ok(ex, register(Http.json(ex)));
            case "POST /api/v1/auth/login" -> Http.ok(ex, login(Http.json(ex)));
            case "POST /api/v1/auth/refresh-token" -> Http.ok(ex, refresh(Http.json(ex)));
            case "POST /api/v1/auth/reset-password" -> resetPassword(Http.json(ex));
            case "POST /api/v1/auth/bind-email" -> bindEmail(requireUser(ex), Http.json(ex));
            case "POST /api/v1/auth/logout" -> revoke(requireUser(ex).id);
            case "DELETE /api/v1/auth/delete-account" -> {
                Account a = requireUser(ex);
                synchronized (LOCK) {
                    revoke(a.id);
                    ACCOUNTS.remove(a.id);
                }
            }
            case "GET /api/v1/user/profile" -> Http.ok(ex, profile(requireUser(ex)));
            case "PUT /api/v1/user/profile" -> Http.ok(ex, updateProfile(requireUser(ex), Http.json(ex)));
            case "POST /api/v1/images/upload" -> Http.ok(ex, upload(ex));
            default -> {
                if (!method.equals("GET") || !path.startsWith(IMAGE_PATH)) return false;
                String[] image;
                synchronized (LOCK) {
                    image = IMAGES.get(path.substring(IMAGE_PATH.length()));
                }
                if (image == null) throw Http.status(404, "图片不存在");
                Http.send(ex, 200, image[0], image[1].getBytes(StandardCharsets.ISO_8859_1));
                return true;
            }
        }
        if (ex.getResponseCode() == -1) Http.ok(ex, Map.of()); // EmptyResponse answers
        return true;
    }

    /** The account of the request's valid Bearer token; otherwise HTTP 401. */
    static Account requireUser(HttpExchange ex) {
        Account a = userOf(ex);
        if (a == null) throw Http.status(401, "登录已过期，请重新登录");
        return a;
    }

    /** The account of a valid Bearer token, or null. */
    static Account userOf(HttpExchange ex) {
        String token = bearer(ex);
        synchronized (LOCK) {
            Token t = ACCESS.get(token);
            return t == null || t.expiresAt() < System.currentTimeMillis() ? null : ACCOUNTS.get(t.userId());
        }
    }

    static String bearer(HttpExchange ex) {
        String h = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).trim();
        return h.regionMatches(true, 0, "Bearer", 0, 6) ? h.substring(6).trim() : "";
    }

    private static String norm(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    private static String hash(String password) {
        return Http.md5("stub-salt:" + password);
    }

    private static Account byEmail(String email) {
        return ACCOUNTS.values().stream().filter(a -> !a.email.isEmpty() && a.email.equals(email)).findFirst().orElse(null);
    }

    private static String email(JsonObject body) {
        String email = norm(Http.str(body, "email"));
        if (!EMAIL.matcher(email).matches()) throw Http.fail(400, "邮箱格式不正确");
        return email;
    }

    private static String password(JsonObject body) {
        String password = Http.str(body, "password", "newPassword");
        if (password.length() < 6) throw Http.fail(400, "密码至少 6 位");
        return password;
    }

    private static void sendCode(JsonObject body) {
        String email = email(body);
        String type = Http.str(body, "type").trim().toLowerCase();
        String code = String.format("%06d", Http.RANDOM.nextInt(1_000_000));
        synchronized (LOCK) {
            Account owner = byEmail(email);
            if ((type.equals("register") || type.equals("bind")) && owner != null) throw Http.fail(409, "该邮箱已被注册");
            if (type.equals("reset") && owner == null) throw Http.fail(404, "该邮箱尚未注册");
            if (!type.matches("register|bind|reset")) throw Http.fail(400, "不支持的验证码类型: " + type);
            CODES.put(email + "|" + type + "|" + code, new Token(0, System.currentTimeMillis() + CODE_TTL_MS));
            LAST_CODE.put(email, code);
        }
        System.out.println("[stub] e-mail code for " + email + " (" + type + "): " + code);
    }

    /** Consumes the code sent to the body's e-mail for {@code type}; a wrong or old code is a 400 answer. */
    private static void useCode(String email, String type, JsonObject body) {
        Token t = CODES.remove(email + "|" + type + "|" + Http.str(body, "code", "verificationCode").trim());
        if (t == null || t.expiresAt() < System.currentTimeMillis()) throw Http.fail(400, "验证码错误或已过期");
    }

    private static Map<String, Object> register(JsonObject body) {
        String email = email(body);
        String password = password(body);
        synchronized (LOCK) {
            if (byEmail(email) != null) throw Http.fail(409, "该邮箱已被注册");
            useCode(email, "register", body);
            Account a = new Account(nextId++, email.substring(0, email.indexOf('@')));
            a.email = email;
            a.passwordHash = hash(password);
            ACCOUNTS.put(a.id, a);
            return session(a, true);
        }
    }

    /** loginType "guest" (or no e-mail and no password) logs in the device's guest account; else e-mail and password. */
    private static Map<String, Object> login(JsonObject body) {
        String type = Http.str(body, "loginType").trim().toLowerCase();
        String email = norm(Http.str(body, "email"));
        String password = Http.str(body, "password");
        String deviceId = Http.str(body, "deviceId");
        synchronized (LOCK) {
            if (type.equals("guest") || email.isEmpty() && password.isEmpty()) {
                Account a = ACCOUNTS.values().stream()
                        .filter(g -> g.guest && !deviceId.isEmpty() && g.deviceId.equals(deviceId)).findFirst().orElse(null);
                boolean fresh = a == null;
                if (fresh) {
                    a = new Account(nextId, "游客" + nextId++);
                    a.guest = true;
                    a.deviceId = deviceId;
                    ACCOUNTS.put(a.id, a);
                }
                return session(a, fresh);
            }
            Account a = byEmail(email);
            if (a == null || !a.passwordHash.equals(hash(password))) throw Http.fail(400, "邮箱或密码错误");
            return session(a, false);
        }
    }

    /** A new token pair for a known, unexpired refresh token (which is used up); otherwise HTTP 401. */
    private static Map<String, Object> refresh(JsonObject body) {
        synchronized (LOCK) {
            Token t = REFRESH.remove(Http.str(body, "refreshToken").trim());
            Account a = t == null ? null : ACCOUNTS.get(t.userId());
            if (a == null || t.expiresAt() < System.currentTimeMillis()) throw Http.status(401, "刷新令牌无效或已过期，请重新登录");
            return session(a, false);
        }
    }

    private static void resetPassword(JsonObject body) {
        String email = norm(Http.str(body, "email"));
        String password = password(body);
        synchronized (LOCK) {
            Account a = byEmail(email);
            if (a == null) throw Http.fail(404, "该邮箱尚未注册");
            useCode(email, "reset", body);
            a.passwordHash = hash(password);
            revoke(a.id);
        }
    }

    private static void bindEmail(Account a, JsonObject body) {
        String email = email(body);
        String userId = Http.str(body, "userId");
        synchronized (LOCK) {
            if (!userId.isEmpty() && !userId.equals(String.valueOf(a.id))) throw Http.fail(403, "不能为其他用户绑定邮箱");
            Account owner = byEmail(email);
            if (owner != null && owner != a) throw Http.fail(409, "该邮箱已被其他账号绑定");
            useCode(email, "bind", body);
            a.email = email;
            a.guest = false;
        }
    }

    private static void revoke(long userId) {
        synchronized (LOCK) {
            ACCESS.values().removeIf(t -> t.userId() == userId);
            REFRESH.values().removeIf(t -> t.userId() == userId);
        }
    }

    /** Tokens plus profile in LoginResponse's shape; the access token lives {@code stubs.token.ttl} seconds (7200). */
    private static Map<String, Object> session(Account a, boolean isNewUser) {
        long ttl = Long.getLong("stubs.token.ttl", 7200L);
        String access = Http.randomHex(24);
        String refresh = Http.randomHex(32);
        ACCESS.put(access, new Token(a.id, System.currentTimeMillis() + ttl * 1000));
        REFRESH.put(refresh, new Token(a.id, System.currentTimeMillis() + REFRESH_TTL_MS));
        Map<String, Object> m = profile(a);
        m.put("isNewUser", isNewUser);
        m.put("accessToken", access);
        m.put("refreshToken", refresh);
        m.put("expiresIn", ttl);
        return m;
    }

    /** AppUser / LoginResponse profile fields; memberExpireTime in epoch ms. */
    static Map<String, Object> profile(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", a.id);
        m.put("uuid", a.uuid);
        m.put("username", a.username);
        m.put("email", a.email);
        m.put("avatarUrl", a.avatarUrl);
        m.put("signature", a.signature);
        m.put("backgroundUrl", a.backgroundUrl);
        m.put("role", a.isMember() ? "member" : a.guest ? "guest" : "user");
        m.put("isMember", a.isMember());
        m.put("memberExpireTime", a.memberUntil);
        m.put("aiExpiryTime", a.aiExpiryTime());
        return m;
    }

    /** Fields absent or null in the body keep their value. */
    private static Map<String, Object> updateProfile(Account a, JsonObject body) {
        String name = Http.str(body, "username").trim();
        String sig = Http.str(body, "signature").trim();
        if (present(body, "username") && name.isEmpty()) throw Http.fail(400, "昵称不能为空");
        if (name.codePointCount(0, name.length()) > 50) throw Http.fail(400, "昵称不能超过 50 个字");
        if (sig.codePointCount(0, sig.length()) > 255) throw Http.fail(400, "签名不能超过 255 个字");
        synchronized (LOCK) {
            if (!name.isEmpty()) a.username = name;
            if (present(body, "signature")) a.signature = sig;
            if (present(body, "avatarUrl")) a.avatarUrl = Http.str(body, "avatarUrl").trim();
            if (present(body, "backgroundUrl")) a.backgroundUrl = Http.str(body, "backgroundUrl").trim();
            return profile(a);
        }
    }

    private static boolean present(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull();
    }

    /** Keeps the multipart part "file" (an image) and answers the path it is served at. */
    private static Map<String, Object> upload(HttpExchange ex) throws IOException {
        requireUser(ex);
        Matcher b = Pattern.compile("multipart/.*boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) throw Http.fail(400, "需要 multipart/form-data 上传");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("\r\n--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : part.substring(0, split);
            if (!head.matches("(?is).*content-disposition:[^\r\n]*name=\"file\".*")) continue;
            String data = part.substring(split + 4);
            Matcher ct = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
            String type = ct.find() ? ct.group(1) : "application/octet-stream";
            if (data.isEmpty()) throw Http.fail(400, "文件为空");
            if (!type.startsWith("image/")) throw Http.fail(400, "只能上传图片");
            if (data.length() > 5 * 1024 * 1024) throw Http.fail(400, "图片不能超过 5 MB");
            String md5 = Http.md5(data.getBytes(StandardCharsets.ISO_8859_1));
            synchronized (LOCK) {
                IMAGES.put(md5, new String[] {type, data});
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("url", IMAGE_PATH + md5);
            m.put("md5", md5);
            return m;
        }
        throw Http.fail(400, "缺少文件字段 file");
    }
}
