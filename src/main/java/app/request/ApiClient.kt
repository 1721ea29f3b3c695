package app.request

/**
 * Sends requests and passes their result to a callback.
 */
object ApiClient {
    fun send(request: k.s_2, callback: (r.a_2<o.a_2, k.l_2>) -> Unit) {
        // Only the third callback argument is forwarded; the first two are ignored.
        o.b.c(request) { _, _, result ->
            callback(result)
        }
    }

    /**
     * params may be null and is passed to j.b.a as is.
     */
    fun requestPath(path: String, params: List<Pair<String, Any>>?, callback: (r.a_2<o.a_2, k.l_2>) -> Unit) {
        return send(request = j.b.a(path, params), callback)
    }
}
