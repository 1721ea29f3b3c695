/*
 * Checks syncBookshelves, which copies the logged-in user's shelves and books from server() into
 * the local tables read through BookshelfRepository. It returns null when the sync succeeds and
 * the failure when it does not. localBooks reads the first page of up to 30 books of one shelf,
 * sorted by title ascending, blocking on the io scheduler.
 */
package jp.qualalia.spica.nextviewer

import app.book.storage.BookshelfRepository
import app.bookshelf.FilterPreferences
import errors.ApiException
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BookshelfSyncTest {
    private val context = RuntimeEnvironment.getApplication()
    private val local by lazy { BookshelfRepository(AppDatabase.getInstance(context), context) }

    @Before
    fun startServer() {
        server().reset()
    }

    private fun localBooks(shelfId: String) =
        local.getBooksPage(0, 30, shelfId, FilterPreferences.SortOrder.TITLE, FilterPreferences.SortDirection.ASC)
            .subscribeOn(Schedulers.io()).blockingGet().first

    @Test
    fun syncCopiesTheServersShelvesAndBooksIntoTheLocalTables() {
        logIn()
        // A null result means the sync finished without error, so the local tables can be read
        // straight away.
        assertEquals(null, syncBookshelves())

        val shelves = local.getBookshelves().subscribeOn(Schedulers.io()).blockingGet()
        assertEquals(listOf("すべて", "お気に入り"), shelves.map { it.bookshelfName })
        assertEquals(listOf("海辺の町", "星の旅"), localBooks("0").map { it.bookName })
        // Shelf "1" must hold exactly one book; single() fails the test if it holds none or more
        // than one.
        val favourite = localBooks("1").single()
        assertEquals("星の旅", favourite.bookName)
        assertEquals(1, favourite.page!!.purchaseNumber)
        assertEquals(true, favourite.downloadable)
    }

    @Test
    fun aRefusedSyncReachesTheCaller() {
        logIn("token-nobody")
        // A refused login does not throw here; the ApiException comes back as the return value,
        // carrying the server's code.
        assertEquals("E900", (syncBookshelves() as ApiException).code)
    }
}
