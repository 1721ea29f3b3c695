/*
 * Part of the server stand-in (see ServerStandIn): the version file and the user's profile.
 */
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

final class CoreRoutes implements ServerStandIn.Routes {
    @Override
    public Object answer(ServerStandIn server, ServerStandIn.Call call) {
        switch (call.path) {
            case "version.json":
                return server.state.get("version");
            case "api/v2/auth/profile": {
                if (call.user == null) return ServerStandIn.answer("E900");
                ObjectNode answer = ServerStandIn.answer("OK");
                ObjectNode profile = answer.putObject("profile");
                for (String key : new String[] {"nickname", "point", "ga_tracking_id", "registered", "auth_type", "login_id_key"}) {
                    profile.set(key, call.user.get(key));
                }
                answer.putObject("reward").put("video", call.user.path("reward_video").asInt());
                return answer;
            }
            default:
                return null;
        }
    }
}
