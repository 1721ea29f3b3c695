/*
 * Turns a view-info response into an Intent that starts the Viewer activity. createViewerIntent
 * flattens the response and LaunchParams into short query keys, saves or drops a bookmark, builds
 * an invoke URI under the app's viewer scheme, and passes it to buildIntentFromUri.
 * buildIntentFromUri reads the same keys back by name into intent extras and a ViewerState, so it
 * also accepts a URI built elsewhere. Along the way it moves bookmarks stored under a combined id
 * to the plain check id in both bookmark stores.
 */
package app.story2

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.book.ViewInfoResponse
import app.config.AppResources
import app.deeplink.DeepLinkKeys
import app.deeplink.DeepLinkParams
import app.deeplink.ViewerState
import app.request.PlaybackMode
import app.settings.NoOpSettingsListener
import app.settings.ReadingModeFilter
import app.settings.JalnoTiaPlugin
import app.viewer.dialog.ViewerOverlayController
import com.google.firebase.crashlytics.FirebaseCrashlytics
import jp.co.brirovia.android.nextviewer.core.Viewer
import jp.qualalia.spica.nextviewer.norvelio.NorveLioActivity
import app.bookmark.BookmarkManager
import app.bookmark.BookmarkStore
import app.bookmark.BookmarkStoreProvider

object ViewerLauncher2 {

    /**
     * Caller-filled options for createViewerIntent: contentId, ofuId, contentType, startPage and
     * isPageAdjust feed only the bookmark decision, while title, waName, bookName, p17Value and
     * the bookshelf, website and recommended flags are copied into the URI as strings.
     */
    class LaunchParams {
        var contentId: String = ""
        var ofuId: String = ""
        var bookName: String = ""
        var title: String = ""
        var waName: String = ""
        var contentType: String = ""
        var bookmarkFlag: Boolean = false
        var startPage: Int = 0
        var isPageAdjust: Boolean = false
        var extraInfo: DeepLinkParams? = null
        var isFromBookshelf: Boolean = false
        var isFromWebSite: Boolean = false
        var isRecommended: Boolean = false
        var p17Value: String = ""
        var isOnline: Boolean = false
    }

    fun createViewerIntent(
        ctx: Context,
        response: ViewInfoResponse,
        param: LaunchParams,
        manageBookmark: Boolean = true
    ): Intent {
        // Build viewer params
        val params = HashMap<String, String>()

        // A null viewInformation leaves every key from p0 to p10 as an empty string, p22 as 1 and
        // p23 as false, and it also skips the bookmark step below.
        val viewInfo = response.viewInformation
        params["p0"] = viewInfo?.ticket ?: ""
        params["p1"] = viewInfo?.ofuId ?: ""
        params["p2"] = viewInfo?.checkId ?: ""
        params["p3"] = viewInfo?.mode ?: ""
        params["p5"] = viewInfo?.nextId ?: ""
        params["p10"] = viewInfo?.contentType ?: ""
        params["p22"] = viewInfo?.startPage ?: "1"
        params["p23"] = viewInfo?.isWebToon ?: "false"

        val ext = param.extraInfo
        // The four link keys are added only when extraInfo has an xid; otherwise they are absent
        // from the URI that DeepLinkParams later reads.
        if (ext != null && ext.hasXid()) {
            params["p12"] = ext.xid ?: ""
            params["p13"] = ext.targetContent ?: ""
            params["p14"] = ext.recommendSid ?: ""
            params["p15"] = ext.directionNext ?: ""
        }

        params["title"] = param.title
        params["waName"] = param.waName
        // Booleans travel as the strings true and false, which buildIntentFromUri compares against
        // literally.
        params["recommended"] = param.isRecommended.toString()
        params["p17"] = param.p17Value
        params["fromWebSite"] = param.isFromWebSite.toString()
        params["bookName"] = param.bookName
        params["fromBookshelf"] = param.isFromBookshelf.toString()

        // Save or remove the stored bookmark for this check id
        if (manageBookmark && viewInfo != null) {
            val checkId = viewInfo.checkId
            if (checkId != null) {
                // The check id is split on '+', so 123+456 gives duid 123 and ofuId 456; a check
                // id without '+' leaves ofuId null, which cannot match param.ofuId, so the
                // bookmark is removed.
                val parts = checkId.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val duid = parts.getOrNull(0)
                val ofuId = parts.getOrNull(1)
                val contentType = param.contentType

                val bookmarkStore = BookmarkStoreProvider.getInstance()

                // Content type 0 always removes the bookmark. With contentType 2, startPage 5 and
                // isPageAdjust true, page 4 is saved; contentType 1 with the same values saves
                // page 5. The last argument to save is always 0 here.
                if (duid == param.contentId && ofuId == param.ofuId && contentType != "0") {
                    var page = param.startPage
                    if (contentType == "2" && param.isPageAdjust) {
                        page = param.startPage - 1
                    }
                    bookmarkStore.save(ctx, checkId, page, 0)
                } else {
                    bookmarkStore.remove(ctx, checkId)
                }
            }
        }

        // Build URI
        val uri = Uri.Builder()
            .scheme(AppResources.viewerScheme)
            .authority("invoke")
            .apply {
                // HashMap order is unspecified, so the query order can vary; the reader looks each
                // key up by name, so order does not matter.
                for ((key, value) in params) {
                    appendQueryParameter(key, value)
                }
            }
            .build()

        return buildIntentFromUri(ctx, uri)
    }

    fun buildIntentFromUri(context: Context, uri: Uri): Intent {
        val intent = Intent()

        // Parse basic parameters
        val p0 = Uri.decode(uri.getQueryParameter("p0"))
        val p1 = Uri.decode(uri.getQueryParameter("p1"))
        val p2 = Uri.decode(uri.getQueryParameter("p2"))
        // p3 is null when the key is missing, and that null later decides whether a
        // ReadingModeFilter is attached.
        val p3 = uri.getQueryParameter("p3")

        intent.putExtra("param_ticket", p0)
        intent.putExtra("param_obfuid", p1)
        intent.putExtra("param_view_mode", p3)
        intent.putExtra("param_unique_id", p2)

        val crashlytics = FirebaseCrashlytics.getInstance()
        // The check id is recorded as a crash-report key, so a crash inside the viewer carries the
        // id of the content being read.
        crashlytics.setCustomKey("buyCheckId", p2)

        // Handle bookmark migration
        val oldId = "$p2+$p3"
        // Example: p2 123+456 and p3 1 give oldId 123+456+1, while a null p3 gives the literal
        // suffix null. In each of the two stores, a bookmark found under oldId is deleted, and its
        // scene and step are copied to p2 unless p2 already has a bookmark, in which case the old
        // one is simply dropped.
        val bookmarkStores = arrayOf<BookmarkStore>(
            BookmarkManager.getInstance(),
            BookmarkStoreProvider.getInstance()
        )

        for (store in bookmarkStores) {
            val oldBookmark = store.find(context, oldId)
            if (oldBookmark != null) {
                store.remove(context, oldId)
                if (!store.exists(context, p2)) {
                    store.save(context, p2, oldBookmark.getSceneNo(), oldBookmark.getStepNo())
                }
            }
        }

        // Build user parameter
        val userParam = ViewerState().apply {
            deviceToken = p3
            // title and imageUrl take the first two '+'-separated pieces of p2, or empty strings
            // when p2 is null or has fewer pieces.
            val parts = p2.orEmpty().split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            title = parts.getOrElse(0) { "" }
            imageUrl = parts.getOrElse(1) { "" }
            subtitle = uri.getQueryParameter("bookName") ?: ""
            userId = uri.getQueryParameter("p5") ?: ""
            pageToken = uri.getQueryParameter("p22") ?: "1"
            resendPending = uri.getQueryParameter("recommended") == "true"
            isLoggedIn = uri.getQueryParameter("fromWebSite") == "true"
            isEnded = uri.getQueryParameter("fromBookshelf") == "true"
            // p23 counts as webtoon for either true or 1; anything else, including a missing key,
            // gives false.
            isFinished = uri.getQueryParameter("p23").let {
                it == "true" || it == "1"
            }
            // targetContent defaults to 0, which selects the streaming branch below.
            targetContent = uri.getQueryParameter("p10") ?: "0"

            // Parse link parameters
            linkParams = DeepLinkParams(uri)
            linkUrl = uri.getQueryParameter("waName") ?: ""
            gaUserInfo = uri.getQueryParameter("p17") ?: ""
        }
        intent.putExtra("param_user_parameter", userParam)

        // Additional parameters
        intent.putExtra("param_content_title", uri.getQueryParameter("title"))
        val keys = DeepLinkKeys
        // createViewerIntent never sets p6 or p11, so on that path these two extras are null; only
        // a URI built elsewhere can carry them.
        intent.putExtra(keys.userIdKey, uri.getQueryParameter("p6"))

        intent.putExtra(keys.resendDeviceTokenKey, uri.getQueryParameter("p11"))
        intent.putExtra("param_end_class", NorveLioActivity::class.java)
        intent.putExtra("param_nextviewer_listener", JalnoTiaPlugin())

        // The data listener is attached only when p3 is present.
        if (p3 != null) {
            intent.putExtra("param_data_listener",
                ReadingModeFilter(context, userParam.targetContent, p3))
        }

        intent.putExtra("param_extra_event_listener", ViewerOverlayController())
        intent.putExtra("param_config_event_listener", NoOpSettingsListener())
        intent.putExtra("param_icon", AppResources.iconResourceId)
        intent.putExtra("param_content_type", userParam.targetContent)
        intent.putExtra("param_webtoon_flg", userParam.isFinished)

        // View mode configuration
        if (userParam.targetContent != "0") {
            // Any content type other than 0 uses the sample download mode and honours p22. An
            // empty page value falls back to 1, and toInt throws NumberFormatException for a
            // non-numeric one.
            intent.putExtra("param_download_type", PlaybackMode.SAMPLE.ordinal)
            if (userParam.pageToken.isEmpty()) {
                intent.putExtra("start_page", 1)
            } else {
                intent.putExtra("start_page", userParam.pageToken.toInt())
            }
        } else {
            // Content type 0 streams and always opens at page 1, ignoring p22.
            intent.putExtra("param_download_type", PlaybackMode.STREAMING.ordinal)
            intent.putExtra("start_page", 1)
        }

        intent.setClass(context, Viewer::class.java)
        // If a Viewer is already in the task, CLEAR_TOP finishes the activities above it before
        // the launch.
        intent.flags = intent.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP

        return intent
    }
}
