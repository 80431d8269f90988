/*
 * Runs a real HealthServer on a free local port and checks its login rules over HTTP. An account
 * call without a session answers 100011. Registering with the server's issued code answers 111111
 * and sets the session cookie, and a password-reset code works only once.
 */
package server;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import org.junit.Test;

public class HealthServerTest {
    private static final String LOGIN = "/action/api/loginApi.jsp?mobile=13800000001&action=";

    @Test
    public void sessionIsNeededAndCodesAreUsedOnce() throws IOException {
        // Port 0 lets the system pick a free port and port() gives the one chosen; stop in finally
        // frees it even when an assert fails.
        HealthServer server = HealthServer.start(0);
        try {
            assertTrue(body(open(server, "/action/api/mineApi.jsp?action=getMyInfo", null)).contains("100011"));
            body(open(server, LOGIN + "getVerify&type=1", null));
            HttpURLConnection register = open(server,
                    LOGIN + "mobileRegister&password=a&verify=" + server.code("13800000001", 1), null);
            assertTrue(body(register).contains("111111"));
            // Only the cookie's name=value part is sent back.
            String cookie = register.getHeaderField("Set-Cookie").split(";")[0];
            assertTrue(body(open(server, "/action/api/mineApi.jsp?action=getMyInfo", cookie)).contains("111111"));

            body(open(server, LOGIN + "getVerify&type=2", null));
            String reset = LOGIN + "updatePassword&password=b&verify=" + server.code("13800000001", 2);
            assertTrue(body(open(server, reset, null)).contains("111111"));
            // The same request again: the first reset used up the code, so the server answers with
            // its verification-code error.
            assertTrue(body(open(server, reset, null)).contains("验证码错误"));
        } finally {
            server.stop();
        }
    }

    private static HttpURLConnection open(HealthServer server, String path, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // The \A delimiter makes the whole body one token.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
