/*
 * Declares a callback that receives an optional key and a list of strings.
 */
package app.bookshelf

interface ResultCallback {
    fun onResult(key: String?, values: List<String>)
}
