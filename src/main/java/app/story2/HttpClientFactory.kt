package app.story2

import android.webkit.CookieManager
import jp.qualalia.spica.nextviewer.loginandresistration.LoginFragment
import jp.qualalia.spica.nextviewer.search.SearchFragment
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import za.b0_2
import za.l_2
import za.m_2
import za.q_2
import za.u_2
import za.t_2
import za.w_2
import za.z_2

object HttpClientFactory {

    // ── Internal types ────────────────────────────────────────────────────────────

    class WebviewCookieJar : m_2 {
        val cookieManager: CookieManager = CookieManager.getInstance()

        /**
         * Each cookie is written separately under the request URL. A null URL or a null list
         * writes nothing.
         */
        override fun a(url: t_2?, cookies: MutableList<l_2>?) {
            if (url == null) return
            val urlString = url.toString()
            cookies?.forEach { cookie ->
                cookieManager.setCookie(urlString, cookie.toString())
            }
        }

        override fun b(url: t_2?): MutableList<l_2> {
            val result = mutableListOf<l_2>()
            if (url == null) return result

            val urlString = url.toString()
            val raw = cookieManager.getCookie(urlString)
            if (raw != null) {
                // CookieManager returns all cookies as one "a=1; b=2" string. Each piece is parsed
                // back, and pieces for which l_2.e returns null are skipped.
                for (header in raw.split(";")) {
                    l_2.e(url, header)?.let(result::add)
                }
            }
            return result
        }
    }

    // ── Base client (created once) ────────────────────────────────────────────────

    private var client: w_2? = w_2.b()
        .d(20, TimeUnit.SECONDS)
        .i(15, TimeUnit.SECONDS)
        .l(15, TimeUnit.SECONDS)
        .f(false)
        .g(false)
        .j(true)
        .b()

    // ── Public factory ────────────────────────────────────────────────────────────

    /**
     * @param userAgent Custom User-Agent string
     * @param origin Value for the Origin header
     * @param enableCookies When true, reuses Android WebView's cookie store
     */
    fun createHttpClient(userAgent: String, origin: String?, enableCookies: Boolean = true): w_2 {
        // CookieManager rejects cookies unless acceptance is turned on. The setting applies to the
        // whole process, not just this client.
        if (enableCookies) {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers

        val sslContext: SSLContext = SSLContext.getInstance("SSL")
        sslContext.init(null, trustManagers, null)
        val factory = sslContext.socketFactory

        // Each call starts from the shared client. userAgent and origin are captured per call by
        // the header lambda.
        val builder = client!!.r()
            .k(factory, trustManagers[0] as X509TrustManager)
            .a { chain -> addBrowserHeaders(userAgent, origin, chain) }

        if (enableCookies) {
            builder.e(WebviewCookieJar())
        }

        return builder.b()
    }

    // ── Private helpers ───────────────────────────────────────────────────────────

    private fun addBrowserHeaders(userAgent: String, origin: String?, chain: u_2.a_2): b0_2 {
        // Every request sent through this client gets these headers, which look like a WebView
        // page request with the given User-Agent and Origin.
        val request = chain.request().h()
            .a("User-Agent", userAgent)
            .a("Origin", origin)
            .a("Cache-Control", "max-age=0")
            .a("Upgrade-Insecure-Requests", "1")
            .a("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
            .a("Accept-Language", "ja,en-US;q=0.9,en;q=0.8")
            .a("X-Requested-With", "mk.comicviewer")
            .a("X-MgKing-WebView", "true")
            .b()

        return chain.c(request)
    }

    // ── Body builder helpers ──────────────────────────────────────────────────────

    /**
     * Builds a form-encoded body, skipping the action and method fields.
     */
    fun buildLoginBody(mkForm: LoginFragment.JavaScriptInterface.UrlRules): q_2? {
        val fields = mkForm.formData
        // An empty form returns null rather than an empty body, so callers must handle null.
        if (fields.isEmpty()) return null

        val builder = q_2.a_2()

        // "action" and "method" describe the form itself rather than submitted data, so they are
        // excluded in any letter case.
        fields.entries
            .filter { (key, _) ->
                !key.equals("action", ignoreCase = true) &&
                    !key.equals("method", ignoreCase = true)
            }
            .forEach { (key, value) ->
                builder.a(key, value)
            }

        return builder.b()
    }

    /**
     * Applies the same filtering as buildLoginBody to the search form's fields.
     */
    fun buildSearchBody(mkForm: SearchFragment.JavaScriptInterface.FormData): q_2? {
        val fields = mkForm.formFields
        if (fields.isEmpty()) return null

        val builder = q_2.a_2()

        fields.entries
            .filter { (key, _) ->
                !key.equals("action", ignoreCase = true) &&
                    !key.equals("method", ignoreCase = true)
            }
            .forEach { (key, value) ->
                builder.a(key, value)
            }

        return builder.b()
    }

    /**
     * Returns a new, empty request builder.
     */
    fun newRequestBuilder(): z_2.a_2 = z_2.a_2()
}
