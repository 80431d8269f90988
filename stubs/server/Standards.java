// Part of the server stand-in (see HealthServer.java): each account's warning values (mineApi.jsp
// get…StandardValue / update…StandardValue), with the fields of the app's ApiHealthWarningValue… entities.
// A new account starts from common reference ranges.
package server;

import com.google.gson.JsonObject;

public final class Standards {
    private static final String MINE = "/action/api/mineApi.jsp";
    // Each kind's bounds, low and high in pairs; the app sends and reads the sugar and lipid bounds as text
    private static final String[] XUE_YA = {"xueYaGaoLow", "xueYaGaoHigh", "xueYaDiLow", "xueYaDiHigh",
            "xueYaXLLow", "xueYaXLHigh"};
    private static final String[] XUE_TANG = {"xueTangKFLow", "xueTangKFHigh", "xueTangCQLow", "xueTangCQHigh",
            "xueTangCHLow", "xueTangCHHigh", "xueTangSQLow", "xueTangSQHigh"};
    private static final String[] XUE_ZHI = {"xueZhiTCLow", "xueZhiTCHigh", "xueZhiTGLow", "xueZhiTGHigh",
            "xueZhiHDLCLow", "xueZhiHDLCHigh", "xueZhiLDLCLow", "xueZhiLDLCHigh"};
    private static final String[] NIAO_SUAN = {"niaoSuanManLow", "niaoSuanManHigh", "niaoSuanWomenLow",
            "niaoSuanWomenHigh"};
    private static final String[] TI_ZHI = {"tiZhiTiZhongLow", "tiZhiTiZhongHigh", "tiZhiTZLow", "tiZhiTZHigh"};

    private Standards() {
    }

    static void register(HealthServer s) {
        kind(s, "XueYa", XUE_YA, false);
        kind(s, "XueTang", XUE_TANG, true);
        kind(s, "XueZhi", XUE_ZHI, true);
        kind(s, "NiaoSuan", NIAO_SUAN, false);
        kind(s, "TiZhi", TI_ZHI, false);
    }

    private static void kind(HealthServer s, String kind, String[] names, boolean text) {
        s.on(MINE, "get" + kind + "StandardValue", true, r -> {
            JsonObject o = HealthServer.answer(true, HealthServer.OK, "成功");
            o.add("infoJson", of(r.account, kind));
            return o;
        });
        s.on(MINE, "update" + kind + "StandardValue", true, r -> {
            JsonObject values = new JsonObject();
            for (int i = 0; i < names.length; i += 2) {
                String low = r.get(names[i]).trim(), high = r.get(names[i + 1]).trim();
                if (low.isEmpty() || high.isEmpty()) return HealthServer.answer(false, HealthServer.FAILED, "请填充完整");
                if (Double.parseDouble(low) > Double.parseDouble(high)) {
                    return HealthServer.answer(false, HealthServer.FAILED, "最小值不能大于最大值");
                }
                if (text) {
                    values.addProperty(names[i], low);
                    values.addProperty(names[i + 1], high);
                } else {
                    values.addProperty(names[i], Integer.parseInt(low));
                    values.addProperty(names[i + 1], Integer.parseInt(high));
                }
            }
            r.account.standards.put(kind, values);
            return HealthServer.answer(true, HealthServer.OK, "保存成功");
        });
    }

    /**
     * The account's warning values of this kind (XueYa, XueTang, XueZhi, TiZhi, NiaoSuan), first the common
     * reference ranges: weight by a BMI of 18.5 to 24 at the profile's height (170 cm when not given), body fat
     * and uric acid by the profile's sex (2 women, else men).
     */
    static JsonObject of(HealthServer.Account account, String kind) {
        return account.standards.computeIfAbsent(kind, k -> {
            JsonObject o = new JsonObject();
            switch (k) {
                case "XueYa":
                    put(o, XUE_YA, 90, 139, 60, 89, 60, 100);
                    break;
                case "XueTang":
                    put(o, XUE_TANG, "3.9", "6.1", "3.9", "6.1", "3.9", "7.8", "3.9", "7.8");
                    break;
                case "XueZhi":
                    put(o, XUE_ZHI, "2.8", "5.2", "0.56", "1.7", "1.04", "2.0", "1.5", "3.4");
                    break;
                case "NiaoSuan":
                    put(o, NIAO_SUAN, 208, 428, 155, 357);
                    break;
                case "TiZhi":
                    int height = account.info.get("height").getAsInt();
                    double metres = (height > 0 ? height : 170) / 100.0;
                    boolean woman = account.info.get("sex").getAsInt() == 2;
                    put(o, TI_ZHI, (int) Math.round(18.5 * metres * metres), (int) Math.round(24 * metres * metres),
                            woman ? 20 : 10, woman ? 30 : 20);
                    break;
                default:
                    throw new IllegalArgumentException(k);
            }
            return o;
        });
    }

    private static void put(JsonObject o, String[] names, Object... values) {
        for (int i = 0; i < names.length; i++) {
            if (values[i] instanceof Number) {
                o.addProperty(names[i], (Number) values[i]);
            } else {
                o.addProperty(names[i], (String) values[i]);
            }
        }
    }
}
