/*
 * Part of the server stand-in (see ServerStandIn): the user's bookshelves. Its state comes from
 * resources/standin/shelves.json: the books on sale ("books") and each user's library
 * ("libraries", by login_id_key): the shelves with the ids of their books (shelf "0" holds every
 * book the user has), the books the user has, the dustbox and the books that can no longer be
 * read. What the user bought comes from the episode purchases that StoryRoutes keeps.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class ShelfRoutes implements ServerStandIn.Routes {
    private static final String ALL_BOOKS = "0";

    @Override
    public String dataFile() {
        return "shelves.json";
    }

    @Override
    public Object answer(ServerStandIn server, ServerStandIn.Call call) {
        switch (call.path) {
            case "api/v3/auth/bookshelves":
            case "api/v3/auth/bookshelf":
            case "api/v3/auth/bookshelf/dustbox":
            case "api/v3/auth/bookshelf/dustbox/move":
            case "api/v3/auth/bookshelf/dustbox/delete":
            case "api/v3/auth/bookshelf/dustbox/delete/all":
            case "api/v3/auth/bookshelf/book/add":
            case "api/v3/auth/bookshelf/book/delete":
            case "api/v3/auth/bookshelf/add":
            case "api/v3/auth/bookshelf/edit":
            case "api/v3/auth/bookshelf/delete":
            case "api/v2/auth/unreadable_books":
                break;
            default:
                return null;
        }
        if (call.user == null) return ServerStandIn.answer("E900");
        ObjectNode library = library(server, call.user);
        switch (call.path) {
            case "api/v3/auth/bookshelves": {
                ObjectNode answer = ServerStandIn.answer("OK");
                ArrayNode shelves = answer.putArray("bookshelves");
                for (JsonNode shelf : library.withArray("bookshelves")) {
                    shelves.add(shelfOnly(shelf));
                }
                return answer;
            }
            case "api/v3/auth/bookshelf": {
                String shelfId = call.param("bookshelf_id");
                List<JsonNode> owned = new ArrayList<>();
                ObjectNode shelf = null;
                if (shelfId == null || ALL_BOOKS.equals(shelfId)) {
                    library.withArray("books").forEach(owned::add);
                    if (shelfId != null) shelf = findShelf(library, shelfId);
                } else {
                    shelf = findShelf(library, shelfId);
                    if (shelf == null) return ServerStandIn.answer("E003");
                    for (JsonNode id : shelf.withArray("books")) {
                        JsonNode entry = findBook(library.withArray("books"), id.asText());
                        if (entry != null) owned.add(entry);
                    }
                }
                ObjectNode answer = page(server, call, owned);
                if (shelf != null) answer.set("bookshelf", shelfOnly(shelf));
                return answer;
            }
            case "api/v3/auth/bookshelf/dustbox": {
                List<JsonNode> owned = new ArrayList<>();
                library.withArray("dustbox").forEach(owned::add);
                return page(server, call, owned);
            }
            case "api/v3/auth/bookshelf/dustbox/move": {
                String to = call.param("bookshelf_id_to");
                for (String id : books(call)) {
                    if ("-1".equals(to)) {
                        JsonNode entry = remove(library.withArray("books"), id);
                        if (entry == null) continue;
                        for (JsonNode shelf : library.withArray("bookshelves")) removeId((ArrayNode) shelf.withArray("books"), id);
                        library.withArray("dustbox").add(entry);
                    } else {
                        JsonNode entry = remove(library.withArray("dustbox"), id);
                        if (entry == null) continue;
                        library.withArray("books").add(entry);
                        ObjectNode shelf = findShelf(library, to);
                        if (shelf != null && !ALL_BOOKS.equals(to)) shelf.withArray("books").add(id);
                    }
                }
                return ServerStandIn.answer("OK");
            }
            case "api/v3/auth/bookshelf/dustbox/delete": {
                for (String id : books(call)) remove(library.withArray("dustbox"), id);
                return ServerStandIn.answer("OK");
            }
            case "api/v3/auth/bookshelf/dustbox/delete/all": {
                library.withArray("dustbox").removeAll();
                return ServerStandIn.answer("OK");
            }
            case "api/v3/auth/bookshelf/book/add":
            case "api/v3/auth/bookshelf/book/delete": {
                ObjectNode shelf = findShelf(library, call.param("bookshelf_id"));
                if (shelf == null || ALL_BOOKS.equals(call.param("bookshelf_id"))) return ServerStandIn.answer("E003");
                ArrayNode ids = shelf.withArray("books");
                for (String id : books(call)) {
                    removeId(ids, id);
                    if (call.path.endsWith("/add") && findBook(library.withArray("books"), id) != null) ids.add(id);
                }
                return ServerStandIn.answer("OK");
            }
            case "api/v3/auth/bookshelf/add": {
                String name = call.param("bookshelf_name");
                if (name == null || name.trim().isEmpty()) return ServerStandIn.answer("E003");
                int next = 0;
                for (JsonNode shelf : library.withArray("bookshelves")) {
                    next = Math.max(next, shelf.path("bookshelf_id").asInt() + 1);
                }
                ObjectNode shelf = library.withArray("bookshelves").addObject()
                        .put("bookshelf_id", String.valueOf(next)).put("bookshelf_name", name);
                shelf.putArray("books");
                ObjectNode answer = ServerStandIn.answer("OK");
                answer.set("bookshelf", shelfOnly(shelf));
                return answer;
            }
            case "api/v3/auth/bookshelf/edit":
            case "api/v3/auth/bookshelf/delete": {
                String shelfId = call.param("bookshelf_id");
                ObjectNode shelf = findShelf(library, shelfId);
                if (shelf == null || ALL_BOOKS.equals(shelfId)) return ServerStandIn.answer("E003");
                if (call.path.endsWith("/edit")) {
                    String name = call.param("bookshelf_name");
                    if (name == null || name.trim().isEmpty()) return ServerStandIn.answer("E003");
                    shelf.put("bookshelf_name", name);
                } else {
                    ArrayNode shelves = library.withArray("bookshelves");
                    for (int i = 0; i < shelves.size(); i++) {
                        if (shelves.get(i) == shelf) shelves.remove(i);
                    }
                }
                ObjectNode answer = ServerStandIn.answer("OK");
                answer.set("bookshelf", shelfOnly(shelf));
                return answer;
            }
            default: {
                ObjectNode answer = ServerStandIn.answer("OK");
                answer.set("book_ids", library.withArray("unreadable_books").deepCopy());
                return answer;
            }
        }
    }

    /** The library of this user, made empty (with the all-books shelf) on first use. */
    static ObjectNode library(ServerStandIn server, ObjectNode user) {
        ObjectNode libraries = server.state.with("libraries");
        String key = user.path("login_id_key").asText();
        if (!libraries.has(key)) {
            ObjectNode library = libraries.putObject(key);
            ObjectNode all = library.putArray("bookshelves").addObject()
                    .put("bookshelf_id", ALL_BOOKS).put("bookshelf_name", "すべて");
            all.putArray("books");
            library.putArray("books");
            library.putArray("dustbox");
            library.putArray("unreadable_books");
        }
        return (ObjectNode) libraries.get(key);
    }

    /** A book on sale as the user sees it: the catalogue's fields, with what the user bought and read. */
    static ObjectNode bookFor(ServerStandIn server, ObjectNode user, String bookId) {
        JsonNode catalogue = findBook(server.state.withArray("books"), bookId);
        if (catalogue == null) return null;
        ObjectNode book = catalogue.deepCopy();
        book.remove("completed");
        JsonNode entry = user == null ? null : findBook(library(server, user).withArray("books"), bookId);
        if (entry == null && user != null) entry = findBook(library(server, user).withArray("dustbox"), bookId);
        book.put("contains_unread", entry != null && entry.path("contains_unread").asBoolean());
        if (entry != null && entry.hasNonNull("last_purchase")) book.put("last_purchase", entry.get("last_purchase").asText());
        JsonNode types = server.state.with("stories").path(bookId);
        for (String type : new String[] {"page", "coma"}) {
            if (!types.has(type)) continue;
            int bought = 0;
            boolean newArrival = false;
            for (JsonNode story : types.get(type)) {
                if (user != null && StoryRoutes.purchased(server, user, story)) bought++;
                newArrival |= story.path("new_arrival").asBoolean();
            }
            book.putObject(type)
                    .put("available_number", types.get(type).size())
                    .put("purchase_number", bought)
                    .put("completed", catalogue.path("completed").asBoolean())
                    .put("contains_new_arrival", newArrival);
        }
        return book;
    }

    /** The filtered, sorted page of books that v3/auth/bookshelf and the dustbox answer. */
    private static ObjectNode page(ServerStandIn server, ServerStandIn.Call call, List<JsonNode> owned) {
        List<ObjectNode> books = new ArrayList<>();
        for (JsonNode entry : owned) {
            ObjectNode book = bookFor(server, call.user, entry.path("book_id").asText());
            if (book != null && matches(server, call, book)) books.add(book);
        }
        String sortKey = call.param("sort_key") == null ? "purchased" : call.param("sort_key");
        Comparator<ObjectNode> order = Comparator.comparing(book -> {
            switch (sortKey) {
                case "new_arrival": return book.path("latest_release").asText();
                case "title": return book.path("book_kana").asText();
                case "artist": return book.path("authors").path(0).path("author_kana").asText();
                default: return book.path("last_purchase").asText();
            }
        });
        books.sort("asc".equals(call.param("sort_order")) ? order : order.reversed());
        int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
        int count = call.param("count") == null ? books.size() : Integer.parseInt(call.param("count"));
        ObjectNode answer = ServerStandIn.answer("OK");
        ArrayNode list = answer.putArray("books");
        for (int i = offset; i < Math.min(books.size(), offset + count); i++) list.add(books.get(i));
        answer.put("books_count", books.size());
        return answer;
    }

    private static boolean matches(ServerStandIn server, ServerStandIn.Call call, ObjectNode book) {
        String genre = call.param("genre_filter");
        if (genre != null && !"all".equals(genre)) {
            boolean tagged = false;
            for (JsonNode tag : book.path("tags")) tagged |= genre.equals(tag.path("tag_id").asText());
            if (!tagged) return false;
        }
        String read = call.param("read_status_filter");
        if ("unread".equals(read) && !book.path("contains_unread").asBoolean()) return false;
        if ("read".equals(read) && book.path("contains_unread").asBoolean()) return false;
        int bought = book.path("page").path("purchase_number").asInt() + book.path("coma").path("purchase_number").asInt();
        String purchase = call.param("purchase_status_filter");
        if ("purchased".equals(purchase) && bought == 0) return false;
        if ("not_purchased".equals(purchase) && bought > 0) return false;
        String type = call.param("title_type_filter");
        if (type != null && !"all".equals(type) && !book.has(type)) return false;
        if ("scheduled".equals(call.param("book_schedule_filter"))) {
            boolean scheduled = false;
            for (JsonNode stories : server.state.with("stories").path(book.path("book_id").asText())) {
                for (JsonNode story : stories) scheduled |= story.path("precede_release").asBoolean();
            }
            return scheduled;
        }
        return true;
    }

    /** The ids sent under "books" (Fuel sends a list as books[]). */
    private static List<String> books(ServerStandIn.Call call) {
        List<String> ids = new ArrayList<>();
        for (String name : new String[] {"books", "books[]"}) {
            List<String> values = call.params.get(name);
            if (values != null) ids.addAll(values);
        }
        return ids;
    }

    private static ObjectNode shelfOnly(JsonNode shelf) {
        return ServerStandIn.JSON.createObjectNode()
                .put("bookshelf_id", shelf.path("bookshelf_id").asText())
                .put("bookshelf_name", shelf.path("bookshelf_name").asText());
    }

    private static ObjectNode findShelf(ObjectNode library, String shelfId) {
        for (JsonNode shelf : library.withArray("bookshelves")) {
            if (shelf.path("bookshelf_id").asText().equals(shelfId)) return (ObjectNode) shelf;
        }
        return null;
    }

    static JsonNode findBook(JsonNode books, String bookId) {
        for (JsonNode book : books) {
            if (book.path("book_id").asText().equals(bookId)) return book;
        }
        return null;
    }

    private static JsonNode remove(ArrayNode books, String bookId) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).path("book_id").asText().equals(bookId)) return books.remove(i);
        }
        return null;
    }

    private static void removeId(ArrayNode ids, String bookId) {
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (ids.get(i).asText().equals(bookId)) ids.remove(i);
        }
    }
}
