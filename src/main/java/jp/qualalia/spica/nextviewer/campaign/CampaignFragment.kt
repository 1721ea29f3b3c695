/*
 * Shows a campaign web page in a WebView and gives pages on the top URL's host a JavaScript bridge
 * named "android" for adding points and drawing lots. Any main-frame load failure sets netError
 * and loads about:blank, and that blank page's start then swaps the web view for the error area.
 * Retry and reload() clear the flag and load the start URL with signed headers. Each bridge call
 * reads a JSON "code", runs the remote call on the io scheduler and answers the page through a
 * JavaScript callback on the main thread. onViewCreated sets up views, client and topHost but
 * loads nothing; reload() does the loading.
 */
package jp.qualalia.spica.nextviewer.campaign

import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import android.content.Context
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
import app.data.remote.AuthApiClient
import app.data.remote.ClickCampaignPointRepository
import jp.co.brirovia.android.nextviewer.core.widget.MkWebView
import jp.qualalia.spica.nextviewer.R
import jp.qualalia.spica.nextviewer.api.response.AuthLotteryDrawLotsResponse
import jp.qualalia.spica.nextviewer.api.response.ClickCampaignAddPointResponse
import jp.qualalia.spica.nextviewer.main.MainActivity
import api.ApiClient
import app.config.AppPrefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import app.story2.UrlProvider
import java.net.URL
import java.util.Objects

class CampaignFragment : Fragment() {

    private lateinit var mkWebView: MkWebView
    private lateinit var mkWebviewProgressBar: ProgressBar
    private lateinit var mkWebViewNetErrorArea: View

    private lateinit var clickCampaignRemoteDataSource: ClickCampaignPointRepository
    private lateinit var authRemoteDataSource: AuthApiClient

    /**
     * Set by every main-frame error handler and read in onPageStarted to choose which area is
     * visible; only reload() sets it back to false.
     */
    private var netError = false
    private var currentUrl: String = ""
    /**
     * Built once, on the first reload, for that reload's start URL, and reused by later reloads
     * even if the start URL changes.
     */
    private var headers: Map<String, String> = emptyMap()
    /**
     * Host of the top URL; the bridge stays attached only while the page host matches it, ignoring
     * case.
     */
    private var topHost: String = ""
    private val disposables = CompositeDisposable()

    companion object {
        fun newInstance(): Fragment {
            return CampaignFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_campaign, container, false)
    }

    override fun onResume() {
        super.onResume()
        ScreenViewLogger().logScreenView(ScreenViewType.BonusScreen)
    }

    override fun onDestroy() {
        // Clearing disposes pending point and lottery calls so their callbacks no longer touch the
        // destroyed views.
        disposables.clear()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mkWebView = view.findViewById(jp.qualalia.spica.nextviewer.R.id.mkWebView)
        mkWebviewProgressBar = view.findViewById(jp.qualalia.spica.nextviewer.R.id.mkWebviewProgressBar)
        mkWebViewNetErrorArea = view.findViewById(jp.qualalia.spica.nextviewer.R.id.mkWebViewNetErrorArea)

        val retryButton = view.findViewById<View>(jp.qualalia.spica.nextviewer.R.id.campaign_network_error_retry_button)
        retryButton.setOnClickListener(::onRetryClick)

        clickCampaignRemoteDataSource = ClickCampaignPointRepository(requireContext())
        authRemoteDataSource = AuthApiClient(requireContext())
        val topUrl = UrlProvider.getTopUrl(requireContext())
        // Throws if the top URL is malformed, since java.net.URL rejects it.
        topHost = URL(topUrl).host
        mkWebView.addJavascriptInterface(this, "android")
        mkWebView.settings.javaScriptEnabled = true
        mkWebView.webViewClient = object : WebViewClient() {
            // Also runs for about:blank, so the progress bar is hidden and resources are injected
            // on the error path too.
            override fun onPageFinished(webView: WebView?, s: String?) {
                mkWebviewProgressBar.visibility = View.INVISIBLE
                injectResources()
            }

            // After a load error the blank page start shows the error area instead of the web view
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                if (netError) {
                    mkWebviewProgressBar.visibility = View.GONE
                    mkWebView.visibility = View.GONE
                    mkWebViewNetErrorArea.visibility = View.VISIBLE
                } else {
                    mkWebviewProgressBar.visibility = View.VISIBLE
                    mkWebView.visibility = View.VISIBLE
                    mkWebViewNetErrorArea.visibility = View.GONE
                }
            }

            // Unlike the request-based overloads below, this one has no main-frame check.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                netError = true
                mkWebView.loadUrl("about:blank")
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                // Subresource failures such as images are ignored; a null request counts as main
                // frame, because null == false is false.
                if (request?.isForMainFrame == false) return
                netError = true
                mkWebView.loadUrl("about:blank")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                netError = true
                mkWebView.loadUrl("about:blank")
                // Cancelling refuses the certificate, so the page is not loaded over the failed
                // connection.
                handler?.cancel()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == false) return
                netError = true
                mkWebView.loadUrl("about:blank")
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Links off the top host lose the bridge and load normally, without the signed
                // headers, because returning false lets the WebView proceed.
                if (!isTopHost(url)) {
                    mkWebView.removeJavascriptInterface("android")
                    return false
                }
                mkWebView.addJavascriptInterface(this@CampaignFragment, "android")
                // Top-host links are reloaded with headers signed for that exact URL; returning
                // true drops the original load, which had no headers.
                mkWebView.loadUrl(url, buildHeaders(URL(url)))
                return true
            }
        }
        currentUrl = getStartUrl(requireContext())
    }

    fun reload() {
        // Returns quietly when the fragment is not attached.
        val context = context ?: return

        netError = false
        // Loading the blank page with netError already false fires onPageStarted, which shows the
        // web view again and hides the error area.
        mkWebView.loadUrl("about:blank")
        currentUrl = getStartUrl(context)
        val url = URL(currentUrl)
        if (headers.isEmpty()) {
            headers = buildHeaders(url)
        }
        mkWebView.loadUrl(currentUrl, headers)
    }

    private fun getStartUrl(context: Context): String {
        return if (AppPrefs.isInitialSplashVersionForCampaignTab(context)) {
            // A null URL becomes "", which makes URL() in reload() throw.
            UrlProvider.getCampaignUrl(context) ?: ""
        } else {
            UrlProvider.getDefaultUrl(context) ?: ""
        }
    }

    private fun onRetryClick(view: View) {
        // Progress shows at once, before the blank page's onPageStarted runs.
        mkWebviewProgressBar.visibility = View.VISIBLE
        mkWebViewNetErrorArea.visibility = View.GONE
        reload()
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun addComingPoint(json: String) {
        // Bridge methods run on a WebView background thread; malformed JSON or a missing "code"
        // throws JSONException there.
        val jsonObject = JSONObject(json)
        val pointType = jsonObject.getString("code")
        disposables.add(clickCampaignRemoteDataSource
            .addPoint(pointType)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onAddPointResponse, ::onAddPointError))
    }

    private fun onAddPointResponse(response: ClickCampaignAddPointResponse) {
        // Response values are inserted into single-quoted JavaScript arguments as they are.
        mkWebView.evaluateJavascript("javascript:addComingPointPostCallback('" + response.resCode + "', '" + response.pointValue + "')", null)
        // Points are updated only when totalPoint is present; the cast requires the hosting
        // activity to be MainActivity.
        if (!Objects.isNull(response.totalPoint)) {
            val mainActivity = activity as MainActivity
            mainActivity.setPoint(response.totalPoint ?: 0)
            AppPrefs.setUserCurrentPoint(requireContext(), response.totalPoint ?: 0)
        }
    }

    private fun onAddPointError(throwable: Throwable) {
        // Only logs, so the page's callback is never invoked on failure.
        Log.e("clickCampaignDataSource", "clickCampaignDataSource.addPoint error")
    }

    private fun isTopHost(url: String?) = url?.let { Uri.parse(it).host }.equals(topHost, ignoreCase = true)

    /**
     * Signed headers come last, so on a key clash they overwrite the fixed flags.
     */
    private fun buildHeaders(url: URL): Map<String, String> {
        return mapOf("X-MgKing-WebView" to "true", "X-MgKing-SP" to "true") +
            ApiClient.signHeaders(true, url)
    }

    // Adds the app's stylesheet and script to the loaded page; only the top host's pages get the bridge
    fun injectResources() {
        val context = context ?: return
        // Re-adding here covers pages that reached the top host without passing through
        // shouldOverrideUrlLoading, such as the first load.
        if (isTopHost(mkWebView.url)) {
            mkWebView.addJavascriptInterface(this@CampaignFragment, "android")
        }
        val styleUrl = UrlProvider.getStylesheetUrl(context)
        val scriptUrl = UrlProvider.getScriptUrl(context)
        // Both tags are appended to the end of head; URLs are concatenated into the markup as they
        // are.
        mkWebView.evaluateJavascript("javascript:document.head.insertAdjacentHTML('beforeEnd', '<link rel=\"stylesheet\" type=\"text/css\" media=\"all\" href=\"" + styleUrl + "\">')", null)
        mkWebView.evaluateJavascript("javascript:document.head.insertAdjacentHTML('beforeEnd', '<script src=\"" + scriptUrl + "\"></script>')", null)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun drawLots(json: String) {
        // Same pattern as addComingPoint: "code" must be present or JSONException is thrown on the
        // bridge thread.
        val jsonObject = JSONObject(json)
        val id = jsonObject.getString("code")
        disposables.add(authRemoteDataSource
            .drawLots(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onDrawLotsResponse, ::onDrawLotsError))
    }

    private fun onDrawLotsResponse(response: AuthLotteryDrawLotsResponse) {
        // The page's drawLotsPostCallback receives the result code and the id from the response.
        mkWebView.evaluateJavascript("javascript:drawLotsPostCallback('" + response.resCode + "', '" + response.id + "')", null)
    }

    private fun onDrawLotsError(throwable: Throwable) {
        // Only logs, so the page gets no drawLotsPostCallback when the draw fails.
        Log.e("clickCampaignDataSource", "clickCampaignDataSource.addPoint error")
    }
}
