// Part of the server stand-in (see HealthServer.java): the signed-in user's profile (updateMyInfo), password
// (updatePassword of mineApi.jsp, checked against the old one), feedback (addFeedback, kept per account) and
// the avatar upload (upload.jsp: the picture of the multipart part "file" is kept and becomes smallPic, which the
// answer names too).
package server;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Profile {
    static final class Picture {
        final byte[] bytes;
        final String type;

        Picture(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private static final Map<String, Picture> pictures = new ConcurrentHashMap<>();

    private Profile() {
    }

    static void register(HealthServer s) {
        String mine = "/action/api/mineApi.jsp";
        s.on(mine, "updateMyInfo", true, r -> s.update(r, "sex", "relName", "height", "birth", "weight", "smallPic",
                "address", "familyMobile", "ybType", "tnbDate", "tnbType", "tfDate", "gxzDate", "gxyDate", "cCode"));
        s.on(mine, "updatePassword", true, Profile::updatePassword);
        s.on(mine, "addFeedback", true, Profile::addFeedback);
        s.on("/action/api/upload.jsp", "", true, Profile::upload);
    }

    static Picture picture(String id) {
        return pictures.get(id);
    }

    private static JsonObject updatePassword(HealthServer.Req req) {
        if (!req.get("oldPassword").equals(req.account.password)) {
            return HealthServer.answer(false, HealthServer.FAILED, "原密码错误");
        }
        if (req.get("newPassword").isEmpty()) return HealthServer.answer(false, HealthServer.FAILED, "请输入新密码");
        req.account.password = req.get("newPassword");
        return HealthServer.answer(true, HealthServer.OK, "密码已修改");
    }

    private static JsonObject addFeedback(HealthServer.Req req) {
        if (req.get("content").trim().isEmpty()) return HealthServer.answer(false, HealthServer.FAILED, "请输入反馈内容");
        JsonObject feedback = new JsonObject();
        feedback.addProperty("contacts", req.get("contacts"));
        feedback.addProperty("content", req.get("content"));
        feedback.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        synchronized (req.account.feedback) {
            req.account.feedback.add(feedback);
        }
        return HealthServer.answer(true, HealthServer.OK, "提交成功,感谢你的反馈");
    }

    /** The part named "file" of a multipart body (form-data or mixed), if it holds a PNG, JPEG or GIF picture. */
    private static JsonObject upload(HealthServer.Req req) {
        byte[] file = part(req, "file");
        String type = file == null ? null : type(file);
        if (type == null) return HealthServer.answer(false, HealthServer.FAILED, "请上传图片");
        String id = req.account.userId + "-" + (pictures.size() + 1);
        pictures.put(id, new Picture(file, type));
        req.account.info.addProperty("smallPic", Content.url(req, "/pages/upload/" + id));
        JsonObject o = HealthServer.answer(true, HealthServer.OK, "上传成功");
        o.add("smallPic", req.account.info.get("smallPic"));  // the profile's field
        return o;
    }

    private static String type(byte[] b) {
        if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "image/gif";
        return null;
    }

    private static byte[] part(HealthServer.Req req, String name) {
        String contentType = req.contentType == null ? "" : req.contentType;
        int at = contentType.indexOf("boundary=");
        if (!contentType.toLowerCase().startsWith("multipart/") || at < 0) return null;
        byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = req.body;
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                if (headers.contains("name=\"" + name + "\"")) {
                    return Arrays.copyOfRange(body, headersEnd + 4, next - 2);  // without the CRLF before the boundary
                }
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
