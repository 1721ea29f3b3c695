/*
 * Lets a path string start a GET, POST or PUT through HttpClient, with optional parameter pairs.
 */
package app.http

fun String.httpGet(parameters: List<Pair<String, Any?>>?) = HttpClient.get(this, parameters)
fun String.httpPost(parameters: List<Pair<String, Any?>>?) = HttpClient.post(this, parameters)
fun String.httpPut(parameters: List<Pair<String, Any?>>?) = HttpClient.put(this, parameters)
