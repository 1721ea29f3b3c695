/*
 * Builds URIs with extra query parameters and recognizes app-specific invoke and register-complete
 * links by substring match.
 */
package app.story2

import android.net.Uri
import app.config.AppResources
import java.util.Collections
import java.util.LinkedHashSet

object UriHelper {
    /**
     * Append a new query parameter to the query parameters of the target uri and return a new uri.
     */
    fun withQueryParams(uri: Uri, vararg keyAndValues: String): Uri {
        val buildUrl = Uri.Builder()
            .scheme(uri.scheme)
            .authority(uri.authority)
            .encodedPath(uri.encodedPath)
            .encodedFragment(uri.encodedFragment)
        // Existing parameters are re-added first in their original order, keeping every value of a
        // repeated name.
        queryParameterNames(uri).forEach { name ->
            uri.getQueryParameters(name).forEach { value ->
                buildUrl.appendQueryParameter(name, value)
            }
        }
        // Arguments are read as key and value pairs, and size / 2 truncates: with three arguments
        // only the first pair is added, and an empty list gives the empty range 0..-1.
        for (i in 0..((keyAndValues.size / 2)-1)) {
            buildUrl.appendQueryParameter(
                keyAndValues[i*2] as String,
                keyAndValues[i*2+1] as String
            )
        }
        return buildUrl.build()
    }

    private fun queryParameterNames(uri: Uri): Set<String> {
        if (uri.isOpaque) {
            throw UnsupportedOperationException("This isn't a hierarchical URI.")
        }
        
        val query: String? = uri.encodedQuery ?: return emptySet()
        val names = LinkedHashSet<String>()
        
        // In each &-separated segment the name ends at its first '=' or at the segment end, so for
        // "a=1&b&a=2" the names are a, b and a, and the set keeps {a, b}.
        var start = 0
        do {
            var next = query!!.indexOf('&', start)
            if (next == -1) {
                next = query.length
            }
            
            var separator = query.indexOf('=', start)
            if (separator > next || separator == -1) {
                separator = next
            }
            
            val name = query.substring(start, separator)
            names.add(Uri.decode(name))
            
            // Move start to the next parameter.
            start = next + 1
        } while (start < query.length)
        
        return Collections.unmodifiableSet(names)
    }
    
    fun isInvokeUri(uri: Uri?): Boolean {
        if (uri == null) return false
        // Matches the prefix anywhere in the string, not only at the start.
        return uri.toString().contains("${AppResources.viewerScheme}://invoke?")
    }

    fun isRegisterCompleteUri(uri: Uri?): Boolean {
        if (uri == null) return false
        return uri.toString().contains("${AppResources.webviewScheme}://register_complete?")
    }
}
