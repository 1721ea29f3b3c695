/*
 * Sample kinds of a story, each with a fixed integer code from NORMAL 0 to ACTUALLY 4.
 */
package app.story3

enum class SampleType {
    NORMAL,
    SAMPLE,
    JIKKURI,
    IKKINI,
    ACTUALLY;


    fun code(): Int {
        return when (this) {
            NORMAL -> 0
            SAMPLE -> 1
            JIKKURI -> 2
            IKKINI -> 3
            ACTUALLY -> 4
        }
    }
}
