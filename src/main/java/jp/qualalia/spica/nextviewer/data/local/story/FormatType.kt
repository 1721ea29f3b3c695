/*
 * Two story format codes, which toString renders as "fv" and "pv".
 */
package jp.qualalia.spica.nextviewer.data.local.story

enum class FormatType {
    FV,
    PV,
    ;

    override fun toString() : String {
        return when(this) {
            FV -> "fv"
            PV -> "pv"
        }
    }
}
