/*
 * Shows an announcement page in a web view: pages on the app's own host get extra request headers
 * and a JavaScript bridge named "android", while pages on other hosts get neither. onCreate reads
 * the arguments set by newInstance, and onViewCreated binds the views, takes the host from the top
 * URL and installs the WebViewClient, all before loadPage can run. The error callbacks set
 * hasError and load about:blank, whose onPageStarted then swaps in the error area until retry
 * calls loadPage. After each page finishes, a stylesheet and a script are injected, and the page
 * can call couponDelivery, whose result goes back to the page's couponDeliveryPostCallback.
 */
package jp.qualalia.spica.nextviewer.announce

import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import api.ApiClient
import app.story2.UrlProvider
import java.net.URL
import jp.co.brirovia.android.nextviewer.core.widget.MkWebView
import jp.qualalia.spica.nextviewer.api.response.AuthCouponDeliveryResponse
import jp.qualalia.spica.nextviewer.main.MainActivity
import org.json.JSONObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.data.remote.AuthApiClient
import resources.IdRes
import resources.LayoutRes

class AnnounceFragment : Fragment() {
    private var webViewUrl = ""
    private var hashedAppId = ""
    private lateinit var webView: MkWebView
    private lateinit var progressBar: ProgressBar
    private lateinit var netErrorArea: View
    private var hasError = false
    private var headers = mapOf<String, String>()
    private var host = ""
    private lateinit var authRemoteDataSource: AuthApiClient

    /**
     * Two fixed flags merged with the map ApiClient.signHeaders returns for this URL; on a
     * duplicate key the signed value wins, because the right-hand map of plus overrides the left.
     */
    private fun buildHeaders(url: URL) = mapOf("X-MgKing-WebView" to "true", "X-MgKing-SP" to "true") + ApiClient.signHeaders(true, url)

    private fun isOwnHost(url: String?): Boolean {
        val urlHost = url?.let { Uri.parse(it).host } ?: return false
        return host.isNotEmpty() && urlHost.equals(host, ignoreCase = true)
    }

    private fun onRetryClick(view: View) {
        progressBar.visibility = View.VISIBLE
        netErrorArea.visibility = View.GONE
        loadPage(webViewUrl)
    }

    /**
     * Needs webView, so it must run after onViewCreated; URL throws MalformedURLException for a
     * string it cannot parse. The headers are built from the first URL loaded and then reused for
     * every later loadPage call.
     */
    fun loadPage(webViewUrl: String) {
        hasError = false
        // hasError is cleared first, so this blank load's onPageStarted shows the web view and
        // progress bar again rather than the error area.
        webView.loadUrl("about:blank")
        this.webViewUrl = webViewUrl
        val url = URL(this.webViewUrl)
        if (headers.isEmpty()) {
            headers = buildHeaders(url)
        }
        webView.loadUrl(webViewUrl, headers)
    }

    fun injectResources() {
        // A detached fragment has no context, so nothing is injected.
        val activity = context ?: return
        // The bridge follows the host of the page now shown, so a page off the own host cannot
        // call couponDelivery.
        if (isOwnHost(webView.url)) {
            webView.addJavascriptInterface(this, "android")
        } else {
            webView.removeJavascriptInterface("android")
        }

        val stylesheetUrl = UrlProvider.getStylesheetUrl(activity)
        val scriptUrl = UrlProvider.getScriptUrl(activity)
        webView.evaluateJavascript("javascript:document.head.insertAdjacentHTML('beforeEnd', '<link rel=\"stylesheet\" type=\"text/css\" media=\"all\" href=\"$stylesheetUrl\">')", null)
        webView.evaluateJavascript("javascript:document.head.insertAdjacentHTML('beforeEnd', '<script src=\"$scriptUrl\"></script>')", null)
    }

    /**
     * Throws JSONException if the text is not a JSON object or lacks "code" or "deliveryType". The
     * request runs on the io scheduler and its result is handled on the main thread, where webView
     * can be used.
     */
    @JavascriptInterface
    @SuppressLint("CheckResult")
    fun couponDelivery(json: String) {
        val posted = JSONObject(json)
        val code = posted.getString("code")
        val deliveryType = posted.getString("deliveryType")
        authRemoteDataSource.deliverCoupon(code, deliveryType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCouponDeliveryResponse, this::onCouponDeliveryError)
    }

    override fun onResume() {
        super.onResume()

        // Logs nothing without a context or an announce URL; a webViewUrl containing the announce
        // URL counts as the announce screen, any other as the profit screen.
        val activity = context ?: return
        val currentUrl = UrlProvider.getAnnounceUrl(activity) ?: return
        if (webViewUrl.contains(currentUrl)){
            ScreenViewLogger().logScreenView(ScreenViewType.AnnounceAnnounceScreen)
        } else {
            ScreenViewLogger().logScreenView(ScreenViewType.AnnounceProfitScreen)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = view.findViewById(IdRes.mkWebView)
        progressBar = view.findViewById(IdRes.mkWebviewProgressBar)
        netErrorArea = view.findViewById(IdRes.mkWebViewNetErrorArea)
        view.findViewById<View>(IdRes.mkWebViewRetry).setOnClickListener(this::onRetryClick)

        authRemoteDataSource = AuthApiClient(requireContext())
        val url = URL(UrlProvider.getTopUrl(requireContext()))
        // Sets the own host used by isOwnHost for the whole life of the view.
        host = url.host

        webView.addJavascriptInterface(this, "android")
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.INVISIBLE
                injectResources()

                val regex = Regex(""".+/app_announce/.+/$hashedAppId""")
                if (url != null && regex.containsMatchIn(url)) {
                    (activity as MainActivity).subscribePointCount()
                }
            }

            // After a failed load the error area is shown instead of the web view
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                if (hasError) {
                    progressBar.visibility = View.GONE
                    webView.visibility = View.GONE
                    netErrorArea.visibility = View.VISIBLE
                } else {
                    progressBar.visibility = View.VISIBLE
                    webView.visibility = View.VISIBLE
                    netErrorArea.visibility = View.GONE
                }
            }

            // This older overload gives no frame information, so any error it reports shows the
            // error area.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                hasError = true
                webView.loadUrl("about:blank")
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // A failure of an image or script inside the page is ignored; a null request
                // counts as the main frame.
                if (request?.isForMainFrame == false) return
                hasError = true
                webView.loadUrl("about:blank")
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
                hasError = true
                webView.loadUrl("about:blank")
                // Cancelling stops the load instead of going on past the certificate error.
                handler?.cancel()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == false) return
                hasError = true
                webView.loadUrl("about:blank")
            }

            // Every navigation is taken over and loaded again here, returning true. Own-host URLs
            // get headers signed for that exact URL rather than the cached ones, while other hosts
            // lose the bridge and get no extra headers.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (isOwnHost(url)) {
                    webView.addJavascriptInterface(this@AnnounceFragment, "android")
                    webView.loadUrl(url, buildHeaders(URL(url)))
                } else {
                    webView.removeJavascriptInterface("android")
                    webView.loadUrl(url)
                }

                return true
            }
        }
    }

    private fun onCouponDeliveryResponse(response: AuthCouponDeliveryResponse) {
        // Both values are sent to the page as quoted string arguments.
        webView.evaluateJavascript("javascript:couponDeliveryPostCallback('" + response.resCode + "', '" + response.errorCode + "')", null)
    }

    private fun onCouponDeliveryError(e: Throwable) {
        // On failure the error is only logged, and the page's callback is never called.
        Log.e("ApiError", "authRemoteDataSource.couponDelivery error")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if no arguments were set; a missing key gives an empty string.
        webViewUrl = requireArguments().getString("webViewUrl", "")
        hashedAppId = requireArguments().getString("hashedAppId", "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.announceFragment, container, false)
    }

    companion object {
        fun newInstance(webViewUrl: String, hashedAppId: String): Fragment {
            val fragment = AnnounceFragment()
            // Kept in the arguments, so that a fragment the system recreates has them back.
            // hashedAppId feeds the regex in onPageFinished.
            fragment.arguments = Bundle().apply {
                putString("webViewUrl", webViewUrl)
                putString("hashedAppId", hashedAppId)
            }
            return fragment
        }
    }
}
