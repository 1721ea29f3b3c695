/*
 * Loads the search pages for SearchFragment. Requests under the origin are refetched with OkHttp,
 * as a POST when the JavaScript bridge holds a form, and HTML responses are rewritten before the
 * WebView sees them. Ordinary pages gain the app stylesheet, style blocks and the app script.
 * Redirected HTML is cut down to a head with a meta refresh to the Location header. Title links go
 * to BookAuthFragment and other navigation to the fragment's handleUrl, while the page callbacks
 * switch between progress bar, error area and WebView.
 */
package jp.qualalia.spica.nextviewer.search

import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ui.book.BookAuthFragment
import java.io.IOException
import java.nio.charset.Charset
import okhttp3.OkHttpClient
import org.jsoup.Jsoup
import org.jsoup.nodes.DataNode
import app.story2.HttpClientFactory

class WebClient(
    private val origin: String?,
    private val fragment: SearchFragment,
    private val client: OkHttpClient,
    private val stylesheetUrl: String,
    private val scriptUrl: String,
) : WebViewClient() {
    /**
     * A load error hides both the progress bar and the WebView and shows the retry area;
     * onPageStarted hides that area again when the retry begins.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        if (description != null) {
            Log.e(fragment.getLogTag(), description)
        }

        fragment.getProgressBar().visibility = View.GONE
        fragment.getWebView().visibility = View.GONE
        fragment.getNetErrorArea().visibility = View.VISIBLE
    }

    /**
     * Every certificate error cancels the load; here only the progress bar is hidden and the error
     * area stays as it was.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (error != null) {
            Log.e(fragment.getLogTag(), error.toString())
        }

        fragment.getProgressBar().visibility = View.GONE
        handler?.cancel()
    }

    /**
     * WebView calls this off the main thread, so the blocking execute call below does not stall
     * the UI. Only URLs beginning with the origin are fetched by this client.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        url: String?,
    ): WebResourceResponse? {
        if (url != null) {
            if (url.indexOf(origin!!) == 0) {
                // A non-HTTP(S) URL under the origin gets an empty response instead of being
                // loaded.
                if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
                    return WebResourceResponse(null, null, null)
                }

                val requestBuilder = HttpClientFactory.newRequestBuilder()
                    .url(url)

                val jsInterface = fragment.getJsInterface()!!
                val formData = jsInterface.formData

                // A pending form turns this request into a POST. The fields are cleared once a
                // body exists, so the same form is not sent twice.
                if (formData.matchesOrigin(url)) {
                    val body = HttpClientFactory.buildSearchBody(formData)

                    if (body != null) {
                        formData.formFields.clear()
                        requestBuilder.post(body)
                    }
                }

                val not = "html"

                try {
                    val request = requestBuilder.build()
                    val response = client.newCall(request).execute()
                    // The MIME type is the Content-Type without parameters, so "text/html;
                    // charset=Shift_JIS" gives "text/html", and a missing header counts as
                    // "text/plain". The encoding comes from the body's content type and falls back
                    // to UTF-8.
                    val mimeType = response.header("Content-Type", "text/plain")?.split(";")?.first()
                    val encoding = response.body()?.contentType()?.charset()?.name() ?: "UTF-8"
                    var inputStream = response.body()?.byteStream()

                    if (mimeType != null) {
                        // HTML pages get the app stylesheet and script injected
                        if (not.toRegex().containsMatchIn(mimeType.toLowerCase())) {
                            val document = Jsoup.parse(inputStream, encoding, url)

                            // Redirected HTML keeps only its head and gets a one-second meta
                            // refresh pointing at the Location header.
                            if (response.isRedirect) {
                                document.body().remove()

                                if (!document.head().`is`("meta['http-equiv'='refresh']")) {
                                    document.head().appendElement("meta")
                                        .attr("http-equiv", "refresh")
                                        .attr("content", "1;url=" + response.header("Location"))
                                }
                            } else {
                                document?.head()?.let {
                                    it.appendElement("link")
                                        ?.attr("rel", "stylesheet")
                                        ?.attr("type", "text/css")
                                        ?.attr("media", "all")
                                        ?.attr("href", stylesheetUrl)

                                    // The list starts with one empty entry, so at least one style
                                    // element follows the stylesheet link even without extra
                                    // styles.
                                    val styles = mutableListOf("")

                                    fragment.getExtraStyles()?.let { extraStyles ->
                                        styles.addAll(extraStyles)
                                    }

                                    for (extraStyle in styles) {
                                        it.appendElement("style")
                                            .appendChild(DataNode(extraStyle))
                                    }
                                }

                                // The script is appended at the end of the body, after the page's
                                // own markup.
                                document?.body()?.let {
                                    it.appendElement("script")
                                        ?.attr("type", "text/javascript")
                                        ?.attr("charset", "utf-8")
                                        ?.attr("src", scriptUrl)
                                }
                            }

                            // The rewritten document replaces the network stream and is re-encoded
                            // in the response charset, so it matches the encoding passed to
                            // WebResourceResponse.
                            inputStream = if (document == null) {
                                null
                            } else {
                                document.html()?.toByteArray(Charset.forName(encoding))
                                    ?.inputStream()
                            }
                        }
                    }

                    // The fragment gets the final say on the response, with the request method and
                    // redirect status.
                    return fragment.interceptResponse(
                        view!!, url, request.method(), response.isSuccessful, response.isRedirect,
                        WebResourceResponse(mimeType, encoding, inputStream)
                    )
                } catch (ignored: IOException) {
                }

                // After an IOException the WebView loads the page itself and reports its error.
                return super.shouldInterceptRequest(view, url)
            }
        }

        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // A title link such as ".../title/123" opens the book authorization dialog with id "123"
        // instead of navigating; only the first match is used.
        val pattern = "\\/title\\/(\\d+)".toRegex()

        if (url != null && pattern.containsMatchIn(url)) {
            val bookId = pattern.findAll(url).iterator().next().groupValues[1]

            BookAuthFragment.show(fragment.childFragmentManager, bookId)
            view?.stopLoading()

            return true
        }

        // Everything else goes through the fragment's routing, which always consumes the
        // navigation.
        return fragment.handleUrl(view, url)
    }

    /**
     * A new load hides the error area and shows progress.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        fragment.getProgressBar().visibility = View.VISIBLE
        fragment.getNetErrorArea().visibility = View.GONE

        super.onPageStarted(view, url, favicon)
    }

    /**
     * Every finished load shows the WebView again and hides both the progress bar and the error
     * area.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        fragment.getProgressBar().visibility = View.GONE
        fragment.getNetErrorArea().visibility = View.GONE
        fragment.getWebView().visibility = View.VISIBLE
    }
}
