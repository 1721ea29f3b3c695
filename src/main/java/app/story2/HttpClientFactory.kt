/*
 * Builds OkHttp clients that send browser-like requests. Each call to createHttpClient derives a
 * client from one shared base client and gives it an SSLContext built from the platform's default
 * trust managers. It also adds an interceptor that appends fixed browser-style headers and can
 * plug in a cookie jar backed by the WebView CookieManager, so HTTP calls and WebViews share
 * cookies. The base client does not follow redirects, so callers receive 3xx responses themselves.
 * The body helpers turn form maps captured from the login and search pages into form-encoded
 * bodies, dropping action and method keys.
 */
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
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpClientFactory {

    // ── Internal types ────────────────────────────────────────────────────────────

    class WebviewCookieJar : CookieJar {
        /**
         * The process-wide CookieManager instance, so every jar created here writes to and reads
         * from the same store that WebViews use.
         */
        val cookieManager: CookieManager = CookieManager.getInstance()

        /**
         * Each cookie is written back in its Set-Cookie form through Cookie.toString, keyed by the
         * full request URL; a null url or null list stores nothing.
         */
        override fun saveFromResponse(url: HttpUrl?, cookies: MutableList<Cookie>?) {
            if (url == null) return
            val urlString = url.toString()
            cookies?.forEach { cookie ->
                cookieManager.setCookie(urlString, cookie.toString())
            }
        }

        /**
         * Returns an empty list for a null url or when the store has no cookie for the URL, so the
         * request then goes out without a Cookie header.
         */
        override fun loadForRequest(url: HttpUrl?): MutableList<Cookie> {
            val result = mutableListOf<Cookie>()
            if (url == null) return result

            val urlString = url.toString()
            val raw = cookieManager.getCookie(urlString)
            if (raw != null) {
                // CookieManager returns all cookies as one "a=1; b=2" string. Each piece is parsed
                // back, and pieces for which Cookie.parse returns null are skipped.
                for (header in raw.split(";")) {
                    Cookie.parse(url, header)?.let(result::add)
                }
            }
            return result
        }
    }

    // ── Base client (created once) ────────────────────────────────────────────────

    private var client: OkHttpClient? = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build()

    // ── Public factory ────────────────────────────────────────────────────────────

    /**
     * @param userAgent Custom User-Agent string
     * @param origin Value for the Origin header
     * @param enableCookies When true, reuses Android WebView's cookie store
     */
    fun createHttpClient(userAgent: String, origin: String?, enableCookies: Boolean = true): OkHttpClient {
        if (enableCookies) {
            // Turning acceptance on for the global CookieManager affects every WebView in the
            // process, not only this client.
            CookieManager.getInstance().setAcceptCookie(true)
        }

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initialising with a null KeyStore makes the factory use the platform's default trust
        // store, so certificates are checked against the system roots.
        trustManagerFactory.init(null as KeyStore?)
        val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers

        val sslContext: SSLContext = SSLContext.getInstance("SSL")
        // A fresh SSLContext is built on each call; key managers and the random source are left
        // null, so their defaults apply.
        sslContext.init(null, trustManagers, null)
        val factory = sslContext.socketFactory

        // newBuilder keeps the base timeouts and redirect settings and shares the base connection
        // pool and dispatcher; the cast expects the first default trust manager to be an
        // X509TrustManager, which OkHttp needs alongside the socket factory.
        val builder = client!!.newBuilder()
            .sslSocketFactory(factory, trustManagers[0] as X509TrustManager)
            .addInterceptor { chain -> addBrowserHeaders(userAgent, origin, chain) }

        // Without this the client keeps the base client's default jar, OkHttp's no-op jar, so no
        // cookies are sent or stored.
        if (enableCookies) {
            builder.cookieJar(WebviewCookieJar())
        }

        return builder.build()
    }

    // ── Private helpers ───────────────────────────────────────────────────────────

    private fun addBrowserHeaders(userAgent: String, origin: String?, chain: Interceptor.Chain): Response {
        // addHeader appends rather than replaces, so a header the caller already put on the
        // request, such as its own Accept, is sent twice; Origin is left out entirely when origin
        // is null.
        val request = chain.request().newBuilder()
            .addHeader("User-Agent", userAgent)
            .apply { if (origin != null) addHeader("Origin", origin) }
            .addHeader("Cache-Control", "max-age=0")
            .addHeader("Upgrade-Insecure-Requests", "1")
            .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
            .addHeader("Accept-Language", "ja,en-US;q=0.9,en;q=0.8")
            .addHeader("X-Requested-With", "mk.comicviewer")
            .addHeader("X-MgKing-WebView", "true")
            .build()

        return chain.proceed(request)
    }

    // ── Body builder helpers ──────────────────────────────────────────────────────

    /**
     * Builds a form-encoded body, skipping the action and method fields.
     */
    fun buildLoginBody(mkForm: LoginFragment.JavaScriptInterface.UrlRules): FormBody? {
        val fields = mkForm.formData
        // An empty map gives null so callers can tell there is no form; a map holding only action
        // and method keys still gives a non-null, empty body.
        if (fields.isEmpty()) return null

        val builder = FormBody.Builder()

        // Example: {action=/login, user=a, Method=post, pass=b} yields the body user=a&pass=b,
        // because keys are compared ignoring case and FormBody URL-encodes each pair.
        fields.entries
            .filter { (key, _) ->
                !key.equals("action", ignoreCase = true) &&
                    !key.equals("method", ignoreCase = true)
            }
            .forEach { (key, value) ->
                builder.add(key, value)
            }

        return builder.build()
    }

    /**
     * Same filtering as buildLoginBody, applied to the search form's formFields; an empty map
     * likewise gives null.
     */
    fun buildSearchBody(mkForm: SearchFragment.JavaScriptInterface.FormData): FormBody? {
        val fields = mkForm.formFields
        if (fields.isEmpty()) return null

        val builder = FormBody.Builder()

        fields.entries
            .filter { (key, _) ->
                !key.equals("action", ignoreCase = true) &&
                    !key.equals("method", ignoreCase = true)
            }
            .forEach { (key, value) ->
                builder.add(key, value)
            }

        return builder.build()
    }

    /**
     * Returns a new, empty request builder.
     */
    fun newRequestBuilder(): Request.Builder = Request.Builder()
}
