/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package jp.qualalia.spica.nextviewer.main

import androidx.appcompat.app.AppCompatActivity

/** The home screen; the stand-in has only the result code that screens return to it with. */
class MainActivity : AppCompatActivity() {
    companion object {
        val resultOkCode: Int
            get() = 101
    }
}
