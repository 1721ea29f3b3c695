/*
 * Opens the Viewer activity on episode 2001 of the content server and checks what it shows, what
 * it stores under the cache directory, and which error dialogs it raises. Before each test the
 * server is reset and disk space is registered for the cache directory. open() builds the launch
 * intent. shownPage() polls until the reader's view draws an opaque, non-black centre, and
 * errorMessage() polls for the latest AlertDialog's message. The tests cover streaming, reopening
 * a download offline, a missing downloaded file, a restored bookmark, two launch failures, and a
 * ticket renewed mid-read.
 */
package jp.qualalia.spica.nextviewer

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.widget.FrameLayout
import app.book.ViewInfoRepository
import app.bookmark.BookmarkStoreProvider
import app.comic.reader.DownloadProgressFragment
import app.request.PlaybackMode
import app.request.ViewerIds
import app.story2.ViewerLauncher2
import com.fasterxml.jackson.databind.node.ObjectNode
import jp.co.brirovia.android.nextviewer.core.Viewer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/** The viewer from the intent that app.story2.ViewerLauncher2 builds, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the "$number+ofu-$number" unique id that episodeOfTheContentServer(2001) puts in the
     * intent.
     */
    private val uniqueId = "2001+ofu-2001"
    /**
     * As a getter it builds a new File on each read, the folder where the episode's files land.
     */
    private val content get() = File(app.cacheDir, "content/$uniqueId")

    @Before
    fun startServer() {
        // Resetting keeps server state from one test, such as tickets marked expired, out of the
        // next.
        server().reset()
        ShadowStatFs.registerStats(app.cacheDir, 1_000_000, 900_000, 900_000)
    }

    /**
     * Extras run last, so they can override or remove any extra set above.
     */
    private fun open(mode: PlaybackMode, ticket: String = "tk-2001", extras: Intent.() -> Unit = {}): Viewer {
        val intent = episodeOfTheContentServer(2001, "2", mode)
            .putExtra("param_ticket", ticket)
            .putExtra("start_page", 1)
            .apply(extras)
        return Robolectric.buildActivity(Viewer::class.java, intent).setup().get()
    }

    /** What the page reader's view shows, once it shows a page (the page is fitted to the view). */
    private fun shownPage(viewer: Viewer) = awaitMain {
        // The first child is null until the reader adds its view, and its width stays 0 until
        // layout, so polling continues until both hold.
        val view = viewer.findViewById<FrameLayout>(ViewerIds.CONTENT_FRAME).getChildAt(0)?.takeIf { it.width > 0 }
        view?.let { Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888).apply { it.draw(Canvas(this)) } }
            ?.takeIf { it.center().let { c -> Color.alpha(c) == 255 && c != Color.BLACK } }
    }

    private fun Bitmap.center() = getPixel(width / 2, height / 2)

    /**
     * Returns once a dialog with a non-empty message exists, so it also waits for a failure that
     * comes later.
     */
    private fun errorMessage() = awaitMain { (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).message?.toString()?.takeIf { m -> m.isNotEmpty() } } }

    private fun shadowOf(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog)

    @Test
    fun streamingShowsPageOneAndTheReaderFetchesTheRest() {
        val page = shownPage(open(PlaybackMode.STREAMING))
        assertEquals(0xff3060c0.toInt(), page.center())
        val all = listOf("c0001", "c0002", "c0003", "c0004")
        // Streaming shows page one before the rest arrive, so this polls until all four files are
        // present.
        assertEquals(all, awaitMain { content.list()!!.sorted().takeIf { it == all } })
    }

    @Test
    fun downloadedEpisodeOpensOffline() {
        val downloaded = open(PlaybackMode.DOWNLOAD)
        shownPage(downloaded)
        assertEquals(listOf("c0001", "c0002", "c0003", "c0004"), content.list()!!.sorted())
        downloaded.finish()

        // With no ticket or obfuid and PlaybackMode.NONE, the only source for the page is the
        // files the first viewer downloaded.
        val page = shownPage(open(PlaybackMode.NONE, ticket = "") { putExtra("param_obfuid", "") })
        assertEquals(0xff3060c0.toInt(), page.center())
    }

    @Test
    fun offlineOpenWithAMissingFileIsRefused() {
        shownPage(open(PlaybackMode.DOWNLOAD)).also { assertTrue(File(content, "c0003").delete()) }

        val viewer = open(PlaybackMode.NONE, ticket = "") { putExtra("param_obfuid", "") }
        assertEquals("オフラインでは開けません。ダウンロードしてからお試しください。(702)", errorMessage())
        assertFalse(File(content, "c0003").exists())
        assertEquals(0, viewer.findViewById<FrameLayout>(ViewerIds.CONTENT_FRAME).childCount)
    }

    @Test
    fun savedReadingPositionIsRestored() {
        // Bookmarks page 4 of this unique id, so the reader should open there, not at start_page
        // 1, and show a different centre colour from page one.
        BookmarkStoreProvider.getInstance().save(app, uniqueId, 4, 0)
        val page = shownPage(open(PlaybackMode.STREAMING))
        assertEquals(0xffc0c030.toInt(), page.center())
    }

    @Test
    fun launchWithoutViewModeIsALaunchError() {
        open(PlaybackMode.STREAMING) { removeExtra("param_view_mode") }
        assertEquals("ビューアを起動できませんでした。(007)", errorMessage())
    }

    @Test
    fun expiredTicketIsRefusedByTheContentServer() {
        open(PlaybackMode.STREAMING, ticket = "tk-2001-old")
        assertEquals("閲覧期限が切れました。もう一度開き直してください。(0401)", errorMessage())
        // No header file is written for the refused ticket.
        assertFalse(File(app.cacheDir, "header/$uniqueId/64kb_QVGA_h").exists())
    }

    @Test
    fun ticketThatExpiresWhileReadingIsRenewed() {
        logIn()
        val info = await(ViewInfoRepository(app).loadViewInfo(xid(1001)))
        // Uri.encode keeps the check id intact as a query value.
        val link = Uri.parse("nextviewer://invoke?p0=${info.ticket}&p1=${info.ofuId}&p2=${Uri.encode(info.checkId)}&p3=${info.mode}&p5=${info.nextId}&p10=0&p22=1")
        val viewer = Robolectric.buildActivity(Viewer::class.java, ViewerLauncher2.buildIntentFromUri(app, link)).setup().get()
        // the first three files come with the ticket; the reader asks for the rest once the main looper runs again
        val content = File(app.cacheDir, "content/${info.checkId}")
        awaitMain { viewer.stateFragment as? DownloadProgressFragment }
        // poll() without a step leaves the main looper idle, so only the app's threads run while
        // p0003 is awaited.
        poll { File(content, "p0003").takeIf { it.exists() } }
        // Every ticket the server knows is marked expired before the reader asks for the remaining
        // files.
        for (ticket in server().state.withArray("content_tickets")) (ticket as ObjectNode).put("expired", true)

        assertEquals(0xff3060c0.toInt(), shownPage(viewer).center())
        awaitMain { File(content, "p0004").takeIf { it.exists() } }
        // The assert expects the content manager to hold the renewed ticket, the first ticket with
        // "-2" appended.
        assertEquals("${info.ticket}-2", viewer.contentManager!!.tag)
    }
}
