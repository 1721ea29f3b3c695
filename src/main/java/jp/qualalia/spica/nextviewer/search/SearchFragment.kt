/*
 * Hosts the search screen as a WebView whose pages are fetched through WebClient, which calls back
 * into this fragment for the views it toggles, the JavaScript bridge and URL routing.
 * onViewCreated must run first. It binds the views, builds the origin, the HTTP client and the
 * bridge, then loads the start URL. Page scripts feed form fields and action URLs into the bridge
 * under the name HTMLOUT. handleUrl uses those actions to decide whether a link closes the
 * activity, opens another app, shows a dialog or stays in the WebView. Book links end in
 * onBookResult, which opens StoriesActivity.
 */
package jp.qualalia.spica.nextviewer.search

import app.analytics.ScreenViewLogger
import app.analytics.ScreenViewType
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import api.ApiResult
import app.ui.book.BookAuthFragment
import app.config.AppResources
import jp.co.brirovia.android.nextviewer.core.widget.MkWebView
import jp.qualalia.spica.nextviewer.api.response.BookResponse
import jp.qualalia.spica.nextviewer.fragment.AboutMkAppFragment
import jp.qualalia.spica.nextviewer.main.MainActivity
import jp.qualalia.spica.nextviewer.stories.StoriesActivity
import resources.R
import app.story2.HttpClientFactory
import app.story2.UrlProvider

class SearchFragment : Fragment(), BookAuthFragment.BookResultListener {
    private val logTag = "webview";
    private lateinit var webView: MkWebView;
    private lateinit var netErrorArea: View;
    private lateinit var progressBar: ProgressBar;

    private var jsInterface: JavaScriptInterface? = null;
    private var listener: AboutMkAppFragment.OnActionListener? = null;
    private var origin: String? = null;

    /**
     * Remote debugging of WebView contents applies to the whole process and is turned on only in
     * debug mode, before any view exists.
     */
    init {
        if (UrlProvider.isDebugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.mkWebView);
        netErrorArea = view.findViewById(R.id.mkWebViewNetErrorArea);
        progressBar = view.findViewById(R.id.mkWebviewProgressBar);

        val retry = netErrorArea.findViewById<RelativeLayout>(R.id.search_net_error_retry);
        val userAgent = webView.settings.userAgentString;

        var baseUrl = UrlProvider.getBaseUrl(context!!);
        if (baseUrl != null && baseUrl.last() == '/') {
            baseUrl = baseUrl.dropLast(1);
        }

        origin = baseUrl;

        val httpClient = HttpClientFactory.createHttpClient(userAgent, baseUrl);

        // The bridge receives the same origin, which its FormData later uses to decide whether a
        // request should carry the posted form fields.
        jsInterface = JavaScriptInterface(baseUrl, webView);

        val stylesheetUrl = UrlProvider.getStylesheetUrl(context!!);
        val scriptUrl = UrlProvider.getScriptUrl(context!!);

        // Retry reloads the start URL with the same custom header as the first load; an absent
        // start URL becomes an empty string.
        retry.setOnClickListener {
            webView.loadUrl(getStartUrl() ?: "", mapOf("X-MgKing-WebView" to "true"));
        };

        // The client and the bridge are attached before the first loadUrl so the initial page is
        // already intercepted and can reach HTMLOUT.
        webView.webViewClient = WebClient(baseUrl, this, httpClient, stylesheetUrl, scriptUrl);
        webView.settings.javaScriptEnabled = true;
        jsInterface?.let {
            webView.addJavascriptInterface(it, "HTMLOUT");
        };

        webView.loadUrl(getStartUrl() ?: "", mapOf("X-MgKing-WebView" to "true"));
    }

    /**
     * Detaches the WebView from its parent, stops loading, blanks the page and pauses it before
     * destroying it, so page scripts and callbacks stop running against the discarded view.
     */
    override fun onDestroyView() {
        val parent = view as ViewGroup;
        parent.removeView(webView);
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        webView.destroy();
        webView.destroy();

        super.onDestroyView();
    }

    override fun onResume() {
        super.onResume();

        // Logged on every resume, so returning to this screen counts as a new screen view.
        ScreenViewLogger().logScreenView(ScreenViewType.SearchScreen);
    }

    override fun onAttach(context: Context) {
        super.onAttach(context);

        // The listener is taken from the host only when it implements OnActionListener; otherwise
        // the field keeps its previous value, and handleUrl skips JUMP and DIALOG matching while
        // it is null.
        val listener = if (context is AboutMkAppFragment.OnActionListener) {
            context;
        } else {
            null;
        };

        listener?.let {
            setListener(it);
        };
    }

    /**
     * Always returns true, so the WebView never navigates on its own. The checks run in order:
     * close suffix, app scheme, bridge actions (only with a listener) and foreign origin. Anything
     * left is loaded in this WebView with the custom header.
     */
    fun handleUrl(view: WebView?, url: String?): Boolean {
        if (url != null) {
            // The page asks to close the native screen
            if (url.lastIndexOf("/webview/close") == url.length - 14) {
                activity!!.finish();
                return true;
            } else if (url.indexOf(AppResources.webviewScheme!!) == 0) {
                view?.stopLoading();
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                activity!!.finish();
                return true;
            }

            listener?.let {
                // JUMP is checked before DIALOG, so a URL registered under both is treated as a
                // jump.
                if (jsInterface!!.matchesAction(AboutMkAppFragment.ActionType.JUMP, url)) {
                    it.onAction(AboutMkAppFragment.ActionType.JUMP, url);
                    return true;
                } else if (jsInterface!!.matchesAction(AboutMkAppFragment.ActionType.DIALOG, url)) {
                    val fm = fragmentManager;

                    fm?.let { fragmentManager ->
                        AboutMkAppFragment.newInstance(url)
                            .show(fragmentManager, "aboutMkAppDialog");
                    };

                    return true;
                };
            };

            // Links to another scheme or host open externally. If no app can handle them, the
            // failure is swallowed and the link is still consumed.
            if (!isSameOrigin(url)) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ignored: ActivityNotFoundException) {
                }
                return true;
            }
        };

        // Reached for same-origin URLs and for a null URL, which loads an empty string.
        webView.loadUrl(url ?: "", mapOf("X-MgKing-WebView" to "true"));
        return true;
    }

    private fun isSameOrigin(url: String): Boolean {
        val base = Uri.parse(origin ?: return false);
        val target = Uri.parse(url);
        return target.scheme != null && target.authority != null &&
            target.scheme.equals(base.scheme, ignoreCase = true) &&
            target.authority.equals(base.authority, ignoreCase = true);
    }

    fun setListener(listener: AboutMkAppFragment.OnActionListener) {
        this.listener = listener;
    }

    fun getWebView(): MkWebView {
        return webView;
    }

    fun getNetErrorArea(): View {
        return netErrorArea;
    }

    fun getProgressBar(): ProgressBar {
        return progressBar;
    }

    /**
     * Returns an empty array, so WebClient appends no styles beyond the entries already in its own
     * list.
     */
    fun getExtraStyles(): Array<String>? {
        return arrayOf();
    }

    fun getLogTag(): String {
        return logTag;
    }

    fun getJsInterface(): JavaScriptInterface? {
        return jsInterface;
    }

    private fun getStartUrl(): String? {
        return UrlProvider.getStartUrl(context!!);
    }

    /**
     * Hook over every response WebClient builds; here it is passed back unchanged.
     */
    fun interceptResponse(
        view: WebView,
        url: String,
        method: String,
        isSuccessful: Boolean,
        isRedirect: Boolean,
        response: WebResourceResponse,
    ): WebResourceResponse {
        return response;
    }

    /**
     * Only a result that carries a book opens the stories screen. The book is marked as not in the
     * bookshelf before it is passed as an extra, and the result comes back under the bookshelf
     * request code.
     */
    override fun onBookResult(response: ApiResult<BookResponse>) {
        val book = response.value?.book ?: return;
        book.inBookshelf = false;

        val intent = Intent(activity, StoriesActivity::class.java);
        intent.putExtra("stories_key_book", book);

        startActivityForResult(intent, MainActivity.requestCodeBookshelf);
    }

    /**
     * Bridge exposed to page scripts: the annotated methods are called from JavaScript, while
     * formData and matchesAction are read by WebClient and handleUrl.
     */
    class JavaScriptInterface(origin: String?, private val webView: WebView?) {
        val formData = FormData(origin);
        val actions = mutableListOf<Pair<String, String>>();

        @JavascriptInterface
        fun processFormData(action: String, formDataUrl: String) {
            formData.formFields.clear();
            formData.action = action;

            formData.formFields.putAll(formDataUrl.split("&").map { it
                .split("=")
                .let {
                    it.first() to it.last();
                }
            });
        }

        @JavascriptInterface
        fun addAction(action: String, url: String?) {
            url?.let {
                actions.add(action to it);
            };
        }

        fun matchesAction(action: AboutMkAppFragment.ActionType, url: String?): Boolean {
            return actions.firstOrNull { (type, targetUrl) ->
                if (type.equals(action.toString(), ignoreCase = true)) {
                    if (Uri.parse(targetUrl).isAbsolute) {
                        url.equals(targetUrl, ignoreCase = true);
                    } else if (targetUrl.indexOf("/") == 0) {
                        val uri = Uri.parse(webView?.originalUrl);
                        val origin = Uri.Builder()
                            .scheme(uri.scheme)
                            .authority(uri.authority);

                        url.equals(origin.toString() + targetUrl, ignoreCase = true);
                    } else {
                        url.equals((webView?.originalUrl) + targetUrl, ignoreCase = true);
                    };
                } else {
                    false;
                };
            } != null;
        }

        /**
         * Holds the last form submitted by the page until WebClient posts it and clears its
         * fields.
         */
        inner class FormData(private val origin: String?) {
            val formFields = mutableMapOf<String, String>();
            var action = "";

            /**
             * Returns false without an origin; otherwise the result is whether the URL contains
             * the stored action, in both branches.
             */
            fun matchesOrigin(url: String): Boolean {
                if (origin == null) {
                    return false;
                };

                return if (url.indexOf(origin) >= 0) {
                    // check if url matches action url
                    url.indexOf(action) >= 0;
                } else {
                    url.indexOf(action) >= 0;
                };
            }
        }
    }

    companion object {
        fun newInstance(): SearchFragment {
            return SearchFragment();
        }
    }
}
