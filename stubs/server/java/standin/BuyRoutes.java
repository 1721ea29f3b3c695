/*
 * Part of the server stand-in (see ServerStandIn): the free ("jikkuri") titles of the free tab.
 * Its state comes from resources/standin/buy.json: the groups of free titles ("jikkuri_groups"),
 * each with the systems it is offered to ("os") and its books, named by book id with the wa_id
 * of the episode whose sample (its sample xid) opens them. A book's name, authors and thumbnails
 * come from the book itself.
 *
 * The episodes behind those xids, their tickets and their purchase are StoryRoutes' (v3/story,
 * v2/download); buy.json also names the episodes whose download StoryRoutes refuses with a code
 * ("download_refusals": wa_id -> code).
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class BuyRoutes implements ServerStandIn.Routes {
    @Override
    public String dataFile() {
        return "buy.json";
    }

    @Override
    public Object answer(ServerStandIn server, ServerStandIn.Call call) {
        switch (call.path) {
            case "api/v2/jikkuri_groups": {
                ObjectNode answer = ServerStandIn.answer("OK");
                ArrayNode groups = answer.putArray("groups");
                for (JsonNode group : server.state.withArray("jikkuri_groups")) {
                    if (offeredTo(group, call.param("os"))) {
                        groups.addObject().put("group_id", group.path("group_id").asText())
                                .put("group_name", group.path("group_name").asText());
                    }
                }
                return answer;
            }
            case "api/v2/auth/jikkuri_books":
                return call.user == null ? ServerStandIn.answer("E900") : books(server, call);
            case "api/jikkuri_books":
                return books(server, call);
            default:
                return null;
        }
    }

    /** A page (offset, count) of one group's books, as the free tab shows them. */
    private static ObjectNode books(ServerStandIn server, ServerStandIn.Call call) {
        JsonNode group = null;
        for (JsonNode candidate : server.state.withArray("jikkuri_groups")) {
            if (candidate.path("group_id").asText().equals(call.param("group_id")) && offeredTo(candidate, call.param("os"))) {
                group = candidate;
            }
        }
        if (group == null) return ServerStandIn.answer("JB001");
        JsonNode entries = group.path("books");
        int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
        int count = call.param("count") == null ? entries.size() : Integer.parseInt(call.param("count"));
        ObjectNode answer = ServerStandIn.answer("OK");
        ArrayNode books = answer.putArray("books");
        for (int i = offset; i < Math.min(entries.size(), offset + count); i++) {
            JsonNode entry = entries.get(i);
            JsonNode book = ShelfRoutes.findBook(server.state.withArray("books"), entry.path("book_id").asText());
            if (book == null) continue;
            ObjectNode free = books.addObject();
            free.put("book_id", book.path("book_id").asText());
            free.put("book_name", book.path("book_name").asText());
            free.set("authors", book.path("authors").deepCopy());
            free.put("thumbnail_url", book.path("thumbnail_url").asText());
            free.put("thumbnail_s_url", book.path("thumbnail_s_url").asText());
            free.put("thumbnail_l_url", book.path("thumbnail_l_url").asText());
            free.put("type", "page");
            free.put("xid", StoryRoutes.xidOf(server, entry.path("wa_id").asInt(), true));
        }
        answer.put("books_count", entries.size());
        return answer;
    }

    private static boolean offeredTo(JsonNode group, String os) {
        for (JsonNode offered : group.path("os")) {
            if (offered.asText().equals(os)) return true;
        }
        return false;
    }
}
