// Part of the server stand-in (see HealthServer.java): the home tab (getIndex), the encyclopedia (getClassList,
// getNewsList, getLunbo) and the Mine tab (getMyIndex), from data.json and the account; and the pages the
// server serves itself, named relative to it so that they load under -Dehealth.server: articles (each read
// counted in readNum), the orders and address pages of the signed-in account, and the pictures.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

final class Content {
    private final HealthServer server;
    private final JsonObject data;

    private Content(HealthServer server) {
        this.server = server;
        data = server.data();
    }

    static void register(HealthServer s) {
        Content c = new Content(s);
        s.on("/action/api/checkApi.jsp", "getIndex", true, c::getIndex);
        String pedia = "/action/api/pediaApi.jsp";
        s.on(pedia, "getClassList", true, r -> c.list("dataArray", c.data.getAsJsonArray("classes"), r));
        s.on(pedia, "getNewsList", true, c::getNewsList);
        s.on(pedia, "getLunbo", true, r -> c.list("lunboArray", c.data.getAsJsonArray("lunbo"), r));
        s.on("/action/api/mineApi.jsp", "getMyIndex", true, c::getMyIndex);
        s.page("/pages/", c::page);
    }

    /** A path of data.json made absolute on the host the app reached this server by. */
    static String url(HealthServer.Req req, String path) {
        return path.startsWith("/") ? "http://" + req.host + path : path;
    }

    /** Copies of the items with their pic, smallPic, url and detailsUrl made absolute, leaving out the others' text. */
    private JsonArray absolute(JsonArray items, HealthServer.Req req) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.remove("content");
            for (String key : new String[]{"pic", "smallPic", "url", "detailsUrl"}) {
                if (item.has(key)) item.addProperty(key, url(req, item.get(key).getAsString()));
            }
            out.add(item);
        }
        return out;
    }

    private JsonObject list(String name, JsonArray items, HealthServer.Req req) {
        JsonObject o = HealthServer.answer(true, HealthServer.OK, "成功");
        o.add(name, absolute(items, req));
        return o;
    }

    private JsonObject getIndex(HealthServer.Req req) {
        JsonObject index = data.getAsJsonObject("index");
        JsonObject o = list("lunboArray", data.getAsJsonArray("lunbo"), req);
        o.addProperty("cName", index.get("cName").getAsString());
        o.addProperty("ad_pic", url(req, index.get("ad_pic").getAsString()));
        o.addProperty("ad_url", url(req, index.get("ad_url").getAsString()));
        int unread = 0;
        synchronized (req.account.messages) {
            for (JsonObject message : req.account.messages) {
                if (message.has("isRead") && message.get("isRead").getAsInt() == 0) unread = 1;
            }
        }
        o.addProperty("hasMsg", unread);
        return o;
    }

    private JsonObject getNewsList(HealthServer.Req req) {
        int classId = Integer.parseInt(req.get("classId"));
        JsonArray news = new JsonArray();
        synchronized (data) {
            for (JsonElement e : data.getAsJsonArray("news")) {
                if (e.getAsJsonObject().get("classId").getAsInt() == classId) news.add(e);
            }
            return list("dataArray", news, req);
        }
    }

    private JsonObject getMyIndex(HealthServer.Req req) {
        JsonObject o = HealthServer.answer(true, HealthServer.OK, "成功");
        JsonObject info = new JsonObject();
        info.add("smallPic", req.account.info.get("smallPic"));
        info.add("relName", req.account.info.get("relName"));
        o.add("infoJson", info);
        JsonObject mine = data.getAsJsonObject("mine");
        o.addProperty("orderListUrl", url(req, mine.get("orderListUrl").getAsString()));
        o.addProperty("myAddressUrl", url(req, mine.get("myAddressUrl").getAsString()));
        return o;
    }

    /**
     * /pages/news/ID.html an article (its readNum counted), /pages/orders.html and /pages/address.html the
     * signed-in account's (by the session cookie the app hands its WebView), /pages/pic/COLOR.png a picture of
     * one colour, /pages/upload/N the pictures uploaded (Profile).
     */
    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "text/html;charset=UTF-8";
        if (path.startsWith("/pages/news/")) {
            body = article(path.substring("/pages/news/".length()).replace(".html", ""));
        } else if (path.equals("/pages/orders.html") || path.equals("/pages/address.html")) {
            HealthServer.Account account = server.account(exchange);
            String title = path.contains("orders") ? "我的订单" : "收货地址";
            String text = account == null ? "请先登录" : path.contains("orders")
                    ? esc(account.info.get("relName").getAsString()) + " 暂无订单"
                    : esc(account.info.get("relName").getAsString()) + " " + esc(account.info.get("address").getAsString());
            body = html(title, "<p>" + text + "</p>");
        } else if (path.startsWith("/pages/pic/") && path.endsWith(".png")) {
            body = png(path.substring("/pages/pic/".length(), path.length() - 4));
            type = "image/png";
        } else if (path.startsWith("/pages/upload/")) {
            Profile.Picture picture = Profile.picture(path.substring("/pages/upload/".length()));
            if (picture != null) {
                body = picture.bytes;
                type = picture.type;
            }
        }
        int status = 200;
        if (body == null) {
            status = 404;
            type = "text/html;charset=UTF-8";
            body = html("404", "<p>没有这个页面</p>");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private byte[] article(String id) {
        synchronized (data) {
            for (JsonElement e : data.getAsJsonArray("news")) {
                JsonObject news = e.getAsJsonObject();
                if (news.get("newsId").getAsString().equals(id)) {
                    news.addProperty("readNum", news.get("readNum").getAsInt() + 1);
                    return html(news.get("title").getAsString(), news.get("content").getAsString());
                }
            }
        }
        return null;
    }

    private static byte[] html(String title, String content) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + content + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A 270x240 picture of one colour given as six hex digits. */
    private static byte[] png(String color) throws IOException {
        if (!color.matches("[0-9a-fA-F]{6}")) return null;
        BufferedImage image = new BufferedImage(270, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(color, 16)));
        g.fillRect(0, 0, 270, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
