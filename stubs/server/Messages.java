// Part of the server stand-in (see HealthServer.java): each account's messages (checkApi.jsp getMsgList,
// setRead, delMsg, clearMsg), with the fields of the app's ApiMsgList.DataArray. A message is written when a
// reading falls outside the account's warning values, with the msgCode by which the app opens that kind's history.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class Messages {
    private static final String CHECK = "/action/api/checkApi.jsp";
    private static final int PAGE_SIZE = 20;
    private static final AtomicInteger lastId = new AtomicInteger();

    private Messages() {
    }

    static void register(HealthServer s) {
        s.on(CHECK, "getMsgList", true, Messages::list);
        s.on(CHECK, "setRead", true, r -> {
            JsonObject message = find(r);
            if (message == null) return HealthServer.answer(false, HealthServer.FAILED, "消息不存在");
            message.addProperty("isRead", 1);
            return HealthServer.answer(true, HealthServer.OK, "成功");
        });
        s.on(CHECK, "delMsg", true, r -> {
            JsonObject message = find(r);
            if (message == null) return HealthServer.answer(false, HealthServer.FAILED, "消息不存在");
            r.account.messages.remove(message);
            return HealthServer.answer(true, HealthServer.OK, "删除成功");
        });
        s.on(CHECK, "clearMsg", true, r -> {
            r.account.messages.clear();
            return HealthServer.answer(true, HealthServer.OK, "清空成功");
        });
    }

    /** Page pageNo (from 1) of the messages, newest first. */
    private static JsonObject list(HealthServer.Req req) {
        List<JsonObject> messages = req.account.messages;
        int page = Integer.parseInt(req.get("pageNo").isEmpty() ? "1" : req.get("pageNo"));
        JsonArray array = new JsonArray();
        for (int i = Math.max(page - 1, 0) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, messages.size()); i++) {
            array.add(messages.get(i));
        }
        JsonObject o = HealthServer.answer(true, HealthServer.OK, "成功");
        o.add("dataArray", array);
        o.addProperty("pageCount", (messages.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return o;
    }

    private static JsonObject find(HealthServer.Req req) {
        int id = Integer.parseInt(req.get("msgId"));
        for (JsonObject message : req.account.messages) {
            if (message.get("msgId").getAsInt() == id) return message;
        }
        return null;
    }

    /** A reading added or edited (statuses set by Readings): a message if any of its values is low or high. */
    static void reading(HealthServer.Account account, String kind, JsonObject reading) {
        String name, value;
        String[] statuses = {"dataStatus"};
        int code;
        switch (kind) {
            case "XueYa":
                code = 1301;
                name = "血压";
                value = reading.get("highValue").getAsInt() + "/" + reading.get("lowValue").getAsInt()
                        + " mmHg，心率 " + reading.get("heartValue").getAsInt() + " 次/分";
                break;
            case "XueTang":
                code = 1302;
                name = "血糖";
                value = reading.get("dataValue").getAsString() + " mmol/L";
                break;
            case "XueZhi":
                code = 1303;
                name = "血脂";
                statuses = new String[] {"tcStatus", "tgStatus", "hdlCStatus", "ldlCStatus"};
                value = "总胆固醇 " + reading.get("tcValue").getAsString() + " mmol/L";
                String[][] others = {{"tg", "甘油三酯"}, {"hdlC", "高密度脂蛋白"}, {"ldlC", "低密度脂蛋白"}};
                for (String[] other : others) {
                    String measured = reading.get(other[0] + "Value").getAsString();
                    if (!measured.isEmpty() && Double.parseDouble(measured) != 0) value += "，" + other[1] + " " + measured + " mmol/L";
                }
                break;
            case "TiZhi":
                code = 1304;
                name = "体脂";
                statuses = new String[] {"tizhongStatus"};
                value = "体重 " + reading.get("tizhongValue").getAsString() + " kg，体脂率 "
                        + reading.get("tizhivalue").getAsString() + "%";
                break;
            case "NiaoSuan":
                code = 1305;
                name = "尿酸";
                value = reading.get("dataValue").getAsInt() + " μmol/L";
                break;
            default:
                throw new IllegalArgumentException(kind);
        }
        int status = Readings.NORMAL;
        for (String field : statuses) {
            int one = reading.get(field).getAsInt();
            if (one == Readings.HIGH || one == Readings.LOW && status != Readings.HIGH) status = one;
        }
        if (status == Readings.NORMAL) return;
        JsonObject message = new JsonObject();
        message.addProperty("msgId", lastId.incrementAndGet());
        message.addProperty("title", name + (status == Readings.HIGH ? "偏高" : "偏低"));
        message.addProperty("subTitle", reading.get("recordTime").getAsString().substring(0, 16) + " 测得" + name
                + " " + value + "，超出您的预警值");
        message.addProperty("msgCode", code);
        message.addProperty("isRead", 0);
        message.addProperty("smallPic", "");
        message.addProperty("url", "");
        message.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        account.messages.add(0, message);
    }
}
