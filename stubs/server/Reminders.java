// Part of the server stand-in (see HealthServer.java): the testing reminders of the mine tab, kept per
// account with the fields of the app's ApiRemindList.DataArray.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Reminders {
    private static final String MINE = "/action/api/mineApi.jsp";
    private int lastId;

    private Reminders() {
    }

    static void register(HealthServer s) {
        Reminders reminders = new Reminders();
        s.on(MINE, "getCheckRemindList", true, reminders::list);
        s.on(MINE, "addCheckRemind", true, reminders::save);
        s.on(MINE, "setRemindStatus", true, reminders::setStatus);
        s.on(MINE, "delCheckRemind", true, reminders::delete);
    }

    private JsonObject list(HealthServer.Req req) {
        JsonArray array = new JsonArray();
        req.account.reminders.forEach(array::add);
        JsonObject o = HealthServer.answer(true, HealthServer.OK, "成功");
        o.add("dataArray", array);
        return o;
    }

    // remindId 0 adds a reminder, switched on; another id changes that reminder.
    // remindType: comma list of 1-5 (blood sugar, uric acid, lipids, pressure, body fat); remindLoop: 1-7, Mon-Sun
    private JsonObject save(HealthServer.Req req) {
        if (!req.get("remindTime").matches("([01]\\d|2[0-3]):[0-5]\\d")) {
            return HealthServer.answer(false, HealthServer.FAILED, "请选择提醒时间");
        }
        if (!req.get("remindType").matches("[1-5](,[1-5])*")) {
            return HealthServer.answer(false, HealthServer.FAILED, "请选择检测项目");
        }
        if (!req.get("remindLoop").matches("[1-7](,[1-7])*")) {
            return HealthServer.answer(false, HealthServer.FAILED, "请选择重复周期");
        }
        if (!req.get("mobile").matches("1\\d{10}")) return HealthServer.answer(false, HealthServer.FAILED, "请输入正确的手机号");
        JsonObject reminder;
        int id = Integer.parseInt(req.get("remindId"));
        if (id == 0) {
            reminder = new JsonObject();
            reminder.addProperty("remindId", ++lastId);
            reminder.addProperty("remindStatus", 1);
            req.account.reminders.add(reminder);
        } else if ((reminder = find(req.account, id)) == null) {
            return HealthServer.answer(false, HealthServer.FAILED, "提醒不存在");
        }
        for (String name : new String[] {"remindTime", "remindType", "remindLoop", "mobile"}) {
            reminder.addProperty(name, req.get(name));
        }
        return HealthServer.answer(true, HealthServer.OK, "保存成功");
    }

    private JsonObject setStatus(HealthServer.Req req) {
        JsonObject reminder = find(req.account, Integer.parseInt(req.get("remindId")));
        if (reminder == null) return HealthServer.answer(false, HealthServer.FAILED, "提醒不存在");
        int status = Integer.parseInt(req.get("remindStatus"));
        if (status != 0 && status != 1) return HealthServer.answer(false, HealthServer.FAILED, "状态错误");
        reminder.addProperty("remindStatus", status);
        return HealthServer.answer(true, HealthServer.OK, status == 1 ? "提醒已开启" : "提醒已关闭");
    }

    private JsonObject delete(HealthServer.Req req) {
        JsonObject reminder = find(req.account, Integer.parseInt(req.get("remindId")));
        if (reminder == null) return HealthServer.answer(false, HealthServer.FAILED, "提醒不存在");
        req.account.reminders.remove(reminder);
        return HealthServer.answer(true, HealthServer.OK, "删除成功");
    }

    private static JsonObject find(HealthServer.Account account, int id) {
        for (JsonObject reminder : account.reminders) {
            if (reminder.get("remindId").getAsInt() == id) return reminder;
        }
        return null;
    }
}
