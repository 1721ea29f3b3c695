/*
 * A WebViewClient that switches between the progress bar, the web view and the error view as
 * loading proceeds. It fetches every http or https request itself with the supplied OkHttpClient.
 * HTML responses whose URL starts with baseUrl are parsed with Jsoup, which adds a stylesheet link
 * to the head and a script tag to the body before the bytes go back to the WebView. Navigations
 * are compared against actions registered through the JavaScript interface. A match is reported to
 * the fragment's listener, and for some action types the dialog is then closed.
 */
package jp.qualalia.spica.nextviewer.fragment

import android.app.Dialog
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import app.story2.HttpClientFactory
import org.jsoup.Jsoup
import resources.IdRes
import okhttp3.OkHttpClient
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale

class AboutMkWebViewClient(
  private val bar: ProgressBar,
  private val client: OkHttpClient,
  private val baseUrl: String?,
  private val cssUrl: String?,
  private val scriptUrl: String?,
  private val webView: WebView,
  private val errorView: View,
  private val fragment: AboutMkAppFragment,
  private val jsInterface: AboutMkAppFragment.AboutMkJavaScriptInterface,
  private val dialog: Dialog
) : WebViewClient() {
  /**
   * Matches anywhere in the media type, so both "text/html" and "application/xhtml+xml" count as
   * HTML.
   */
  private val htmlType = Regex("html")

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    bar.visibility = View.VISIBLE
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    bar.visibility = View.INVISIBLE
    webView.visibility = View.VISIBLE
  }

  /**
   * The newer and the deprecated error callbacks both hide the page and show the error view.
   */
  override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
    bar.visibility = View.GONE
    webView.visibility = View.GONE
    errorView.visibility = View.VISIBLE
  }

  /**
   * HTTP error statuses only hide the progress bar; the error page itself is still shown.
   */
  override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
    bar.visibility = View.INVISIBLE
  }

  override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
    bar.visibility = View.GONE
    webView.visibility = View.GONE
    errorView.visibility = View.VISIBLE
  }

  /**
   * Cancelling stops the load instead of continuing past the certificate problem.
   */
  override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
    bar.visibility = View.GONE
    webView.visibility = View.GONE
    errorView.visibility = View.VISIBLE
    handler?.cancel()
  }

  override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse {
    val url = request.url.toString()
    // Schemes other than http and https get an empty response rather than being loaded.
    return if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
      val builder = HttpClientFactory.newRequestBuilder().url(url)

      try {
        val contentType: String?
        val charset: String?
        val contentStream: InputStream?

        val response = client.newCall(builder.build()).execute().apply {
          // Parameters are stripped from the header, so "text/html; charset=Shift_JIS" becomes
          // "text/html". A missing header defaults to "text/plain".
          contentType = header("Content-Type", "text/plain")?.split(";")?.first()
          // The charset comes from the body's media type and falls back to UTF-8 when none is
          // declared.
          charset = body()?.contentType()?.charset(Charset.forName("UTF-8"))?.name() ?: "UTF-8"
          contentStream = body()?.byteStream()
        }

        if (contentType == null || url.indexOf(baseUrl!!) != 0 ||
          !htmlType.containsMatchIn(contentType.lowercase(Locale.getDefault()))
        ) WebResourceResponse(contentType, charset, contentStream)
        else {
          // for Target Content Document

          Jsoup.parse(contentStream, charset, url).run {

            // When the response is a redirect, the body is removed and nothing is injected. The document
            // is re-encoded with the same charset used to parse it.
            if (response.isRedirect) body().remove()
            else {
              //--Append CSS
              head()?.appendElement("link")?.attr("rel", "stylesheet")?.attr("type", "text/css")?.attr(
                "media",
                "all"
              )?.attr("href", cssUrl)

              //--Append JavaScript
              body()?.appendElement("script")?.attr("type", "text/javascript")?.attr(
                "charset",
                "utf-8"
              )?.attr("src", scriptUrl)
            }
            //--Convert Content Stream
            html()?.toByteArray(Charset.forName(charset))?.let { ByteArrayInputStream(it) }
          }.let { WebResourceResponse(contentType, charset, it) }
        }
      } catch (@Suppress("UNUSED_VARIABLE") e: IOException) {
        // An IOException from the fetch yields an empty response and is not rethrown; for the page
        // itself the error view is shown.
        if (request.isForMainFrame) webView.post {
          bar.visibility = View.GONE
          webView.visibility = View.GONE
          errorView.visibility = View.VISIBLE
        }
        // A response with a null stream, returned when the fetch throws an IOException.
        WebResourceResponse(null, null, null)
      }
    } else WebResourceResponse(null, null, null)
  }

  /**
   * Action types are checked in the order JUMP, REGISTER, FREE, SEACH, and only the first match is
   * handled. Returning true stops the WebView from loading the URL. JUMP leaves the dialog open;
   * the other three click the close button, which destroys the WebView and dismisses the dialog.
   */
  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
    val url = request.url.toString()
    fragment.listener?.let {
      return if (jsInterface.matchesAction(AboutMkAppFragment.ActionType.JUMP, url)) {
        it.onAction(AboutMkAppFragment.ActionType.JUMP, url)
        true
      } else if (jsInterface.matchesAction(AboutMkAppFragment.ActionType.REGISTER, url)) {
        it.onAction(AboutMkAppFragment.ActionType.REGISTER, url)
        dialog.findViewById<View>(IdRes.closeButton).callOnClick()
        true
      } else if (jsInterface.matchesAction(AboutMkAppFragment.ActionType.FREE, url)) {
        it.onAction(AboutMkAppFragment.ActionType.FREE, url)
        dialog.findViewById<View>(IdRes.closeButton).callOnClick()
        true
      } else if (jsInterface.matchesAction(AboutMkAppFragment.ActionType.SEACH, url)) {
        it.onAction(AboutMkAppFragment.ActionType.SEACH, url)
        dialog.findViewById<View>(IdRes.closeButton).callOnClick()
        true
      } else super.shouldOverrideUrlLoading(view, request)
    }
    // Reached only when no listener is set.
    return super.shouldOverrideUrlLoading(view, request)
  }
}
