/*
 * Stand-in for the class of the same path in src/main/java, which another area is still bringing
 * in: it is compiled only while that file is not built (absent, or listed in tools/not-built.txt;
 * see stubs/pending/README.md), with only what the episode list calls, doing the same work.
 */
package app.settings

import app.request.NoOpViewerCallbacks
import java.io.Serializable

/** The viewer's listener for the next and previous episode. */
class JalnoTiaPlugin : NoOpViewerCallbacks(), Serializable
