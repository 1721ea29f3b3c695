/*
 * Part of the server stand-in (see ServerStandIn): the episodes of each book, buying them with
 * points, the download ticket and the recommendations. Its state comes from
 * resources/standin/stories.json: the episodes of each book by type ("stories": book id ->
 * "page"/"coma" -> list), the wa_ids of the episodes each user bought ("purchases", by
 * login_id_key), the episodes a user can no longer read, the recommendations after an episode
 * (by wa_id, each naming the recommended episode by its wa_id) and the recommendation taps.
 *
 * An xid is the episode's id record (the app's XId) as JSON in URL-safe Base64: the book, the
 * episode (chapterId, its wa_id), its format ("pv" for page, "fv" for coma) and contentType 1 for
 * its free sample (the sample xid) or 0 for the episode itself.
 *
 * Both take an xid and a target (current, next or previous episode of it); v2/download without a
 * target names the next one, as the end of an episode asks for it.
 *
 * v2/download is where a purchase happens: an episode is handed out when it is free, a sample,
 * or bought by the user; a paid episode the user has not bought is bought there, at the
 * episode's own point price less the user's coupon named in user_coupon, only when the call asks
 * to spend points (npoint) and the user has enough of them. The ticket is "ticket-<wa_id>", with
 * "-sample" for a sample. The checkid of a ticket is "<book id>+<wa_id>+<3 for page, 1 for coma>", the
 * folder name the app keeps the downloaded files under. Its nextid is the episode's own xid: the one
 * the app keeps to resume it from, and asks v3/story for the episode after or before it with. Its
 * content_type is 1 for a sample (as in the sample xid), else the book's; its start_page and
 * is_webtoon are the episode's own ("1" and "0" where it names none). Each ticket handed out is
 * also given to the content server (ContentRoutes) with the episode's files: the episode's own
 * "episode_content" where it has one, else the shared "episode_content" of stories.json, labelled
 * "<book name> <episode title>"; a sample's ticket gets only the first pages that the episode's
 * sample_info.number_of_pages names.
 *
 * v3/story gives the episode's campaign_info where it has one, and the next episode's target_user
 * (0 where it names none).
 *
 * In a list an episode is on sale ("purchasable") and distributed ("downloadable") unless its entry
 * says otherwise; "purchased" tells whether this user has bought it.
 *
 * An episode named in "download_refusals" (buy.json: wa_id -> code) gets no ticket but that code:
 * ND004 and ND005 (not to be read), BP005 (its distribution ended), or ND006 (harmful content)
 * until the call agrees to it (agree_dangerous=1).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

final class StoryRoutes implements ServerStandIn.Routes {
    @Override
    public String dataFile() {
        return "stories.json";
    }

    @Override
    public Object answer(ServerStandIn server, ServerStandIn.Call call) {
        switch (call.path) {
            case "api/v3/auth/stories":
                return call.user == null ? ServerStandIn.answer("E900") : stories(server, call);
            case "api/v2/auth/unreadable_stories": {
                if (call.user == null) return ServerStandIn.answer("E900");
                ObjectNode answer = ServerStandIn.answer("OK");
                ArrayNode stories = answer.putArray("stories");
                for (JsonNode story : server.state.with("unreadable_stories").path(login(call.user))) {
                    if (story.path("book_id").asText().equals(call.param("book_id"))) stories.add(story);
                }
                return answer;
            }
            case "api/v3/story":
                return story(server, call);
            case "api/v2/download":
                return download(server, call);
            case "api/v3/recommend_items": {
                ObjectNode answer = ServerStandIn.answer("RMIOK");
                Found found = find(server, call.param("xid"));
                ArrayNode items = answer.putArray("items");
                if (found == null) return answer;
                for (JsonNode item : server.state.with("recommendations").path(found.story.path("wa_id").asText())) {
                    ObjectNode shown = items.addObject().put("sid", item.path("sid").asText());
                    shown.set("content", item.path("content").deepCopy());
                    ((ObjectNode) shown.get("content")).put("xid", xidOf(server, item.path("wa_id").asInt(), false));
                }
                return answer;
            }
            case "api/recommend_track":
            case "api/v2/recommend_track": {
                if (find(server, call.param("xid")) == null) return ServerStandIn.answer("RMT001");
                server.state.withArray("recommend_tracks").addObject()
                        .put("xid", call.param("xid")).put("sid", call.param("sid"));
                return ServerStandIn.answer("RMTOK");
            }
            default:
                return null;
        }
    }

    /** v3/auth/stories: a page of a book's episodes of one type, or the one with wa_id. */
    private static ObjectNode stories(ServerStandIn server, ServerStandIn.Call call) {
        String bookId = call.param("book_id");
        String type = call.param("type");
        ObjectNode book = ShelfRoutes.bookFor(server, call.user, bookId);
        JsonNode list = server.state.with("stories").path(bookId).path(type);
        if (book == null || !list.isArray()) return ServerStandIn.answer("E003");
        ObjectNode answer = ServerStandIn.answer("OK");
        answer.put("type", type);
        answer.set("book", book);
        ArrayNode stories = answer.putArray("stories");
        if (call.param("wa_id") != null) {
            for (JsonNode story : list) {
                if (story.path("wa_id").asText().equals(call.param("wa_id"))) stories.add(asSeenBy(server, call.user, bookId, type, story));
            }
        } else {
            int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
            int count = call.param("count") == null ? list.size() : Integer.parseInt(call.param("count"));
            for (int i = offset; i < Math.min(list.size(), offset + count); i++) stories.add(asSeenBy(server, call.user, bookId, type, list.get(i)));
        }
        answer.put("stories_total_count", list.size());
        return answer;
    }

    /**
     * v3/story: the episode an xid names (or its next or previous one), with the user's points; a
     * sample xid names the episode's free sample (0 points). Its xid is the one asked about.
     */
    private static ObjectNode story(ServerStandIn server, ServerStandIn.Call call) {
        Found found = target(server, call, call.param("target"));
        if (found == null) return ServerStandIn.answer("NS001");
        ObjectNode answer = ServerStandIn.answer("NSOK");
        answer.put("xid", call.param("xid"));
        answer.put("dl_checkid", checkId(found));
        boolean sample = found.sample;
        ObjectNode content = answer.putObject("cont_info")
                .put("wa_id", found.story.path("wa_id").asInt())
                .put("wa_no", found.story.path("wa_no").asInt())
                .put("book_title", found.book.path("book_name").asText())
                .put("book_title_org", found.book.path("book_name").asText())
                .put("wa_title", found.story.path("wa_title").asText())
                .put("wa_pages", found.story.path("pages").asText())
                .put("is_sample", sample || found.story.path("point").asInt() == 0 ? 1 : 0)
                .put("unit_point", found.story.path("unit_point").asInt())
                .put("point", sample ? 0 : found.story.path("point").asInt())
                .put("status", call.user != null && purchased(server, call.user, found.story) ? 1 : 0);
        content.put("publisher", found.book.path("publishers").path(0).path("publisher_name").asText());
        ObjectNode user = answer.putObject("user_info");
        user.put("status", call.user == null ? 0 : "1".equals(call.user.path("registered").asText()) ? 2 : 1);
        user.put("has_point_count", call.user == null ? 0 : call.user.path("point").asInt());
        JsonNode next = neighbour(found, 1);
        if (next != null) {
            answer.putObject("next_cont_info")
                    .put("wa_no", next.path("wa_no").asInt())
                    .put("wa_pages", next.path("pages").asInt())
                    .put("wa_id", next.path("wa_id").asInt())
                    .put("wa_title", next.path("wa_title").asText())
                    .put("book_title", found.book.path("book_name").asText())
                    .put("book_title_org", found.book.path("book_name").asText())
                    .put("point", next.path("point").asInt())
                    .put("unit_point", next.path("unit_point").asInt())
                    .put("target_user", next.path("target_user").asInt());
        }
        if (call.user != null) {
            ArrayNode coupons = answer.putArray("coupon_info");
            for (JsonNode coupon : server.state.with("user_coupons").path(login(call.user))) {
                if (coupon.path("use_count").asInt() < coupon.path("use_max").asInt()) coupons.add(coupon);
            }
        }
        if (found.story.has("discount_info")) answer.set("discount_info", found.story.get("discount_info"));
        if (found.story.has("campaign_info")) answer.set("campaign_info", found.story.get("campaign_info"));
        return answer;
    }

    /** v2/download: a ticket for the episode, buying it first where the call asks to and points allow. */
    private static ObjectNode download(ServerStandIn server, ServerStandIn.Call call) {
        Found found = target(server, call, call.param("target") == null ? "next" : call.param("target"));
        if (found == null) return ServerStandIn.answer("ND001");
        String refusal = server.state.with("download_refusals").path(found.story.path("wa_id").asText()).asText(null);
        if (refusal != null && !("ND006".equals(refusal) && "1".equals(call.param("agree_dangerous")))) {
            return ServerStandIn.answer(refusal);
        }
        boolean sample = found.sample && "current".equals(String.valueOf(call.param("target")));
        int price = found.story.path("point").asInt();
        if (!sample && price > 0 && (call.user == null || !purchased(server, call.user, found.story))) {
            if (call.user == null) return ServerStandIn.answer("E900");
            if (call.param("npoint") == null) return ServerStandIn.answer("ND002");
            ObjectNode coupon = coupon(server, call.user, call.param("user_coupon"));
            if (coupon != null && coupon.path("type").asInt() == 3) {
                price -= (int) Math.floor(coupon.path("rate").asInt() / 100f * price);
            } else if (coupon != null && coupon.path("type").asInt() == 4) {
                price = Math.max(0, price - coupon.path("reduceValue").asInt());
            }
            int points = call.user.path("point").asInt();
            if (points < price) return ServerStandIn.answer("ND003");
            call.user.put("point", points - price);
            if (coupon != null) coupon.put("use_count", coupon.path("use_count").asInt() + 1);
            server.state.with("purchases").withArray(login(call.user)).add(found.story.path("wa_id").asInt());
        }
        ObjectNode answer = ServerStandIn.answer("NDOK");
        JsonNode previous = neighbour(found, -1);
        String obfuid = call.user == null ? "guest" : login(call.user);
        String ticket = issueContent(server, "ticket-" + found.story.path("wa_id").asText() + (sample ? "-sample" : ""), obfuid, found, sample);
        answer.putObject("view_info")
                .put("dlticket", ticket)
                .put("ofuid", obfuid)
                .put("checkid", checkId(found))
                .put("mode", "page".equals(found.type) ? "2" : "1")
                .put("nextid", xid(found.book.path("book_id").asText(), found.type, found.story, false))
                .put("previd", previous == null ? "" : xid(found.book.path("book_id").asText(), found.type, previous, false))
                .put("content_type", sample ? "1" : found.book.path("content_type").asText())
                .put("start_page", found.story.path("start_page").asText("1"))
                .put("is_webtoon", found.story.path("is_webtoon").asText("0"));
        return answer;
    }

    /** The episode as this user sees it in a list: bought, buyable, downloadable. */
    private static ObjectNode asSeenBy(ServerStandIn server, ObjectNode user, String bookId, String type, JsonNode story) {
        ObjectNode seen = story.deepCopy();
        seen.put("xid", xid(bookId, type, story, false));
        seen.put("sample_xid", xid(bookId, type, story, true));
        boolean bought = purchased(server, user, story);
        seen.put("purchased", bought);
        seen.put("purchasable", story.path("purchasable").asBoolean(true));
        seen.put("downloadable", story.path("downloadable").asBoolean(true));
        seen.put("campaign", story.path("campaign").asBoolean(false));
        if (!seen.has("discount_info")) seen.putNull("discount_info");
        return seen;
    }

    /**
     * Lets the content server serve the episode's files (or its sample's) for a ticket
     * (ContentRoutes finds them by ticket), and returns that ticket: this name, or where the
     * content server holds it as expired, a renewed one (the name with "-2", "-3", ...).
     */
    private static String issueContent(ServerStandIn server, String name, String obfuid, Found found, boolean sample) {
        ArrayNode tickets = server.state.withArray("content_tickets");
        String ticket = name;
        for (int renewal = 2; held(tickets, ticket, obfuid).path("expired").asBoolean(); renewal++) ticket = name + "-" + renewal;
        if (held(tickets, ticket, obfuid).isMissingNode()) tickets.addObject().put("ticket", ticket).put("obfuid", obfuid).put("expired", false);
        ArrayNode episodes = server.state.withArray("content_episodes");
        for (JsonNode episode : episodes) {
            if (ticket.equals(episode.path("ticket").asText())) return ticket;
        }
        ObjectNode episode = (found.story.has("episode_content") ? found.story.get("episode_content") : server.state.with("episode_content")).deepCopy();
        episode.put("ticket", ticket)
                .put("label", found.book.path("book_name").asText() + " " + found.story.path("wa_title").asText());
        int pages = found.story.path("sample_info").path("number_of_pages").asInt();
        ArrayNode files = episode.withArray("files");
        for (int i = files.size() - 1; sample && pages > 0 && i >= 0; i--) {
            if (files.get(i).path("first").asInt() > pages) files.remove(i);
            else if (files.get(i).path("last").asInt() > pages) ((ObjectNode) files.get(i)).put("last", pages);
        }
        episodes.add(episode);
        return ticket;
    }

    private static JsonNode held(ArrayNode tickets, String ticket, String obfuid) {
        for (JsonNode t : tickets) {
            if (ticket.equals(t.path("ticket").asText()) && obfuid.equals(t.path("obfuid").asText())) return t;
        }
        return MissingNode.getInstance();
    }

    /** The user's coupon with this id, while it has uses left. */
    private static ObjectNode coupon(ServerStandIn server, ObjectNode user, String id) {
        if (id == null) return null;
        for (JsonNode coupon : server.state.with("user_coupons").path(login(user))) {
            if (coupon.path("user_coupon").asText().equals(id)
                    && coupon.path("use_count").asInt() < coupon.path("use_max").asInt()) return (ObjectNode) coupon;
        }
        return null;
    }

    static boolean purchased(ServerStandIn server, ObjectNode user, JsonNode story) {
        for (JsonNode waId : server.state.with("purchases").path(login(user))) {
            if (waId.asInt() == story.path("wa_id").asInt()) return true;
        }
        return false;
    }

    private static String login(ObjectNode user) {
        return user.path("login_id_key").asText();
    }

    private static final class Found {
        final JsonNode book;
        final String type;
        final JsonNode list;
        final int index;
        final JsonNode story;
        final boolean sample;

        Found(JsonNode book, String type, JsonNode list, int index, boolean sample) {
            this.book = book;
            this.type = type;
            this.list = list;
            this.index = index;
            this.story = list.get(index);
            this.sample = sample;
        }
    }

    /** The xid of this episode of the book, or of its sample. */
    static String xid(String bookId, String type, JsonNode story, boolean sample) {
        ObjectNode id = ServerStandIn.JSON.createObjectNode()
                .put("userId", "").put("userStatus", 0)
                .put("bookId", Integer.parseInt(bookId)).put("chapterId", story.path("wa_id").asInt())
                .put("formatType", "page".equals(type) ? "pv" : "fv")
                .put("quality", 0).put("contentType", sample ? 1 : 0).put("limitControl", false);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(id.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The xid of the episode with this wa_id, or of its sample; null when there is none. */
    static String xidOf(ServerStandIn server, int waId, boolean sample) {
        Iterator<Map.Entry<String, JsonNode>> books = server.state.with("stories").fields();
        while (books.hasNext()) {
            Map.Entry<String, JsonNode> book = books.next();
            Iterator<Map.Entry<String, JsonNode>> types = book.getValue().fields();
            while (types.hasNext()) {
                Map.Entry<String, JsonNode> type = types.next();
                for (JsonNode story : type.getValue()) {
                    if (story.path("wa_id").asInt() == waId) return xid(book.getKey(), type.getKey(), story, sample);
                }
            }
        }
        return null;
    }

    /** The episode whose xid or sample xid this is; null for anything else. */
    private static Found find(ServerStandIn server, String xid) {
        JsonNode id;
        try {
            id = ServerStandIn.JSON.readTree(Base64.getUrlDecoder().decode(xid));
        } catch (Exception e) {
            return null;
        }
        String bookId = id.path("bookId").asText();
        String type = "pv".equals(id.path("formatType").asText()) ? "page" : "coma";
        JsonNode list = server.state.with("stories").path(bookId).path(type);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path("wa_id").asInt() == id.path("chapterId").asInt()) {
                return new Found(ShelfRoutes.findBook(server.state.withArray("books"), bookId), type, list, i,
                        id.path("contentType").asInt() == 1);
            }
        }
        return null;
    }

    /** The episode the call's xid and this target (current, next, previous) name. */
    private static Found target(ServerStandIn server, ServerStandIn.Call call, String target) {
        Found found = find(server, call.param("xid"));
        if (found == null) return null;
        int step = "next".equals(target) ? 1 : "previous".equals(target) ? -1 : 0;
        int index = found.index + step;
        return index < 0 || index >= found.list.size() ? null : new Found(found.book, found.type, found.list, index, step == 0 && found.sample);
    }

    private static JsonNode neighbour(Found found, int step) {
        int index = found.index + step;
        return index < 0 || index >= found.list.size() ? null : found.list.get(index);
    }

    private static String checkId(Found found) {
        return found.book.path("book_id").asText() + "+" + found.story.path("wa_id").asText() + "+"
                + ("page".equals(found.type) ? "3" : "1");
    }
}
