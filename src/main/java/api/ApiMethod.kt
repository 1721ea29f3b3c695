/*
 * Chooses the HTTP method that ApiClient.call sends with; only POST differs from GET.
 */
package api

enum class ApiMethod {
    GET, POST
}
