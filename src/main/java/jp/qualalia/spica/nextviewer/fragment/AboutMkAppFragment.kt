/*
 * Shows a full-screen dialog whose WebView loads the URL given to newInstance, with a progress
 * bar, an error view, and reload and close buttons. Script on the loaded page can register actions
 * through AboutMkJavaScriptInterface, which is exposed to the page as "HTMLOUT". The
 * AboutMkWebViewClient checks each navigation against those registrations with matchesAction and
 * reports matches to the listener. That listener is taken from the host context in onAttach, so
 * the host context must implement OnActionListener. The URL reaches onCreateDialog through the
 * "url" argument that newInstance stores.
 */
package jp.qualalia.spica.nextviewer.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import app.dialog3.BaseDialogFragment
import app.story2.HttpClientFactory
import app.story2.UrlProvider
import resources.IdRes
import resources.LayoutRes

class AboutMkAppFragment : BaseDialogFragment() {
  interface OnActionListener {
    /**
     * The web view client ignores the returned Boolean and decides by itself whether a navigation
     * is consumed.
     */
    fun onAction(actionType: ActionType, url: String): Boolean
  }

  /**
   * Stays null unless the attaching context implements OnActionListener; while null, the web view
   * client intercepts no navigations.
   */
  var listener: OnActionListener? = null

  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is OnActionListener) {
      listener = context
    }
  }

  enum class ActionType {
    SEACH, FREE, REGISTER, JUMP, DIALOG
  }

  class AboutMkJavaScriptInterface(private val webView: WebView?) {
    private val actions = mutableListOf<Pair<String, String>>()

    fun matchesAction(actionType: ActionType, url: String) =
      actions.any { action ->
        if (!action.first.equals(actionType.toString(), ignoreCase = true)) {
          false
        } else if (Uri.parse(action.second).isAbsolute) {
          url.equals(action.second, ignoreCase = true)
        } else if (action.second.indexOf("/") == 0) {
          // Root-relative path: resolve against the scheme and host of the loaded page
          val originalUri = Uri.parse(webView?.originalUrl)
          url.equals(
            Uri.Builder().scheme(originalUri.scheme).authority(originalUri.authority)
              .toString() + action.second, ignoreCase = true
          )
        } else {
          url.equals(webView?.originalUrl + action.second, ignoreCase = true)
        }
      }

    /**
     * Called from page script; a null action is dropped. Duplicates are kept, which does not
     * change the result of any().
     */
    @JavascriptInterface
    fun addAction(selector: String, action: String?) {
      action?.let { actions.add(Pair(selector, it)) }
    }
  }

  @SuppressLint("InlinedApi")
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val context = context!!

    val dialog = Dialog(context).apply {
      requestWindowFeature(Window.FEATURE_NO_TITLE)
      setContentView(LayoutRes.aboutMkDialog)
      // Starts from the window's current attributes and then forces a centred, full-screen size.
      window?.let {
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window?.attributes)
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        it.attributes = layoutParams
      }
    }

    val bar = dialog.findViewById<ProgressBar>(IdRes.progressBar)
    val err = dialog.findViewById<View>(IdRes.errorView)
    val wbv = dialog.findViewById<WebView>(IdRes.webView)
    // Passed to the HTTP client so that the requests the client fetches carry the WebView's own
    // user agent.
    val ua = wbv?.settings!!.userAgentString
    val reloadButton = dialog.findViewById<RelativeLayout>(IdRes.reloadButton)

    val baseUrl =
      UrlProvider.getBaseUrl(context)?.let { if (it.last() == '/') it.dropLast(1) else it }
    val jsi = AboutMkJavaScriptInterface(wbv)
    val okHttpClient = HttpClientFactory.createHttpClient(ua, baseUrl, false)

    val cssUrl = UrlProvider.getStylesheetUrl(context)
    val scriptUrl = UrlProvider.getScriptUrl(context)

    // Shows the progress bar again and hides the error view before retrying the current page.
    fun reloadPage(@Suppress("UNUSED_PARAMETER") view: View) {
      bar.visibility = View.VISIBLE
      err.visibility = View.GONE
      wbv.reload()
    }

    reloadButton.setOnClickListener { view -> reloadPage(view) }

    // Destroys the WebView before dismissing. The web view client also reaches this method by
    // clicking the close button after some actions.
    fun closeDialog(@Suppress("UNUSED_PARAMETER") view: View) {
      wbv.destroy()
      dismiss()
    }

    wbv.settings.javaScriptEnabled = true
    wbv.webViewClient =
      AboutMkWebViewClient(
        bar,
        okHttpClient,
        baseUrl,
        cssUrl,
        scriptUrl,
        wbv,
        err,
        this,
        jsi,
        dialog
      )
    // Registered before loadUrl so the interface is available to the first page loaded.
    wbv.addJavascriptInterface(jsi, "HTMLOUT")
    arguments?.getString("url")?.let { wbv.loadUrl(it) }
    dialog.findViewById<View>(IdRes.closeButton).setOnClickListener { view -> closeDialog(view) }

    return dialog
  }

  companion object {
    fun newInstance(url: String): AboutMkAppFragment {
      // When UrlProvider.isDebugMode is true, debugging is enabled for every WebView in the process,
      // not just this one.
      if (UrlProvider.isDebugMode) {
        WebView.setWebContentsDebuggingEnabled(true)
      }

      val fragment = AboutMkAppFragment()
      val bundle = Bundle()
      bundle.putString("url", url)
      fragment.arguments = bundle
      return fragment
    }
  }
}
