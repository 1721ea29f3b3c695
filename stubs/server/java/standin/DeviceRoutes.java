/*
 * Part of the server stand-in (see ServerStandIn): the device's push token, the count of
 * announcements an installation has not seen, and the codes a user can redeem on the campaign
 * pages (coupons, lotteries, click campaigns that add points). Its state comes from
 * resources/standin/device.json: the saved devices, the announcements and which ones each
 * installation (by the MD5 of its app id) has seen, and the codes with what each user redeemed
 * (by login_id_key). A code is redeemed once per user.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class DeviceRoutes implements ServerStandIn.Routes {
    @Override
    public String dataFile() {
        return "device.json";
    }

    @Override
    public Object answer(ServerStandIn server, ServerStandIn.Call call) {
        switch (call.path) {
            case "api/device/save": {
                ArrayNode devices = server.state.withArray("devices");
                for (int i = devices.size() - 1; i >= 0; i--) {
                    if (devices.get(i).path("app_id").asText().equals(call.param("app_id"))
                            && devices.get(i).path("device_id").asText().equals(call.param("device_id"))) devices.remove(i);
                }
                ObjectNode device = devices.addObject();
                for (String key : new String[] {"os", "device_id", "login_id_key", "app_id", "appv"}) {
                    device.put(key, call.param(key));
                }
                return ServerStandIn.answer("OK");
            }
            case "api/v3/announce/unwatched/count": {
                JsonNode watched = server.state.with("announce_watched").path(String.valueOf(call.param("hashed_app_id")));
                int count = 0;
                for (JsonNode announce : server.state.withArray("announces")) {
                    boolean seen = false;
                    for (JsonNode id : watched) seen |= id.asInt() == announce.path("id").asInt();
                    if (!seen) count++;
                }
                return ServerStandIn.answer("OK").put("count", count);
            }
            case "api/v3/auth/coupon/delivery": {
                if (call.user == null) return ServerStandIn.answer("E900");
                JsonNode coupon = byCode(server.state.withArray("coupons"), call.param("code"));
                if (coupon == null) return ServerStandIn.answer("NG").put("error_code", "CP001");
                ArrayNode owned = server.state.with("user_coupons").withArray(login(call.user));
                for (JsonNode mine : owned) {
                    if (mine.path("code").asText().equals(call.param("code"))) {
                        return ServerStandIn.answer("NG").put("error_code", "CP002");
                    }
                }
                owned.add(((ObjectNode) coupon.deepCopy()).put("use_count", 0));
                return ServerStandIn.answer("OK");
            }
            case "api/v3/auth/lottery/draw_lots": {
                if (call.user == null) return ServerStandIn.answer("E900");
                JsonNode lottery = byCode(server.state.withArray("lotteries"), call.param("code"));
                if (lottery == null) return ServerStandIn.answer("LT001");
                ArrayNode drawn = server.state.with("lottery_draws").withArray(login(call.user));
                for (JsonNode code : drawn) {
                    if (code.asText().equals(call.param("code"))) return ServerStandIn.answer("LT002");
                }
                drawn.add(call.param("code"));
                return ServerStandIn.answer("OK").put("id", lottery.path("id").asText());
            }
            case "api/v3/auth/click_campaign/add_point": {
                if (call.user == null) return ServerStandIn.answer("E900");
                JsonNode campaign = byCode(server.state.withArray("click_campaigns"), call.param("code"));
                if (campaign == null) return ServerStandIn.answer("CC001");
                ArrayNode claimed = server.state.with("click_campaign_claims").withArray(login(call.user));
                for (JsonNode code : claimed) {
                    if (code.asText().equals(call.param("code"))) return ServerStandIn.answer("CC002");
                }
                claimed.add(call.param("code"));
                int value = campaign.path("point_value").asInt();
                call.user.put("point", call.user.path("point").asInt() + value);
                return ServerStandIn.answer("OK").put("total_point", call.user.path("point").asInt()).put("point_value", value);
            }
            default:
                return null;
        }
    }

    private static JsonNode byCode(ArrayNode items, String code) {
        for (JsonNode item : items) {
            if (item.path("code").asText().equals(code)) return item;
        }
        return null;
    }

    private static String login(ObjectNode user) {
        return user.path("login_id_key").asText();
    }
}
