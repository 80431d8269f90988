/*
 * Runs one HealthServer for the whole class, and each test works on its own freshly registered
 * mobile so that accounts never collide. register fetches a code and registers to get a session
 * cookie. json sends an optional body and parses the JSON answer. open takes either a path or a
 * full URL the server handed out, and text and bytes read replies. Some tests reach into
 * server.accounts directly to plant or inspect an account's state.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the server's home, encyclopedia, profile, feedback and upload actions. */
public class MainServerTest {
    private static final String MINE = "/action/api/mineApi.jsp";
    /**
     * Shared by every test; start and stop bracket the whole class.
     */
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
    public void homeDotFollowsUnreadMessagesAndPagesAreNamedOnThisServer() throws IOException {
        String cookie = register("13810000050", "a");
        JsonObject index = json("GET", "/action/api/checkApi.jsp?action=getIndex", cookie, null, null);
        assertEquals(0, index.get("hasMsg").getAsInt());
        // Carousel picture URLs are built on this server's own address and port.
        assertEquals("http://127.0.0.1:" + server.port() + "/pages/pic/2196f3.png",
                index.getAsJsonArray("lunboArray").get(0).getAsJsonObject().get("pic").getAsString());
        JsonObject message = new JsonObject();
        message.addProperty("isRead", 0);
        // A message planted straight into the account's list, unread.
        server.accounts.get("13810000050").messages.add(message);
        assertEquals(1, json("GET", "/action/api/checkApi.jsp?action=getIndex", cookie, null, null).get("hasMsg").getAsInt());
        // Changing the same object after it was added turns hasMsg back to 0, so the server reads
        // the object the list holds.
        message.addProperty("isRead", 1);
        assertEquals(0, json("GET", "/action/api/checkApi.jsp?action=getIndex", cookie, null, null).get("hasMsg").getAsInt());
    }

    @Test
    public void articlesByClassCountTheirReadsAndAccountPagesNeedTheSession() throws IOException {
        String cookie = register("13810000051", "a");
        JsonObject news = json("GET", "/action/api/pediaApi.jsp?action=getNewsList&classId=1", cookie, null, null);
        // Class 1 holds two articles.
        assertEquals(2, news.getAsJsonArray("dataArray").size());
        JsonObject article = news.getAsJsonArray("dataArray").get(0).getAsJsonObject();
        int reads = article.get("readNum").getAsInt();
        // Opening the detail URL raises that article's readNum by one, as the next list shows; the
        // page carries the article's title.
        assertTrue(text(open("GET", article.get("detailsUrl").getAsString(), null)).contains("家庭自测血压的要点"));
        JsonObject again = json("GET", "/action/api/pediaApi.jsp?action=getNewsList&classId=1", cookie, null, null);
        assertEquals(reads + 1, again.getAsJsonArray("dataArray").get(0).getAsJsonObject().get("readNum").getAsInt());
        // relName is percent-encoded UTF-8 for 王五, the name the order page must then show.
        json("POST", MINE, cookie, "application/x-www-form-urlencoded", "action=updateMyInfo&relName=%E7%8E%8B%E4%BA%94");
        String orders = json("GET", MINE + "?action=getMyIndex", cookie, null, null).get("orderListUrl").getAsString();
        assertTrue(text(open("GET", orders, cookie)).contains("王五"));
        // Without the cookie the same page asks the user to log in.
        assertTrue(text(open("GET", orders, null)).contains("请先登录"));
    }

    @Test
    public void passwordChangeChecksTheOldOne() throws IOException {
        String cookie = register("13810000052", "old");
        String form = "application/x-www-form-urlencoded";
        assertEquals("原密码错误", json("POST", MINE, cookie, form, "action=updatePassword&oldPassword=x&newPassword=new").get("msg").getAsString());
        // With the right old password an empty new one is still refused, and the refusal leaves
        // "old" in place, since the next call passes with it.
        assertEquals("请输入新密码", json("POST", MINE, cookie, form, "action=updatePassword&oldPassword=old&newPassword=").get("msg").getAsString());
        assertTrue(json("POST", MINE, cookie, form, "action=updatePassword&oldPassword=old&newPassword=new").get("type").getAsBoolean());
        String login = "/action/api/loginApi.jsp?action=mobileLogin&mobile=13810000052&password=";
        assertTrue(json("GET", login + "new", null, null, null).get("type").getAsBoolean());
        // The old password no longer logs in.
        assertEquals(false, json("GET", login + "old", null, null, null).get("type").getAsBoolean());
    }

    @Test
    public void feedbackIsKeptAndEmptyContentRefused() throws IOException {
        String cookie = register("13810000053", "a");
        String form = "application/x-www-form-urlencoded";
        // In a form body + decodes to a space, so content that is only a space is refused.
        assertEquals(false, json("POST", MINE, cookie, form, "action=addFeedback&contacts=a&content=+").get("type").getAsBoolean());
        assertTrue(json("POST", MINE, cookie, form, "action=addFeedback&contacts=a&content=b").get("type").getAsBoolean());
        HealthServer.Account account = server.accounts.get("13810000053");
        // Only the accepted entry was kept.
        assertEquals(1, account.feedback.size());
        assertEquals("b", account.feedback.get(0).get("content").getAsString());
    }

    @Test
    public void uploadedPictureBecomesTheAvatarAndIsServed() throws IOException {
        String cookie = register("13810000054", "a");
        assertEquals("请上传图片", json("POST", "/action/api/upload.jsp", cookie, "multipart/mixed; boundary=b",
                multipart("not a picture")).get("msg").getAsString());
        String png = "\u0089PNG\r\n\u001a\nrest";
        // as the app sends it: multipart/mixed, the MIME type as the file name
        assertTrue(json("POST", "/action/api/upload.jsp", cookie, "multipart/mixed; boundary=b", multipart(png))
                .get("type").getAsBoolean());
        String avatar = json("GET", MINE + "?action=getMyIndex", cookie, null, null).getAsJsonObject("infoJson")
                .get("smallPic").getAsString();
        // The avatar is stored under /pages/upload/ on this server and is then served from there.
        assertTrue(avatar.startsWith("http://127.0.0.1:" + server.port() + "/pages/upload/"));
        HttpURLConnection picture = open("GET", avatar, null);
        assertEquals("image/png", picture.getContentType());
        assertArrayEquals(png.getBytes(StandardCharsets.ISO_8859_1), bytes(picture.getInputStream()));
    }

    /**
     * A multipart body with boundary b and one part named file, whose text goes in as is between
     * the part headers and the closing boundary.
     */
    private static String multipart(String file) {
        return "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image/png\"\r\n"
                + "Content-Type: multipart/form-data; charset=utf-8\r\n\r\n" + file + "\r\n--b--\r\n";
    }

    private static String register(String mobile, String password) throws IOException {
        String login = "/action/api/loginApi.jsp?mobile=" + mobile + "&action=";
        json("GET", login + "getVerify&type=1", null, null, null);
        HttpURLConnection register = open("GET", login + "mobileRegister&password=" + password + "&verify="
                + server.code(mobile, 1), null);
        text(register);
        // The reply is read first, then only the cookie's name=value part is kept for later
        // requests.
        return register.getHeaderField("Set-Cookie").split(";")[0];
    }

    private static JsonObject json(String method, String path, String cookie, String type, String body) throws IOException {
        HttpURLConnection connection = open(method, path, cookie);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) {
                // ISO-8859-1 turns each char up to U+00FF into one byte, which keeps binary bodies
                // intact; replies are decoded as UTF-8 instead.
                out.write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return new Gson().fromJson(text(connection), JsonObject.class);
    }

    private static HttpURLConnection open(String method, String path, String cookie) throws IOException {
        // Full URLs taken from server replies are used as they are; anything else is a path on
        // this server.
        URL url = new URL(path.startsWith("http") ? path : "http://127.0.0.1:" + server.port() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    private static String text(HttpURLConnection connection) throws IOException {
        return new String(bytes(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // The try closes the stream once it has been read.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }
}
