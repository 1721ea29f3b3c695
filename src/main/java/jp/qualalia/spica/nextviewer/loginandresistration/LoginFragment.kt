/*
 * Shows the login pages in a WebView and fetches the pages inside the base URL through its own
 * HTTP client. onViewCreated builds the client, a JavaScriptInterface registered as HTMLOUT and a
 * WebViewClient, then clears cookies and loads the login URL. Page scripts report form fields and
 * named actions to the interface. shouldInterceptRequest uses the form data to turn matching
 * requests into POSTs, and it rewrites HTML to add a stylesheet, styles and a script.
 * shouldOverrideUrlLoading uses the action list to pass URLs to the hosting activity or to a
 * dialog.
 */
package jp.qualalia.spica.nextviewer.loginandresistration

import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.config.AppResources
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import jp.co.brirovia.android.nextviewer.core.widget.MkWebView
import jp.qualalia.spica.nextviewer.fragment.AboutMkAppFragment
import app.story2.HttpClientFactory
import app.story2.UrlProvider
import org.jsoup.Jsoup
import org.jsoup.nodes.DataNode
import resources.ColorRes
import resources.IdRes
import resources.LayoutRes

class LoginFragment : Fragment() {
    /**
     * LoginActivity creates the fragment through this factory; it takes no arguments.
     */
    companion object Factory {
        fun newInstance() = LoginFragment()
    }

    /**
     * Assigned in onViewCreated; onDestroyView and every client callback expect it to be set
     * already.
     */
    private lateinit var mkWebView: MkWebView
    /**
     * Created again with each view and read-only from outside; the WebViewClient reads it with !!,
     * so it must exist before any page loads.
     */
    var javaScriptInterface: JavaScriptInterface? = null
        private set
    /**
     * Log tag used for SSL errors and for failed launches of external schemes.
     */
    val errorTag = "errorTagWebView"
    /**
     * Set in onAttach only when the host implements OnActionListener; while it is null, JUMP and
     * DIALOG URLs fall through to a normal load.
     */
    var listener: AboutMkAppFragment.OnActionListener? = null

    init {
        // Runs at construction; the setting is static, so in debug mode it enables inspection for
        // every WebView in the process.
        if (UrlProvider.isDebugMode) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    private fun isWithinBase(url: String, base: String): Boolean {
        if (base.isEmpty()) return true
        if (!url.startsWith(base)) return false
        return url.length == base.length || url[base.length] in "/?#"
    }

    private fun clearCookies() {
        // Removes all cookies and flushes the store, so the login page is requested without
        // cookies from earlier visits.
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AboutMkAppFragment.OnActionListener) {
            listener = context
        }
    }

    override fun onDestroyView() {
        (view as ViewGroup).removeView(mkWebView)
        mkWebView.stopLoading()
        //make sure webview was totally destroyed
        mkWebView.loadUrl("about:blank")
        mkWebView.onPause()
        mkWebView.removeAllViews()
        mkWebView.destroy()
        mkWebView.destroy()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Logs the login screen on every resume, including returns from an external app or
        // browser.
        ScreenViewLogger().logScreenView(ScreenViewType.LoginScreen)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mkWebView = view.findViewById(IdRes.mkWebView)
        val swipeLayout = view.findViewById<SwipeRefreshLayout>(IdRes.swipeRefreshLayout)
        val retryLayout = view.findViewById<RelativeLayout>(IdRes.retryLayout)
        val progressBar = view.findViewById<ProgressBar>(IdRes.progressBar)
        val errorView = view.findViewById<View>(IdRes.errorView)

        val userAgent = mkWebView.settings.userAgentString
        val urlProvider = UrlProvider
        var basePath = urlProvider.getBaseUrl(requireContext())
        if (basePath != null && basePath.last() == '/') {
            basePath = basePath.dropLast(1)
        }
        // When no top URL is configured this falls back to an empty string; the top page itself is
        // always left to the WebView's default loader.
        val homeUrl = urlProvider.getTopUrl(requireContext()) ?: ""
        val httpClient =
            HttpClientFactory.createHttpClient(userAgent, basePath)
        // The trimmed base path becomes the origin of the interface's UrlRules.
        javaScriptInterface = JavaScriptInterface(basePath, mkWebView)
        val cssUrl = urlProvider.getStylesheetUrl(requireContext())
        val jsUrl = urlProvider.getScriptUrl(requireContext())

        swipeLayout.setColorSchemeResources(ColorRes.refreshColor)
        // Pull-to-refresh and a tap on the retry area both reload; the spinner is stopped in
        // onPageFinished or in the error callbacks.
        swipeLayout.setOnRefreshListener { mkWebView.reload() }
        retryLayout.setOnClickListener { mkWebView.reload() }
        mkWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar?.visibility = View.GONE
                errorView?.visibility = View.GONE
                mkWebView.visibility = View.VISIBLE
                if (swipeLayout?.isRefreshing == true) {
                    swipeLayout.isRefreshing = false
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // The progress bar shows only for loads that pull-to-refresh did not start, since
                // the refresh has its own spinner.
                if (!swipeLayout.isRefreshing) {
                    progressBar?.visibility = View.VISIBLE
                }
                errorView?.visibility = View.GONE
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                progressBar?.visibility = View.GONE
                if (swipeLayout.isRefreshing) {
                    swipeLayout.isRefreshing = false
                }
                // The page is hidden behind the error view until a later load starts or finishes.
                mkWebView.visibility = View.GONE
                errorView.visibility = View.VISIBLE
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Every certificate error cancels the load and shows the same error view as other
                // load failures.
                error?.also { Log.e(errorTag, it.toString()) }
                progressBar?.visibility = View.GONE
                if (swipeLayout.isRefreshing) {
                    swipeLayout.isRefreshing = false
                }
                mkWebView.visibility = View.GONE
                errorView?.visibility = View.VISIBLE

                handler?.cancel()
            }

            override fun shouldInterceptRequest(
                view: WebView?, webResourceRequest: WebResourceRequest
            ): WebResourceResponse? {
                // WebView calls this on a background thread, so the blocking execute() below stays
                // off the UI thread. Only URLs inside basePath, other than the top page, go
                // through httpClient; the rest return to the default loader.
                val url = webResourceRequest.url.toString()
                // basePath must be non-null here, or the !! throws.
                if (url == homeUrl || !isWithinBase(url, basePath!!)) {
                    return super.shouldInterceptRequest(view, webResourceRequest)
                }

                return when {
                    // Any other scheme that passes the base check gets an empty response and is
                    // not loaded.
                    URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) -> {
                        val httpClientFactory = HttpClientFactory
                        val requestBuilder = httpClientFactory.newRequestBuilder().url(url)
                        val urlRules = javaScriptInterface!!.urlRules
                        // When the URL matches the captured form action, the request is sent as a
                        // POST with the body that buildLoginBody builds from the rules; if that
                        // gives null, it stays a GET.
                        if (urlRules.matches(url)) {
                            val body = httpClientFactory.buildLoginBody(urlRules)
                            if (body != null) {
                                requestBuilder.post(body)
                            }
                        }
                        try {
                            val request = requestBuilder.build()
                            val httpResponse = httpClient.newCall(request).execute()
                            // Keeps the media type before any ';' parameters, so "text/html;
                            // charset=Shift_JIS" gives text/html; a missing header gives
                            // text/plain.
                            val mimeType = httpResponse.header("Content-Type", "text/plain")
                                ?.split(";")
                                ?.first()
                            // The body's charset, else UTF-8, is used to parse the HTML, to
                            // re-encode it and as the declared encoding of the response.
                            val encoding = httpResponse.body()?.contentType()?.charset()?.name() ?: "UTF-8"
                            var inputStream: InputStream? = httpResponse.body()?.byteStream()
                            mimeType?.also { type ->
                                if (Regex("html").containsMatchIn(type.lowercase(Locale.getDefault()))) {
                                    val doc = Jsoup.parse(inputStream, encoding, url)

                                    // A redirect comes back as a page with no body. The response
                                    // handed to the WebView carries no redirect status, so the
                                    // meta refresh to the Location header, after one second, is
                                    // what moves the page on.
                                    if (httpResponse.isRedirect) {
                                        doc.body().remove()
                                        val hasRefreshMeta =
                                            !doc.head().`is`("meta['http-equiv'='refresh']")
                                        if (hasRefreshMeta) {
                                            val location = httpResponse.header("Location")
                                            doc.head()
                                                .appendElement("meta")
                                                .attr("http-equiv", "refresh")
                                                .attr("content", "1;url=$location")
                                        }
                                    } else {
                                        // Normal HTML gets the stylesheet link appended to head
                                        // and the script appended at the end of body.
                                        doc?.head()?.apply {
                                            appendElement("link")
                                                .attr("rel", "stylesheet")
                                                .attr("type", "text/css")
                                                .attr("media", "all")
                                                .attr("href", cssUrl)
                                            // styles starts with one empty string and extraStyles
                                            // is empty, so exactly one empty style element is
                                            // appended.
                                            val styles = mutableListOf("")
                                            extraStyles?.also { styles.addAll(it) }
                                            for (style in styles) {
                                                appendElement("style").appendChild(DataNode(style))
                                            }
                                        }
                                        doc?.body()?.apply {
                                            appendElement("script")
                                                .attr("type", "text/javascript")
                                                .attr("charset", "utf-8")
                                                .attr("src", jsUrl)
                                        }
                                    }

                                    // The rewritten document replaces the original stream, encoded
                                    // with the same charset that the response declares.
                                    inputStream = doc
                                        ?.html()
                                        ?.let { it.toByteArray(Charset.forName(encoding)) }
                                        ?.let { ByteArrayInputStream(it) }
                                }
                            }

                            WebResourceResponse(mimeType, encoding, inputStream)
                        } catch (e: IOException) {
                            // On a network failure the WebView's default loader fetches the URL
                            // itself.
                            super.shouldInterceptRequest(view, webResourceRequest)
                        }
                    }

                    else -> {
                        WebResourceResponse(null, null, null)
                    }
                }
            }

            // Returns true for every URL, so the WebView never navigates on its own. Special
            // schemes go to other apps, and the close URL and the configured scheme finish the
            // activity. Registered actions go to the listener or to a dialog. Anything else is
            // loaded again here with the X-MgKing-WebView header.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (null != url) {
                    // These schemes are handed to whatever app handles them; if none is installed
                    // the error is only logged and the page stays.
                    if (url.startsWith("control-auoneidsetting://") ||
                        url.startsWith("ast-servicestart://") ||
                        url.startsWith("auonemkt://")
                    ) {
                        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try {
                            startActivity(webIntent)
                        } catch (e: ActivityNotFoundException) {
                            Log.e(errorTag, e.toString())
                        }
                        return true
                    }
                    /* メ／アプリの「閉じる」ボタンが押されたらログイン画面（WebView）を閉じる */
                    if (url.endsWith("/webview/close")) {
                        // Matched by suffix only, so a /webview/close path on any host ends the
                        // screen.
                        activity!!.finish()
                        return true
                    }
                    /* このスキームのURLは外部ブラウザに飛ばすようにする */
                    val schema = AppResources.webviewScheme
                    // indexOf == 0 means the URL begins with the configured scheme.
                    if (schema != null && url.indexOf(schema) == 0) {
                        view?.stopLoading()
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        /* 外部ブラウザを開いたらログイン画面を閉じる */
                        activity!!.finish()
                        return true
                    }
                    /* JUMP／DIALOG アクションとして登録されたURLの処理 */
                    if (listener != null) {
                        // Actions are checked only while a listener is attached: JUMP goes to the
                        // host, and DIALOG opens AboutMkAppFragment as a dialog for the URL.
                        when {
                            javaScriptInterface!!.matchesAction(
                                AboutMkAppFragment.ActionType.JUMP,
                                url
                            ) -> {
                                listener?.onAction(AboutMkAppFragment.ActionType.JUMP, url)
                                return true
                            }
                            javaScriptInterface!!.matchesAction(
                                AboutMkAppFragment.ActionType.DIALOG,
                                url
                            ) -> {
                                val aboutAppFragment = AboutMkAppFragment.newInstance(url)
                                // This fragment manager is null once the fragment is detached; the
                                // dialog is then skipped but the URL is still consumed.
                                val fragmentManager = fragmentManager
                                if (fragmentManager != null) {
                                    aboutAppFragment.show((fragmentManager), "aboutMkAppDialog")
                                }
                                return true
                            }
                            else -> {}
                        }
                    }
                }
                url?.also {
                    // Extra headers given to loadUrl apply only to that request, which is why each
                    // navigation is loaded again here to carry the header.
                    mkWebView.loadUrl(it, mapOf("X-MgKing-WebView" to "true"))
                }
                return true
            }
        }
        mkWebView.settings?.also {
            // JavaScript is enabled before the interface is added and before the first page loads.
            it.javaScriptEnabled = true
        }
        javaScriptInterface?.let {
            // Page scripts see this as window.HTMLOUT; they can call only the methods marked
            // @JavascriptInterface.
            mkWebView.addJavascriptInterface(it, "HTMLOUT")
        }
        clearCookies()
        // No page loads when no login URL is configured.
        urlProvider.getLoginUrl(requireContext())?.also {
            mkWebView.loadUrl(it, mapOf("X-MgKing-WebView" to "true"))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragmentLogin, container, false)
    }

    /**
     * Extra CSS blocks for rewritten pages; each access returns a new empty array.
     */
    val extraStyles: Array<String>
        get() = arrayOf()

    /**
     * Bridge between page scripts and the WebViewClient: scripts record form fields and actions
     * here, and the client reads them. Methods called from JavaScript run on a thread owned by
     * WebView, not on the UI thread.
     */
    class JavaScriptInterface(origin: String?, webView: WebView?) {
        // Pairs of action name and URL, kept in call order, never removed, duplicates included.
        val actions: MutableList<Pair<String, String>> = mutableListOf()
        val urlRules = UrlRules(origin)
        private val webView = webView

        @JavascriptInterface
        fun processFormData(action: String, formDataUrl: String) {
            // Replaces the stored fields. Each '&' entry is split on '=', and its first and last
            // parts become key and value: "id=a&pw=b" gives {id=a, pw=b}, "x" gives x=x, "a=b=c"
            // gives a=c, and an empty string stores one empty key. Values are not URL-decoded.
            urlRules.formData.clear()
            urlRules.formAction = action
            urlRules.formData.putAll(formDataUrl.split("&").map {
                Pair(it.split("=").first(), it.split("=").last())
            })
        }

        @JavascriptInterface
        fun addAction(action: String, url: String?) {
            // Null URLs are ignored.
            if (url != null) {
                actions.add(Pair(action, url))
            }
        }

        fun matchesAction(action: AboutMkAppFragment.ActionType, url: String?): Boolean {
            for (pair in actions) {
                if (pair.first.equals(action.toString(), true)) {
                    if (Uri.parse(pair.second).isAbsolute) {
                        if (url.equals(pair.second, true)) {
                            return true
                        }
                    } else if (pair.second.indexOf("/") == 0) {
                        val uri = Uri.parse(webView?.originalUrl)
                        val prefixUrl = Uri.Builder().scheme(uri.scheme)
                            .authority(uri.authority)
                            .toString()
                        if (url.equals(prefixUrl + pair.second, true)) {
                            return true
                        }
                    } else {
                        if (url.equals(webView?.originalUrl + pair.second, true)) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        // Holds the last form action and the fields from processFormData; shouldInterceptRequest
        // asks it whether a request becomes a login POST.
        inner class UrlRules(private val origin: String?) {
            val formData = mutableMapOf<String, String>()
            var formAction = ""

            fun matches(url: String): Boolean {
                // Returns false without an origin; otherwise it returns whether url contains
                // formAction. Until processFormData runs, formAction is empty and indexOf("") is
                // 0, so every URL matches.
                origin ?: return false

                return if (0 <= url.indexOf(origin)) {
                    0 <= url.indexOf(formAction)
                } else {
                    0 <= url.indexOf(formAction)
                }
            }
        }
    }
}
