/*
 * Room database holding book, story and bookshelf entities at schema version 5, with type
 * converters for the non-primitive fields. getInstance opens the database file with four
 * registered migrations. These chain versions 1 through 5, so a file at any older version is
 * upgraded one step at a time. For example, a version 2 file runs 2→3, then 3→4, then 4→5. The
 * abstract DAO accessors are implemented by Room.
 */
package jp.qualalia.spica.nextviewer

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.book.storage.Book2
import app.book.storage.BookDao
import app.book.storage.BookshelfDao
import app.book.storage.BookshelfEntity
import app.book.storage.DateTimeConverter
import app.book.storage.LocalDateConverter
import app.book.storage.StringListConverter
import app.story3.FormatTypeConverters
import app.story3.SampleTypeConverters
import app.story3.StoryDao
import app.story3.StoryEntity

/**
 * Raising this version requires a matching Migration in getInstance; by default Room refuses to
 * open a file that has no migration path to this version.
 */
@Database(
		entities = [
			Book2::class,
			StoryEntity::class,
			BookshelfEntity::class
		], version = 5
)
@TypeConverters(
		FormatTypeConverters::class,
		SampleTypeConverters::class,
		DateTimeConverter::class,
		LocalDateConverter::class,
		StringListConverter::class
)
abstract class AppDatabase : RoomDatabase() {

	companion object {

		/**
		 * SQLite requires a default when adding a NOT NULL column, so every existing row receives
		 * 0 here.
		 */
		private val migration1To2 = object : Migration(1, 2) {
			override fun migrate(database: SupportSQLiteDatabase) {
				database.execSQL("ALTER TABLE `book` ADD COLUMN `isConcatenateImage` INTEGER NOT NULL default 0")
			}
		}

		private val migration2To3 = object : Migration(2, 3) {
			override fun migrate(database: SupportSQLiteDatabase) {
				database.execSQL("ALTER TABLE `book` ADD COLUMN `kana` TEXT NOT NULL default ''")
				database.execSQL("ALTER TABLE `book` ADD COLUMN `authorKana` TEXT NOT NULL default ''")
			}
		}

		private val migration3To4 = object : Migration(3, 4) {
			override fun migrate(database: SupportSQLiteDatabase) {
				// IF NOT EXISTS keeps this step from failing when the bookshelf table is already
				// present.
				database.execSQL("CREATE TABLE IF NOT EXISTS `bookshelf` (`id` INTEGER NOT NULL default 0, `name` TEXT NOT NULL default '', PRIMARY KEY(id))")
				database.execSQL("ALTER TABLE `book` ADD COLUMN `bookshelf_ids` TEXT NOT NULL default ''")
			}
		}

		private val migration4To5 = object : Migration(4, 5) {

			override fun migrate(database: SupportSQLiteDatabase) {
				// After migrating, Room checks that each table matches its entity, so every column
				// name, type and nullability added here must agree with StoryEntity.
				database.execSQL("ALTER TABLE `story` ADD COLUMN `publisherNames` TEXT NOT NULL default ''")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `tagNames` TEXT NOT NULL default ''")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `bookSummary` TEXT NOT NULL default ''")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `favorite` INTEGER NOT NULL default 0")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `storySummary` TEXT NOT NULL default ''")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `thumbnailUrl` TEXT NOT NULL default ''")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `newArrival` INTEGER NOT NULL default 0")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `precedeRelease` INTEGER NOT NULL default 0")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `isSampleInfo` INTEGER NOT NULL default 0")
				// These three columns are nullable with a null default, so existing stories get no
				// sample page count or sample dates.
				database.execSQL("ALTER TABLE `story` ADD COLUMN `sampleNumberOfPages` INTEGER default null")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `sampleStartDateTimestamp` TEXT default null")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `sampleEndDateTimestamp` TEXT default null")
				database.execSQL("ALTER TABLE `story` ADD COLUMN `contentType` INTEGER NOT NULL default 0")
			}
		}

		/**
		 * Every call builds a new database object; nothing here caches it.
		 */
		fun getInstance(context: Context): AppDatabase {
			return Room.databaseBuilder(context, AppDatabase::class.java, "mk_comicviewer.db")
					.addMigrations(migration1To2, migration2To3, migration3To4, migration4To5)
					.build()
		}
	}

	abstract fun bookDao(): BookDao

	abstract fun bookshelfDao(): BookshelfDao

	abstract fun storyDao(): StoryDao
}
