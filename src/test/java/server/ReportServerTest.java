/*
 * Runs one class-wide HealthServer, and each test works on its own newly registered account. add
 * turns a kind and its values into an add...Data call and asserts that it succeeded. account
 * registers a mobile and returns its session cookie, and call sends a GET with that cookie and
 * parses the JSON reply. Readings are judged against the server's warning ranges, which decide
 * both messages and report statuses. A second account is refused another account's message and
 * reminder.
 */
package server;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under messages, the health report and reminders: warning values, kinds, date ranges, accounts. */
public class ReportServerTest {
    private static final String CHECK = "/action/api/checkApi.jsp?action=", MINE = "/action/api/mineApi.jsp?action=";
    /**
     * Today's date as yyyy-MM-dd, taken once when the class loads and used both for readings and
     * for expected check times.
     */
    private static final String DAY = LocalDate.now().toString();
    private static HealthServer server;

    @BeforeClass
    public static void start() throws IOException {
        server = HealthServer.start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void messageOnlyForValueOutsideWarningValuesWithItsKindsCode() throws IOException {
        String a = account("13830000010");
        // 120/80 with heart rate 70 is inside the default ranges, so it makes no message.
        add(a, "XueYa&highValue=120&lowValue=80&heartValue=70&timeType=1");
        add(a, "XueTang&dataValue=3.0&timeType=1");
        add(a, "XueZhi&tcValue=6.0&tgValue=&hdlcValue=&ldlcValue=&deviceType=1");
        add(a, "TiZhi&tizhongValue=150&tizhiValue=15");
        add(a, "NiaoSuan&dataValue=500");
        // 150/95 is outside the defaults and makes the one 1301 message.
        add(a, "XueYa&highValue=150&lowValue=95&heartValue=80&timeType=1");
        // The blood-pressure ranges widen to 90-160 and 60-100, so the repeat reading below falls
        // inside them and makes no message.
        call(a, MINE + "updateXueYaStandardValue&xueYaGaoLow=90&xueYaGaoHigh=160&xueYaDiLow=60&xueYaDiHigh=100"
                + "&xueYaXLLow=60&xueYaXLHigh=100");
        add(a, "XueYa&highValue=150&lowValue=95&heartValue=80&timeType=1");
        List<String> shown = new ArrayList<>();
        for (JsonElement m : call(a, CHECK + "getMsgList&pageNo=1").getAsJsonArray("dataArray")) {
            shown.add(m.getAsJsonObject().get("msgCode").getAsInt() + m.getAsJsonObject().get("title").getAsString());
        }
        // Newest first: the five messages run in the reverse of the order their readings were
        // added, from the first 150/95 back to the low sugar of 3.0.
        assertEquals(List.of("1301血压偏高", "1305尿酸偏高", "1304体脂偏高", "1303血脂偏高", "1302血糖偏低"), shown);

        int msgId = call(a, CHECK + "getMsgList&pageNo=1").getAsJsonArray("dataArray").get(0).getAsJsonObject()
                .get("msgId").getAsInt();
        String b = account("13830000011");
        // The other account asks first, so the message still exists and the refusal comes from it
        // belonging to the first account.
        assertEquals("消息不存在", call(b, CHECK + "delMsg&msgId=" + msgId).get("msg").getAsString());
        assertEquals("删除成功", call(a, CHECK + "delMsg&msgId=" + msgId).get("msg").getAsString());
    }

    @Test
    public void reportTakesLatestReadingOfRangeAndOnlyMeasuredValues() throws IOException {
        String a = account("13830000012");
        String yesterday = LocalDate.now().minusDays(1).toString();
        // With recordTime given, add keeps this reading at 09:00 yesterday; the + decodes to a
        // space.
        add(a, "XueYa&highValue=150&lowValue=95&heartValue=80&timeType=1&recordTime=" + yesterday + "+09:00");
        add(a, "XueYa&highValue=120&lowValue=80&heartValue=70&timeType=1");
        // Only tc is measured, and the report leaves the zero values out.
        add(a, "XueZhi&tcValue=6.0&tgValue=0&hdlcValue=0&ldlcValue=0&deviceType=1");
        JsonObject report = call(a, MINE + "getMyHealthReport&beginDate=" + yesterday + "&endDate=" + DAY)
                .getAsJsonObject("dataJson");
        // Items come ordered by itemType, 3 before 4, not in add order, and only today's 120/80/70
        // stands for the range; 6.0 is above 2.8-5.2 and gets status 3, while in-range values get
        // 2.
        assertEquals("[{\"itemType\":3,\"subArray\":[{\"subName\":\"总胆固醇\",\"dataValue\":\"6.0\",\"dataStatus\":3,"
                + "\"normalValue\":\"2.8-5.2\",\"checkTime\":\"" + DAY + " 08:00\"}]},{\"itemType\":4,\"subArray\":["
                + "{\"subName\":\"收缩压\",\"dataValue\":\"120\",\"dataStatus\":2,\"normalValue\":\"90-139\",\"checkTime\":\""
                + DAY + " 08:00\"},{\"subName\":\"舒张压\",\"dataValue\":\"80\",\"dataStatus\":2,\"normalValue\":\"60-89\","
                + "\"checkTime\":\"" + DAY + " 08:00\"},{\"subName\":\"心率\",\"dataValue\":\"70\",\"dataStatus\":2,"
                + "\"normalValue\":\"60-100\",\"checkTime\":\"" + DAY + " 08:00\"}]}]", report.get("dataArray").toString());
        report = call(a, MINE + "getMyHealthReport&beginDate=" + yesterday + "&endDate=" + yesterday)
                .getAsJsonObject("dataJson");
        // Yesterday alone: one item, whose first value, 150, is above 90-139 and so gets status 3.
        assertEquals(1, report.getAsJsonArray("dataArray").size());
        assertEquals(3, report.getAsJsonArray("dataArray").get(0).getAsJsonObject().getAsJsonArray("subArray").get(0)
                .getAsJsonObject().get("dataStatus").getAsInt());
        assertEquals("开始日期不能晚于结束日期",
                call(a, MINE + "getMyHealthReport&beginDate=" + DAY + "&endDate=" + yesterday).get("msg").getAsString());
    }

    @Test
    public void reminderRefusedWhenIncompleteAndKeptByItsAccount() throws IOException {
        String a = account("13830000013");
        String form = MINE + "addCheckRemind&remindId=0&mobile=13830000013&remindTime=";
        // 25:00 is not a valid time; each refusal here lacks exactly one field.
        assertEquals("请选择提醒时间", call(a, form + "25:00&remindType=1&remindLoop=1").get("msg").getAsString());
        assertEquals("请选择检测项目", call(a, form + "08:00&remindType=6&remindLoop=1").get("msg").getAsString());
        assertEquals("请选择重复周期", call(a, form + "08:00&remindType=1&remindLoop=").get("msg").getAsString());
        // Several types and loop days go comma-separated.
        assertEquals("保存成功", call(a, form + "08:00&remindType=1,5&remindLoop=1,7").get("msg").getAsString());
        int id = call(a, MINE + "getCheckRemindList").getAsJsonArray("dataArray").get(0).getAsJsonObject()
                .get("remindId").getAsInt();
        String b = account("13830000014");
        // The second account sees none of the first account's reminders and can neither delete nor
        // switch them.
        assertEquals(0, call(b, MINE + "getCheckRemindList").getAsJsonArray("dataArray").size());
        assertEquals("提醒不存在", call(b, MINE + "delCheckRemind&remindId=" + id).get("msg").getAsString());
        assertEquals("提醒不存在", call(b, MINE + "setRemindStatus&remindStatus=0&remindId=" + id).get("msg").getAsString());
    }

    /** A reading of this kind with its values, by hand, at 08:00 today unless the values give the time. */
    private static void add(String cookie, String kindAndValues) throws IOException {
        String time = kindAndValues.contains("recordTime") ? "" : "&recordTime=" + DAY + "+08:00";
        // The first & becomes Data&, so XueYa&highValue=... calls addXueYaData&highValue=...;
        // recordType=2 is always appended.
        JsonObject answer = call(cookie, CHECK + "add" + kindAndValues.replaceFirst("&", "Data&") + time + "&recordType=2");
        // On failure the message shows the whole reply.
        assertEquals(answer.toString(), 111111, answer.get("errorCode").getAsInt());
    }

    /** A new account's session cookie. */
    private static String account(String mobile) throws IOException {
        String login = "/action/api/loginApi.jsp?mobile=" + mobile + "&action=";
        call(null, login + "getVerify&type=1");
        HttpURLConnection register = request(null, login + "mobileRegister&password=a&verify=" + server.code(mobile, 1));
        // The body is read through before the cookie header is taken.
        new Scanner(register.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return register.getHeaderField("Set-Cookie").split(";")[0];
    }

    private static JsonObject call(String cookie, String path) throws IOException {
        HttpURLConnection connection = request(cookie, path);
        // The whole reply is one Scanner token, parsed as a JSON object.
        return new Gson().fromJson(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next(),
                JsonObject.class);
    }

    private static HttpURLConnection request(String cookie, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path)
                .openConnection();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }
}
