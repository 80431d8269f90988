// Part of the server stand-in (see HealthServer.java): each account's readings of the five kinds
// (checkApi.jsp add…Data, del…Data, get…DataByDay, get…DataByTime), with the fields of the app's
// Api…DataByDay entities, each with its status against the account's warning values (Standards), and the
// page of a reading whose address add…Data answers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Readings {
    /** Statuses as the app shows them: 1 low, 2 normal, 3 high; 0 for a value not measured. */
    public static final int LOW = 1, NORMAL = 2, HIGH = 3;
    private static final String CHECK = "/action/api/checkApi.jsp", PAGE = "/action/api/dataPage.jsp";
    private static final String[] KINDS = {"XueYa", "XueTang", "XueZhi", "TiZhi", "NiaoSuan"};

    private Readings() {
    }

    static void register(HealthServer s) {
        AtomicInteger lastId = new AtomicInteger();
        Map<String, JsonObject> pages = new ConcurrentHashMap<>();  // reading by the key of its page
        SecureRandom random = new SecureRandom();
        for (String kind : KINDS) {
            s.on(CHECK, "add" + kind + "Data", true, r -> {
                JsonObject reading;
                try {
                    reading = reading(kind, r);
                } catch (IllegalArgumentException e) {  // a number that isn't one, too
                    return HealthServer.answer(false, HealthServer.FAILED, "请完整地录入信息");
                }
                if (reading == null) return HealthServer.answer(false, HealthServer.FAILED, "测量时间格式错误");
                List<JsonObject> list = r.account.readings.computeIfAbsent(kind, k -> new ArrayList<>());
                int dataId = Integer.parseInt(r.get("dataId").isEmpty() ? "0" : r.get("dataId"));
                JsonObject kept = dataId == 0 ? null : find(list, dataId);
                if (dataId != 0 && kept == null) return HealthServer.answer(false, HealthServer.FAILED, "数据不存在");
                if (kept == null) {
                    reading.addProperty("dataId", lastId.incrementAndGet());
                    list.add(reading);
                    pages.put(new BigInteger(80, random).toString(32), reading);
                    kept = reading;
                } else {  // edited in place: its page shows it as it is now
                    for (Map.Entry<String, JsonElement> field : reading.entrySet()) kept.add(field.getKey(), field.getValue());
                }
                added(s, r.account, kind, kept);
                JsonObject o = HealthServer.answer(true, HealthServer.OK, dataId == 0 ? "保存成功" : "修改成功");
                for (Map.Entry<String, JsonObject> page : pages.entrySet()) {
                    if (page.getValue() == kept) o.addProperty("url", "http://127.0.0.1:" + s.port() + PAGE + "?key=" + page.getKey());
                }
                return o;
            });
            s.on(CHECK, "del" + kind + "Data", true, r -> {
                List<JsonObject> list = r.account.readings.computeIfAbsent(kind, k -> new ArrayList<>());
                JsonObject kept = find(list, Integer.parseInt(r.get("dataId")));
                if (kept == null) return HealthServer.answer(false, HealthServer.FAILED, "数据不存在");
                list.remove(kept);
                pages.values().remove(kept);
                return HealthServer.answer(true, HealthServer.OK, "删除成功");
            });
            s.on(CHECK, "get" + kind + "DataByDay", true, r -> list(r.account, kind, r.get("date"), r.get("date")));
            s.on(CHECK, "get" + kind + "DataByTime", true,
                    r -> list(r.account, kind, r.get("beginDate"), r.get("endDate")));
        }
        s.page(PAGE, params -> {
            JsonObject reading = pages.get(params.getOrDefault("key", ""));
            return reading == null ? null : page(reading);
        });
    }

    /**
     * Where a reading has been added or edited (kept in the account's readings, its status set), before the
     * answer goes back: the messages part writes its message here for a reading outside the warning values.
     */
    static void added(HealthServer s, HealthServer.Account account, String kind, JsonObject reading) {
    }

    /** The account's readings of this kind from the first to the last day (yyyy-MM-dd, both included), by time. */
    static List<JsonObject> between(HealthServer.Account account, String kind, String first, String last) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject reading : account.readings.getOrDefault(kind, new ArrayList<>())) {
            String day = reading.get("recordTime").getAsString().substring(0, 10);
            if (day.compareTo(first) >= 0 && day.compareTo(last) <= 0) found.add(reading);
        }
        found.sort(Comparator.comparing((JsonObject o) -> o.get("recordTime").getAsString())
                .thenComparingInt(o -> o.get("dataId").getAsInt()));
        return found;
    }

    private static JsonObject list(HealthServer.Account account, String kind, String first, String last) {
        if (!first.matches("\\d{4}-\\d{2}-\\d{2}") || !last.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return HealthServer.answer(false, HealthServer.FAILED, "日期格式错误");
        }
        JsonObject o = HealthServer.answer(true, HealthServer.OK, "成功");
        JsonArray found = new JsonArray();
        for (JsonObject reading : between(account, kind, first, last)) found.add(reading);
        o.add("dataArray", found);
        return o;
    }

    private static JsonObject find(List<JsonObject> list, int dataId) {
        for (JsonObject reading : list) {
            if (reading.get("dataId").getAsInt() == dataId) return reading;
        }
        return null;
    }

    /** The reading the request carries, its status set; null for a time not "yyyy-MM-dd HH:mm[:ss]". */
    private static JsonObject reading(String kind, HealthServer.Req r) {
        String time = r.get("recordTime").trim();
        if (time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) time += ":00";
        if (!time.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) return null;
        JsonObject o = new JsonObject();
        o.addProperty("recordTime", time);
        o.addProperty("recordType", Integer.parseInt(r.get("recordType")));
        o.addProperty("relName", r.get("relName"));
        o.addProperty("sex", Integer.parseInt(r.get("sex").isEmpty() ? "0" : r.get("sex")));
        o.addProperty("birth", r.get("birth"));
        o.addProperty("mobile", r.get("mobile"));
        JsonObject standard = Standards.of(r.account, kind);
        switch (kind) {
            case "XueYa": {
                int high = Integer.parseInt(r.get("highValue")), low = Integer.parseInt(r.get("lowValue"));
                int heart = Integer.parseInt(r.get("heartValue")), timeType = Integer.parseInt(r.get("timeType"));
                o.addProperty("highValue", high);
                o.addProperty("lowValue", low);
                o.addProperty("heartValue", heart);
                o.addProperty("timeType", timeType);
                o.addProperty("dataStatus", xueYaStatus(standard, high, low, heart));
                break;
            }
            case "XueTang": {
                String value = number(r.get("dataValue"));
                int timeType = Integer.parseInt(r.get("timeType"));
                o.addProperty("dataValue", value);
                o.addProperty("timeType", timeType);
                o.addProperty("dataStatus", xueTangStatus(standard, timeType, Double.parseDouble(value)));
                break;
            }
            case "XueZhi":
                // The total cholesterol is needed; a meter measuring it alone sends the others as 0 or empty
                String[][] parts = {{"tc", "TC"}, {"tg", "TG"}, {"hdlc", "HDLC"}, {"ldlc", "LDLC"}};
                for (String[] part : parts) {
                    String sent = r.get(part[0] + "Value").trim();
                    String value = part[0].equals("tc") || !sent.isEmpty() ? number(sent) : "";
                    String field = part[0].replace("lc", "lC");  // the entity's hdlCValue, ldlCValue
                    o.addProperty(field + "Value", value);
                    double measured = value.isEmpty() ? 0 : Double.parseDouble(value);
                    o.addProperty(field + "Status", measured == 0 ? 0 : xueZhiStatus(standard, part[1], measured));
                }
                break;
            case "TiZhi": {
                String weight = number(r.get("tizhongValue")), fat = number(r.get("tizhiValue"));
                o.addProperty("tizhongValue", weight);
                o.addProperty("tizhivalue", fat);
                o.addProperty("tizhongStatus",
                        tiZhiStatus(standard, Double.parseDouble(weight), Double.parseDouble(fat)));
                break;
            }
            case "NiaoSuan": {
                int value = (int) Math.round(Double.parseDouble(number(r.get("dataValue"))));
                o.addProperty("dataValue", value);
                o.addProperty("dataStatus",
                        niaoSuanStatus(standard, r.account.info.get("sex").getAsInt(), value));
                break;
            }
            default:
                throw new IllegalStateException(kind);
        }
        return o;
    }

    /** The text of a number as sent; an empty or wrong one is refused. */
    private static String number(String text) {
        Double.parseDouble(text.trim());
        return text.trim();
    }

    /** A value against its warning values: LOW below the low one, HIGH above the high one, else NORMAL. */
    public static int status(double value, double low, double high) {
        return value < low ? LOW : value > high ? HIGH : NORMAL;
    }

    /** Several statuses as one: HIGH if any is high, else LOW if any is low, else NORMAL. */
    private static int worst(int... statuses) {
        int one = NORMAL;
        for (int status : statuses) {
            if (status == HIGH) return HIGH;
            if (status == LOW) one = LOW;
        }
        return one;
    }

    private static double bound(JsonObject standard, String name) {
        return standard.get(name).getAsDouble();
    }

    /** Blood pressure (dataStatus): systolic, diastolic and heart rate against xueYaGao…, xueYaDi…, xueYaXL…. */
    public static int xueYaStatus(JsonObject standard, int high, int low, int heart) {
        return worst(status(high, bound(standard, "xueYaGaoLow"), bound(standard, "xueYaGaoHigh")),
                status(low, bound(standard, "xueYaDiLow"), bound(standard, "xueYaDiHigh")),
                status(heart, bound(standard, "xueYaXLLow"), bound(standard, "xueYaXLHigh")));
    }

    /** Blood sugar (dataStatus) by the period: timeType 1 fasting (KF), 2 before a meal (CQ), 3 after (CH), 4 before sleep (SQ). */
    public static int xueTangStatus(JsonObject standard, int timeType, double value) {
        String period = timeType == 2 ? "CQ" : timeType == 3 ? "CH" : timeType == 4 ? "SQ" : "KF";
        return status(value, bound(standard, "xueTang" + period + "Low"), bound(standard, "xueTang" + period + "High"));
    }

    /** One blood-lipid value (tcStatus, tgStatus, hdlCStatus, ldlCStatus): part TC, TG, HDLC or LDLC. */
    public static int xueZhiStatus(JsonObject standard, String part, double value) {
        return status(value, bound(standard, "xueZhi" + part + "Low"), bound(standard, "xueZhi" + part + "High"));
    }

    /** Body fat (tizhongStatus): the weight (kg) against tiZhiTiZhong… and the body fat (%) against tiZhiTZ…. */
    public static int tiZhiStatus(JsonObject standard, double weight, double fat) {
        return worst(status(weight, bound(standard, "tiZhiTiZhongLow"), bound(standard, "tiZhiTiZhongHigh")),
                status(fat, bound(standard, "tiZhiTZLow"), bound(standard, "tiZhiTZHigh")));
    }

    /** Uric acid (dataStatus, µmol/L) against the men's or, for sex 2, the women's warning values. */
    public static int niaoSuanStatus(JsonObject standard, int sex, int value) {
        String who = sex == 2 ? "Women" : "Man";
        return status(value, bound(standard, "niaoSuan" + who + "Low"), bound(standard, "niaoSuan" + who + "High"));
    }

    private static String page(JsonObject reading) {
        StringBuilder rows = new StringBuilder();
        String[][] shown = {{"highValue", "高压"}, {"lowValue", "低压"}, {"heartValue", "心率"}, {"tizhongValue", "体重"},
                {"tizhivalue", "体脂率"}, {"tcValue", "总胆固醇"}, {"tgValue", "甘油三酯"}, {"hdlCValue", "高密度脂蛋白"},
                {"ldlCValue", "低密度脂蛋白"}, {"dataValue", "测量值"}};
        for (String[] field : shown) {
            if (reading.has(field[0]) && !reading.get(field[0]).getAsString().isEmpty()) {
                rows.append("<tr><td>").append(field[1]).append("</td><td>")
                        .append(reading.get(field[0]).getAsString()).append("</td></tr>");
            }
        }
        int status = NORMAL;
        for (String name : new String[]{"dataStatus", "tizhongStatus", "tcStatus", "tgStatus", "hdlCStatus", "ldlCStatus"}) {
            if (reading.has(name)) status = worst(status, reading.get(name).getAsInt());
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>测量结果</title></head><body><h3>测量结果</h3>"
                + "<p>" + reading.get("recordTime").getAsString() + "</p><table>" + rows + "</table><p>"
                + (status == HIGH ? "偏高" : status == LOW ? "偏低" : "正常") + "</p></body></html>";
    }
}
