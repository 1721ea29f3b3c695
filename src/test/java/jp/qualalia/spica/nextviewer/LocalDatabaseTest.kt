/*
 * Checks AppDatabase from two sides. Shelves, a book and an episode are saved through
 * BookshelfRepository and storyDao and read back. A version-1 file is written with raw SQL and
 * then opened through getInstance, which must carry its rows through the migrations to the current
 * schema. Every database call is blocked on from the io scheduler through io() or an explicit
 * subscribeOn.
 */
package jp.qualalia.spica.nextviewer

import android.database.sqlite.SQLiteDatabase
import app.book.storage.BookshelfRepository
import app.bookshelf.FilterPreferences
import app.story3.StoryEntity
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import jp.qualalia.spica.nextviewer.api.response.Author
import jp.qualalia.spica.nextviewer.api.response.Book
import jp.qualalia.spica.nextviewer.api.response.BookDetail
import jp.qualalia.spica.nextviewer.api.response.Bookshelf
import jp.qualalia.spica.nextviewer.data.local.story.FormatType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Room refuses the main thread, so each call runs on the io scheduler, as in the app. */
    private fun <T : Any> io(work: () -> T): T = Single.fromCallable(work).subscribeOn(Schedulers.io()).blockingGet()

    @Test
    fun bookShelfAndEpisodeSavedLocallyComeBack() {
        val database = AppDatabase.getInstance(context)
        val repository = BookshelfRepository(database, context)
        // The shelf id "1" is the one the book is saved under and listed by below.
        val shelf = Bookshelf().apply { bookshelfId = "1"; bookshelfName = "お気に入り" }
        val book = Book().apply {
            bookId = "101"; bookName = "星の旅"; bookKana = "ほしのたび"; thumbnailLargeUrl = "http://127.0.0.1/101.png"
            authors = arrayOf(Author().apply { authorName = "山田花子"; authorKana = "やまだはなこ" })
            page = BookDetail().apply { purchaseNumber = 2; availableNumber = 5; completed = false }
            lastPurchase = "2024-05-01 10:00:00"; latestRelease = "2024-04-20"
        }
        // andThen saves the shelf before the books that refer to it.
        repository.saveBookshelves(listOf(shelf)).andThen(repository.saveBooks("1", listOf(book)))
            .subscribeOn(Schedulers.io()).blockingAwait()
        io {
            // The episode's book id 101, id 7 and PV format are the keys getStory uses below, and
            // "第1話" is the name checked at the end.
            database.storyDao().insertStories(listOf(StoryEntity(101, 7, FormatType.PV, "", "", "", false, 0, "第1話", 30, 30, 24,
                false, false, 1, true, false, true, false, false, false, null, null, null, null, "", "", null, null, null)))
        }

        val shelves = repository.getBookshelves().subscribeOn(Schedulers.io()).blockingGet()
        // The first page, of up to 30 books from shelf "1", sorted by title ascending; the second
        // element of the pair is ignored.
        val (books, _) = repository.getBooksPage(0, 30, "1", FilterPreferences.SortOrder.TITLE, FilterPreferences.SortDirection.ASC)
            .subscribeOn(Schedulers.io()).blockingGet()
        val episode = io { AppDatabase.getInstance(context).storyDao().getStory(101, FormatType.PV, 7)!! }

        assertEquals(listOf("1" to "お気に入り"), shelves.map { it.bookshelfId to it.bookshelfName })
        assertEquals(listOf("星の旅"), books.map { it.bookName })
        // The nested BookDetail and the purchase time must come back with the book.
        assertEquals(2, books[0].page!!.purchaseNumber)
        assertEquals("2024-05-01 10:00:00", books[0].lastPurchase)
        assertEquals("第1話", episode.name)
    }

    @Test
    fun rowsOfTheOldestVersionSurviveTheMigrations() {
        // The file sits where the app's database lives; mkdirs creates the databases directory,
        // which may not exist yet.
        val file = context.getDatabasePath("mk_comicviewer.db").also { it.parentFile!!.mkdirs() }
        // use closes the file before AppDatabase opens it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `book` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, " +
                "`authorNames` TEXT NOT NULL, `isDownloadable` INTEGER NOT NULL, `isPurchasable` INTEGER NOT NULL, " +
                "`pagePurchasedNumber` INTEGER NOT NULL, `pageAvailableNumber` INTEGER NOT NULL, `pageIsCompleted` INTEGER NOT NULL, " +
                "`comaPurchasedNumber` INTEGER NOT NULL, `comaAvailableNumber` INTEGER NOT NULL, `comaIsCompleted` INTEGER NOT NULL, " +
                "`isUnread` INTEGER NOT NULL, `lastPurchasedDateTime` TEXT, `latestReleaseDate` TEXT, PRIMARY KEY(`id`))")
            // Stories are keyed by book, id and format, and the foreign key deletes them along
            // with their book.
            db.execSQL("CREATE TABLE `story` (`bookId` INTEGER NOT NULL, `exId` INTEGER NOT NULL, `formatType` INTEGER NOT NULL, " +
                "`name` TEXT NOT NULL, `unitPoint` INTEGER NOT NULL, `point` INTEGER NOT NULL, `pages` INTEGER NOT NULL, `no` INTEGER NOT NULL, " +
                "`isPurchased` INTEGER NOT NULL, `isPurchasable` INTEGER NOT NULL, `isDownloadable` INTEGER NOT NULL, " +
                "`isPointBack` INTEGER NOT NULL, `isAvailableSample` INTEGER NOT NULL, `sampleType` TEXT, `expiredDate` TEXT, " +
                "`discountStartDateTime` TEXT, `discountEndDateTime` TEXT, PRIMARY KEY(`bookId`, `exId`, `formatType`), " +
                "FOREIGN KEY(`bookId`) REFERENCES `book`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            // Fifteen values, one for each column of the old book table.
            db.execSQL("INSERT INTO book VALUES (5, '古い本', 'http://127.0.0.1/5.png', '著者', 1, 1, 3, 9, 0, 0, 0, 0, 1, " +
                "'2020-01-02 03:04:05', '2020-01-01')")
            // The story is read back with FormatType.PV from format value 1.
            db.execSQL("INSERT INTO story VALUES (5, 50, 1, '古い話', 40, 40, 20, 3, 1, 0, 1, 0, 0, NULL, NULL, NULL, NULL)")
            // Setting user_version to 1 makes the database open as version 1 and run every
            // migration from there.
            db.version = 1
        }

        val database = AppDatabase.getInstance(context)
        val book = io { database.bookDao().get(5)!! }
        val story = io { database.storyDao().getStory(5, FormatType.PV, 50)!! }

        assertEquals("古い本", book.name)
        assertEquals(3, book.pagePurchasedNumber)
        // Columns added by the migrations read as empty or null for old rows: no shelf ids, and no
        // sample page count.
        assertEquals(emptyList<String>(), book.bookshelfIds)
        assertEquals("古い話", story.name)
        assertEquals(null, story.sampleNumberOfPages)
        // The bookshelf table exists after the migrations but holds no rows.
        assertEquals(emptyList<Any>(), io { database.bookshelfDao().getAll() })
    }
}
