// Part of the server stand-in (see HealthServer.java): the health report (mineApi.jsp getMyHealthReport) with
// the fields of the app's ApiHealthReport: the profile's header and, for each kind measured between the two
// dates, its latest reading's values, each with its status and normal range from the account's warning values.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Report {
    private static final String[] SUGAR_PERIODS = {"空腹", "餐前", "餐后", "睡前"};  // timeType 1-4

    private Report() {
    }

    static void register(HealthServer s) {
        s.on("/action/api/mineApi.jsp", "getMyHealthReport", true, Report::report);
    }

    private static JsonObject report(HealthServer.Req req) {
        String first = req.get("beginDate"), last = req.get("endDate");
        LocalDate today = LocalDate.now();
        try {
            if (LocalDate.parse(first).isAfter(LocalDate.parse(last))) {
                return HealthServer.answer(false, HealthServer.FAILED, "开始日期不能晚于结束日期");
            }
        } catch (DateTimeParseException e) {
            return HealthServer.answer(false, HealthServer.FAILED, "日期格式错误");
        }
        HealthServer.Account account = req.account;
        JsonObject info = account.info;
        JsonObject report = new JsonObject();
        report.addProperty("relName", info.get("relName").getAsString());
        report.addProperty("sex", info.get("sex").getAsInt());
        int age = 0;
        try {
            age = Period.between(LocalDate.parse(info.get("birth").getAsString()), today).getYears();
        } catch (DateTimeParseException e) {  // no birth date given
        }
        report.addProperty("age", age);
        report.addProperty("height", info.get("height").getAsInt());
        // The profile keeps the weight as typed, e.g. "65" or "50公斤"
        Matcher weight = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)").matcher(info.get("weight").getAsString());
        report.addProperty("weight", weight.find() ? (int) Math.round(Double.parseDouble(weight.group(1))) : 0);
        report.addProperty("smallPic", info.get("smallPic").getAsString());

        JsonArray items = new JsonArray();
        // itemType 1 blood sugar, 2 uric acid, 3 blood lipids, 4 blood pressure, 5 body fat
        String[] kinds = {"XueTang", "NiaoSuan", "XueZhi", "XueYa", "TiZhi"};
        for (int i = 0; i < kinds.length; i++) {
            List<JsonObject> readings = Readings.between(account, kinds[i], first, last);
            if (readings.isEmpty()) continue;
            JsonObject reading = readings.get(readings.size() - 1);
            JsonObject standard = Standards.of(account, kinds[i]);
            JsonArray values = new JsonArray();
            switch (kinds[i]) {
                case "XueTang":
                    int period = reading.get("timeType").getAsInt();
                    String bounds = "xueTang" + (period == 2 ? "CQ" : period == 3 ? "CH" : period == 4 ? "SQ" : "KF");
                    value(values, reading, (period >= 1 && period <= 4 ? SUGAR_PERIODS[period - 1] : "") + "血糖",
                            "dataValue", standard, bounds);
                    break;
                case "NiaoSuan":
                    value(values, reading, "尿酸", "dataValue", standard,
                            info.get("sex").getAsInt() == 2 ? "niaoSuanWomen" : "niaoSuanMan");
                    break;
                case "XueZhi":
                    // A meter that measures the total cholesterol alone sends the other values as 0 or empty
                    value(values, reading, "总胆固醇", "tcValue", standard, "xueZhiTC");
                    value(values, reading, "甘油三酯", "tgValue", standard, "xueZhiTG");
                    value(values, reading, "高密度脂蛋白", "hdlCValue", standard, "xueZhiHDLC");
                    value(values, reading, "低密度脂蛋白", "ldlCValue", standard, "xueZhiLDLC");
                    break;
                case "XueYa":
                    value(values, reading, "收缩压", "highValue", standard, "xueYaGao");
                    value(values, reading, "舒张压", "lowValue", standard, "xueYaDi");
                    value(values, reading, "心率", "heartValue", standard, "xueYaXL");
                    break;
                default:
                    value(values, reading, "体重", "tizhongValue", standard, "tiZhiTiZhong");
                    value(values, reading, "体脂率", "tizhivalue", standard, "tiZhiTZ");
            }
            JsonObject item = new JsonObject();
            item.addProperty("itemType", i + 1);
            item.add("subArray", values);
            items.add(item);
        }
        report.add("dataArray", items);
        JsonObject o = HealthServer.answer(true, HealthServer.OK, "成功");
        o.add("dataJson", report);
        return o;
    }

    /** One value of the reading, if measured (not empty nor 0), with its status against the bounds named {bounds}Low/{bounds}High. */
    private static void value(JsonArray values, JsonObject reading, String name, String field, JsonObject standard,
                              String bounds) {
        String value = reading.get(field).getAsString();
        if (value.isEmpty() || Double.parseDouble(value) == 0) return;
        String low = standard.get(bounds + "Low").getAsString(), high = standard.get(bounds + "High").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("subName", name);
        o.addProperty("dataValue", value);
        o.addProperty("dataStatus", Readings.status(Double.parseDouble(value), Double.parseDouble(low),
                Double.parseDouble(high)));
        o.addProperty("normalValue", low + "-" + high);
        o.addProperty("checkTime", reading.get("recordTime").getAsString().substring(0, 16));
        values.add(o);
    }
}
