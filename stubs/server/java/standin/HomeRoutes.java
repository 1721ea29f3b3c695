/*
 * Part of the server stand-in (see ServerStandIn): the site's pages that the home screen's web
 * views and the browser open (under /web), and the calls of sign-in and the home screen: v2/register
 * (an installation signs in with the token the login page hands back), v2/auth/book (a book picked
 * on the search page) and auth/rewarded/video (points for a watched video). The sign-in service is
 * not rebuilt: the login page takes an account of resources/standin/home.json ("site_accounts") and
 * hands back its token through the app's register_complete link. The pages are plain HTML; the
 * site's script (web/assets/app.js) is what ties them to the app's bridges: it tells the app of
 * the forms (HTMLOUT.processFormData) and the links it acts on (HTMLOUT.addAction, from the
 * data-app-action attribute), and calls the announce and campaign bridges (android.*) from the
 * data-bridge buttons.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class HomeRoutes implements ServerStandIn.Routes {
    private static final String WEBVIEW_SCHEME = "nextviewer-web";

    @Override
    public String dataFile() {
        return "home.json";
    }

    @Override
    public Object answer(ServerStandIn server, ServerStandIn.Call call) {
        switch (call.path) {
            case "api/v2/register":
                return register(server, call);
            case "api/v2/auth/book": {
                if (call.user == null) return ServerStandIn.answer("E900");
                ObjectNode book = ShelfRoutes.bookFor(server, call.user, call.param("book_id"));
                if (book == null) return ServerStandIn.answer("E003");
                ObjectNode answer = ServerStandIn.answer("OK");
                answer.set("book", book);
                return answer;
            }
            case "api/auth/rewarded/video": {
                if (call.user == null) return ServerStandIn.answer("E900");
                int left = call.user.path("reward_video").asInt();
                if (left <= 0) return ServerStandIn.answer("RW001");
                int amount = Integer.parseInt(call.param("reward_amount"));
                call.user.put("reward_video", left - 1);
                call.user.put("point", call.user.path("point").asInt() + amount);
                return ServerStandIn.answer("OK").put("total_point", call.user.path("point").asInt());
            }
            default:
                return call.path.startsWith("web/") ? page(server, call) : null;
        }
    }

    /** v2/register: the installation (app_id) signs in as the user whose token the login page gave. */
    private static ObjectNode register(ServerStandIn server, ServerStandIn.Call call) {
        ObjectNode user = server.userByToken(call.param("token"));
        if (user == null || call.param("app_id") == null) return ServerStandIn.answer("E101");
        server.state.withArray("registrations").addObject()
                .put("app_id", call.param("app_id"))
                .put("login_id_key", user.path("login_id_key").asText());
        return ServerStandIn.answer("OK");
    }

    private static String page(ServerStandIn server, ServerStandIn.Call call) {
        String path = call.path.substring("web/".length());
        switch (path) {
            case "assets/app.css":
                return "body{font-family:sans-serif;margin:16px;color:#212121}a{color:#1e88e5}"
                        + "button{padding:8px 16px}.error{color:#e53935}";
            case "assets/app.js":
                return "(function(){"
                        + "document.querySelectorAll('[data-app-action]').forEach(function(a){"
                        + "HTMLOUT.addAction(a.getAttribute('data-app-action'),a.getAttribute('href'));});"
                        + "document.querySelectorAll('form').forEach(function(f){f.addEventListener('submit',function(){"
                        + "var d=[];for(var i=0;i<f.elements.length;i++){var e=f.elements[i];"
                        + "if(e.name)d.push(e.name+'='+e.value);}"
                        + "HTMLOUT.processFormData(f.action,d.join('&'));});});"
                        + "document.querySelectorAll('[data-bridge]').forEach(function(b){b.addEventListener('click',function(){"
                        + "android[b.getAttribute('data-bridge')](b.getAttribute('data-json'));});});"
                        + "})();";
            case "login":
                return login(server, call);
            case "search":
                return search(server, call);
            case "campaign":
                return campaign(server);
            case "about":
            case "about_app":
            case "privacy":
            case "qa":
                return html(title(path),
                        "<p>" + title(path) + "のページです。</p>"
                                + "<p><a href=\"" + server.baseUrl() + "/web/free\" data-app-action=\"FREE\">無料で読める作品</a></p>"
                                + "<p><a href=\"" + server.baseUrl() + "/web/login\" data-app-action=\"REGISTER\">ログイン／会員登録</a></p>"
                                + "<p><a href=\"" + server.baseUrl() + "/web/top\" data-app-action=\"JUMP\">サイトのトップへ</a></p>");
            default:
                if (path.startsWith("app_announce/")) return announce(server, path);
                if (path.startsWith("title/")) return title(server, path);
                return html(title(path), "<p>" + title(path) + "</p>");
        }
    }

    /** The login page; a POST with an account's mail and password hands back its token. */
    private static String login(ServerStandIn server, ServerStandIn.Call call) {
        String error = "";
        if (call.param("mail") != null) {
            for (JsonNode account : server.state.withArray("site_accounts")) {
                if (account.path("mail").asText().equals(call.param("mail"))
                        && account.path("password").asText().equals(call.param("password"))) {
                    String link = WEBVIEW_SCHEME + "://register_complete?token="
                            + URLEncoder.encode(account.path("token").asText(), StandardCharsets.UTF_8);
                    return html("ログイン完了",
                            "<p>ログインしました。</p><p><a id=\"registerComplete\" href=\"" + link + "\">アプリに戻る</a></p>"
                                    + "<script>location.href='" + link + "';</script>");
                }
            }
            error = "<p class=\"error\">メールアドレスまたはパスワードが違います。</p>";
        }
        return html("ログイン／会員登録", error
                + "<form action=\"/web/login\" method=\"post\">"
                + "<p><input type=\"email\" name=\"mail\" placeholder=\"メールアドレス\"></p>"
                + "<p><input type=\"password\" name=\"password\" placeholder=\"パスワード\"></p>"
                + "<p><button type=\"submit\">ログイン</button></p></form>"
                + "<p><a href=\"/web/regist\">はじめての方（会員登録）</a></p>"
                + "<p><a href=\"/web/webview/close\">閉じる</a></p>");
    }

    /** The search page: the books whose name or kana holds the words, each linking to its title page. */
    private static String search(ServerStandIn server, ServerStandIn.Call call) {
        String words = call.param("q") == null ? "" : call.param("q");
        StringBuilder list = new StringBuilder("<ul>");
        for (JsonNode book : server.state.withArray("books")) {
            if (book.path("book_name").asText().contains(words) || book.path("book_kana").asText().contains(words)) {
                list.append("<li><a href=\"/web/title/").append(book.path("book_id").asText()).append("\">")
                        .append(book.path("book_name").asText()).append("</a></li>");
            }
        }
        return html("さがす", "<form action=\"/web/search\" method=\"post\">"
                + "<input type=\"search\" name=\"q\" value=\"" + words + "\"><button type=\"submit\">検索</button></form>"
                + list.append("</ul>"));
    }

    /** The campaign page: a button for each click campaign (with its points) and each lottery. */
    private static String campaign(ServerStandIn server) {
        StringBuilder body = new StringBuilder("<p>ボタンを押すとポイントがもらえます。</p>");
        for (JsonNode campaign : server.state.withArray("click_campaigns")) {
            body.append("<button data-bridge=\"addComingPoint\" data-json='{\"code\":\"").append(campaign.path("code").asText())
                    .append("\"}'>").append(campaign.path("point_value").asInt()).append("ポイントもらう</button>");
        }
        body.append("<p>くじを引いて賞品を当てよう。</p>");
        for (JsonNode lottery : server.state.withArray("lotteries")) {
            body.append("<button data-bridge=\"drawLots\" data-json='{\"code\":\"").append(lottery.path("code").asText())
                    .append("\"}'>").append(lottery.path("name").asText()).append("を引く</button>");
        }
        return html("キャンペーン", body);
    }

    /**
     * An announce page (announce or profit) for an installation; the profit page offers the
     * coupons, and the announce page marks every announcement read for that installation.
     */
    private static String announce(ServerStandIn server, String path) {
        StringBuilder body = new StringBuilder();
        if (path.startsWith("app_announce/profit")) {
            for (JsonNode coupon : server.state.withArray("coupons")) {
                body.append("<p>").append(coupon.path("label").asText()).append("（").append(coupon.path("period_message").asText())
                        .append("）</p><button data-bridge=\"couponDelivery\" data-json='{\"code\":\"")
                        .append(coupon.path("code").asText()).append("\",\"deliveryType\":\"1\"}'>クーポンを受け取る</button>");
            }
        } else {
            body.append("<ul>");
            ArrayNode watched = server.state.with("announce_watched").withArray(path.substring(path.lastIndexOf('/') + 1));
            watched.removeAll();
            for (JsonNode announce : server.state.withArray("announces")) {
                body.append("<li>").append(announce.path("title").asText()).append("</li>");
                watched.add(announce.path("id").asInt());
            }
            body.append("</ul>");
        }
        return html("お知らせ", body.toString());
    }

    private static String title(ServerStandIn server, String path) {
        String bookId = path.substring("title/".length()).split("/")[0];
        JsonNode book = ShelfRoutes.findBook(server.state.withArray("books"), bookId);
        return html(book == null ? "作品" : book.path("book_name").asText(),
                "<p>" + (book == null ? "" : book.path("description").asText()) + "</p>");
    }

    private static String title(String path) {
        switch (path) {
            case "about": return "サイトについて";
            case "about_app": return "このアプリについて";
            case "privacy": return "プライバシーポリシー";
            case "qa": return "よくある質問";
            case "top": return "トップ";
            default: return path;
        }
    }

    private static String html(String title, CharSequence body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }
}
