// Stands in for billing on https://reader.example/: the zpay order endpoints, the subscription
// status and the payment page (PaymentApiService). A billing stand-in: orders are created and stay
// unpaid until test code calls StubServer.markOrderPaid; paying extends the buyer's membership.
package com.evvivio.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

final class PayApi {
    record Plan(double amount, int days) {}

    static final Map<String, Plan> PLANS = Map.of(
            "evvivio.service.monthly", new Plan(28, 30),
            "evvivio.service.quarterly", new Plan(68, 90),
            "evvivio.service.yearly", new Plan(198, 365));

    static final class Order {
        String outTradeNo, productId, channel, status = "pending";
        long userId;
        double amount;
        long paidAt; // epoch ms, 0 = unpaid
    }

    static final Map<String, Order> ORDERS = new LinkedHashMap<>();

    private PayApi() {}

    static void reset() {
        synchronized (AuthApi.LOCK) {
            ORDERS.clear();
        }
    }

    static boolean handle(HttpExchange ex, String method, String path) throws IOException {
        if (method.equals("POST") && path.equals("/api/v1/payment/zpay/create")) {
            create(ex);
        } else if (method.equals("GET") && path.startsWith("/api/v1/payment/zpay/order/")) {
            status(ex, path.substring("/api/v1/payment/zpay/order/".length()));
        } else if (method.equals("GET") && path.equals("/api/v1/subscription/status")) {
            membership(ex);
        } else if (method.equals("GET") && path.startsWith("/__stub/pay/")) {
            page(ex, path.substring("/__stub/pay/".length()));
        } else {
            return false;
        }
        return true;
    }

    static void markPaid(String outTradeNo) {
        synchronized (AuthApi.LOCK) {
            Order o = ORDERS.get(outTradeNo);
            if (o == null) throw new IllegalArgumentException("no such order: " + outTradeNo);
            if (o.paidAt != 0) return;
            o.status = "paid";
            o.paidAt = System.currentTimeMillis();
            AuthApi.Account a = AuthApi.ACCOUNTS.get(o.userId);
            if (a != null) {
                long from = Math.max(o.paidAt, a.memberUntil);
                a.memberUntil = from + PLANS.get(o.productId).days() * 24L * 3600 * 1000;
            }
        }
    }

    private static void create(HttpExchange ex) throws IOException {
        AuthApi.Account a = AuthApi.requireUser(ex);
        JsonObject body = Http.json(ex);
        String productId = Http.str(body, "productId");
        String channel = Http.str(body, "channel");
        Plan plan = PLANS.get(productId);
        if (plan == null) throw Http.fail(400, "未知的商品: " + productId);
        if (!channel.equals("alipay") && !channel.equals("wxpay")) throw Http.fail(400, "不支持的支付渠道: " + channel);
        Order o = new Order();
        o.outTradeNo = "EV" + System.currentTimeMillis() + String.format("%04d", Http.RANDOM.nextInt(10000));
        o.productId = productId;
        o.channel = channel;
        o.userId = a.id;
        o.amount = plan.amount();
        synchronized (AuthApi.LOCK) {
            ORDERS.put(o.outTradeNo, o);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("outTradeNo", o.outTradeNo);
        m.put("productId", o.productId);
        m.put("amount", o.amount);
        m.put("channel", o.channel);
        m.put("status", o.status);
        m.put("payUrl", "https://reader.example/__stub/pay/" + o.outTradeNo);
        Http.ok(ex, m);
    }

    private static void status(HttpExchange ex, String outTradeNo) throws IOException {
        AuthApi.Account a = AuthApi.requireUser(ex);
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (AuthApi.LOCK) {
            Order o = ORDERS.get(outTradeNo);
            if (o == null || o.userId != a.id) throw Http.fail(404, "订单不存在");
            m.put("outTradeNo", o.outTradeNo);
            m.put("status", o.status);
            m.put("productId", o.productId);
            m.put("amount", o.amount);
            if (o.paidAt != 0) {
                m.put("paidAt", AuthApi.TIME.format(Instant.ofEpochMilli(o.paidAt)));
                m.put("aiExpiryTime", a.aiExpiryTime());
            }
        }
        Http.ok(ex, m);
    }

    private static void membership(HttpExchange ex) throws IOException {
        AuthApi.Account a = AuthApi.requireUser(ex);
        Map<String, Object> m = new LinkedHashMap<>();
        synchronized (AuthApi.LOCK) {
            m.put("isMember", a.isMember());
            if (a.memberUntil > 0) {
                m.put("memberExpireTime", a.memberUntil);
                m.put("aiExpiryTime", a.aiExpiryTime());
            }
            m.put("rssMax", a.isMember() ? 1000 : 100);
        }
        Http.ok(ex, m);
    }

    private static void page(HttpExchange ex, String outTradeNo) throws IOException {
        Order o;
        synchronized (AuthApi.LOCK) {
            o = ORDERS.get(outTradeNo);
        }
        if (o == null) throw Http.status(404, "订单不存在");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>测试支付</title></head><body>"
                + "<h1>测试支付页</h1><p>订单 " + Http.escapeHtml(o.outTradeNo) + "，商品 " + Http.escapeHtml(o.productId)
                + "，金额 ¥" + o.amount + "，渠道 " + o.channel + "，状态 " + o.status + "。</p>"
                + "<p>这是本地替身，不会扣款；测试代码调用 StubServer.markOrderPaid 后订单才算已支付。</p></body></html>";
        Http.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
