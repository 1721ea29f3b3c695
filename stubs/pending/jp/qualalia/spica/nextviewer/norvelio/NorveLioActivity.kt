/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package jp.qualalia.spica.nextviewer.norvelio

import jp.co.brirovia.android.nextviewer.core.End

/** The screen the viewer opens at the end of an episode. */
class NorveLioActivity : End()
