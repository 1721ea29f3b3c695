/*
 * Backs the app's database. createOpenHelper gives SQLite a RoomOpenHelper whose delegate creates
 * the book, story and bookshelf tables in a new file, turns foreign keys on at each open, and
 * checks a migrated file against the expected schema table by table. Each DAO getter builds its
 * DAO on the first call and returns that same instance afterwards. The three table names recur in
 * the CREATE statements, dropAllTables, onValidateSchema, the invalidation tracker and
 * clearAllTables, so adding or renaming a table means changing each of them.
 */
package jp.qualalia.spica.nextviewer;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.book.storage.BookDao;
import app.book.storage.BookDaoImpl;
import app.book.storage.BookshelfDao;
import app.book.storage.BookshelfDaoImpl;
import app.story3.StoryDao;
import app.story3.StoryDaoImpl;

/**
 * Written by hand in the shape that Room's compiler (2.6.x) generates, since this build runs no
 * annotation processor: Room.databaseBuilder loads it by the name AppDatabase + "_Impl". The
 * schema below is the one the entities Book2, StoryEntity and BookshelfEntity describe (the
 * columns the DAO implementations read and write); a database that an older version migrated is
 * checked against it.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO is built lazily by its getter under the database's lock and then read without the
   * lock. Volatile makes a DAO built on one thread fully visible to a later unlocked read on
   * another thread.
   */
  private volatile BookDao _bookDao;

  private volatile BookshelfDao _bookshelfDao;

  private volatile StoryDao _storyDao;

  /**
   * RoomDatabase calls this while it is set up from the builder's configuration. Every later query
   * opens its connection through the helper returned here.
   */
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 5 is the schema version. A file at a lower version goes through the builder's migrations
    // and then onValidateSchema; a new file gets createAllTables and onCreate. The two strings
    // after the delegate are the identity hash and the legacy hash. RoomOpenHelper compares them
    // with the hash stored in room_master_table and fails the open when they differ.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each column here must agree with its entry in _columnsBook: NOT NULL pairs with notNull
        // true, and id, the only key column, pairs with key position 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `book` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `kana` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `authorNames` TEXT NOT NULL, `authorKana` TEXT NOT NULL, `isDownloadable` INTEGER NOT NULL, `isPurchasable` INTEGER NOT NULL, `isConcatenateImage` INTEGER NOT NULL, `pagePurchasedNumber` INTEGER NOT NULL, `pageAvailableNumber` INTEGER NOT NULL, `pageIsCompleted` INTEGER NOT NULL, `comaPurchasedNumber` INTEGER NOT NULL, `comaAvailableNumber` INTEGER NOT NULL, `comaIsCompleted` INTEGER NOT NULL, `isUnread` INTEGER NOT NULL, `lastPurchasedDateTime` TEXT, `latestReleaseDate` TEXT, `bookshelf_ids` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // The key is bookId, exId, formatType in that order, which positions 1, 2 and 3 in
        // _columnsStory record. ON DELETE CASCADE acts only while foreign_keys is on, which onOpen
        // sets. Deleting book row 7 then deletes every story row with bookId 7, and a story row
        // whose bookId has no book row is refused.
        db.execSQL("CREATE TABLE IF NOT EXISTS `story` (`bookId` INTEGER NOT NULL, `exId` INTEGER NOT NULL, `formatType` INTEGER NOT NULL, `publisherNames` TEXT NOT NULL, `tagNames` TEXT NOT NULL, `bookSummary` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `contentType` INTEGER NOT NULL, `name` TEXT NOT NULL, `unitPoint` INTEGER NOT NULL, `point` INTEGER NOT NULL, `pages` INTEGER NOT NULL, `newArrival` INTEGER NOT NULL, `precedeRelease` INTEGER NOT NULL, `no` INTEGER NOT NULL, `isPurchased` INTEGER NOT NULL, `isPurchasable` INTEGER NOT NULL, `isDownloadable` INTEGER NOT NULL, `isPointBack` INTEGER NOT NULL, `isAvailableSample` INTEGER NOT NULL, `isSampleInfo` INTEGER NOT NULL, `sampleNumberOfPages` INTEGER, `sampleStartDateTimestamp` TEXT, `sampleEndDateTimestamp` TEXT, `sampleType` TEXT, `storySummary` TEXT NOT NULL, `thumbnailUrl` TEXT NOT NULL, `expiredDate` TEXT, `discountStartDateTime` TEXT, `discountEndDateTime` TEXT, PRIMARY KEY(`bookId`, `exId`, `formatType`), FOREIGN KEY(`bookId`) REFERENCES `book`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS `bookshelf` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table keeps the identity hash of the schema the file was built with. The
        // string written below must equal the identity hash passed to RoomOpenHelper, or the next
        // open fails its identity check.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6fa9a7ce4c40ab3738e53eaa996097c6')");
      }

      // Runs on a destructive migration, which RoomOpenHelper uses only when the builder allows it
      // and no migration path covers the versions; createAllTables follows. The callbacks hear of
      // it only after the tables are gone.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `book`");
        db.execSQL("DROP TABLE IF EXISTS `story`");
        db.execSQL("DROP TABLE IF EXISTS `bookshelf`");
        // mCallbacks is read once into a local. It is null when the builder registered no
        // callback, so each callback loop checks for null first.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Only a newly created file reaches here, after createAllTables.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Drops Room's full-text-search sync triggers before any migration step runs.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected TableInfo of each table, reads the real one with TableInfo.read, and
      // compares them in the order book, story, bookshelf. It returns at the first mismatch, with
      // both descriptions in the message. RoomOpenHelper turns a false result into an exception,
      // so a migration that leaves any column or foreign key different stops the database from
      // opening.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The Column arguments are name, declared type, notNull, position in the primary key (0
        // for a column outside it), default value, and origin. The capacity 19 is the column count
        // of the book CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsBook = new HashMap<String, TableInfo.Column>(19);
        _columnsBook.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("kana", new TableInfo.Column("kana", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("thumbnailUrl", new TableInfo.Column("thumbnailUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("authorNames", new TableInfo.Column("authorNames", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("authorKana", new TableInfo.Column("authorKana", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("isDownloadable", new TableInfo.Column("isDownloadable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("isPurchasable", new TableInfo.Column("isPurchasable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("isConcatenateImage", new TableInfo.Column("isConcatenateImage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("pagePurchasedNumber", new TableInfo.Column("pagePurchasedNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("pageAvailableNumber", new TableInfo.Column("pageAvailableNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("pageIsCompleted", new TableInfo.Column("pageIsCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("comaPurchasedNumber", new TableInfo.Column("comaPurchasedNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("comaAvailableNumber", new TableInfo.Column("comaAvailableNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("comaIsCompleted", new TableInfo.Column("comaIsCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("isUnread", new TableInfo.Column("isUnread", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("lastPurchasedDateTime", new TableInfo.Column("lastPurchasedDateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBook.put("latestReleaseDate", new TableInfo.Column("latestReleaseDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // bookshelf_ids is a single TEXT value on the book row with no foreign key to bookshelf,
        // which is why _foreignKeysBook stays empty.
        _columnsBook.put("bookshelf_ids", new TableInfo.Column("bookshelf_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBook = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBook = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBook = new TableInfo("book", _columnsBook, _foreignKeysBook, _indicesBook);
        final TableInfo _existingBook = TableInfo.read(db, "book");
        // Equality covers the table name, each column's affinity, notNull and key position, and
        // the foreign keys. For example, a migrated book table whose name column lacks NOT NULL
        // reads back notNull false and fails here.
        if (!_infoBook.equals(_existingBook)) {
          return new RoomOpenHelper.ValidationResult(false, "book(app.book.storage.Book2).\n"
              + " Expected:\n" + _infoBook + "\n"
              + " Found:\n" + _existingBook);
        }
        // Holds 30 columns, as in the story CREATE statement. Swapping the key positions of two
        // columns fails the check even when the columns themselves are the same.
        final HashMap<String, TableInfo.Column> _columnsStory = new HashMap<String, TableInfo.Column>(30);
        _columnsStory.put("bookId", new TableInfo.Column("bookId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("exId", new TableInfo.Column("exId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("formatType", new TableInfo.Column("formatType", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("publisherNames", new TableInfo.Column("publisherNames", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("tagNames", new TableInfo.Column("tagNames", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("bookSummary", new TableInfo.Column("bookSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("favorite", new TableInfo.Column("favorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("contentType", new TableInfo.Column("contentType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("unitPoint", new TableInfo.Column("unitPoint", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("point", new TableInfo.Column("point", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("pages", new TableInfo.Column("pages", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("newArrival", new TableInfo.Column("newArrival", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("precedeRelease", new TableInfo.Column("precedeRelease", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("no", new TableInfo.Column("no", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("isPurchased", new TableInfo.Column("isPurchased", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("isPurchasable", new TableInfo.Column("isPurchasable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("isDownloadable", new TableInfo.Column("isDownloadable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("isPointBack", new TableInfo.Column("isPointBack", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("isAvailableSample", new TableInfo.Column("isAvailableSample", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("isSampleInfo", new TableInfo.Column("isSampleInfo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("sampleNumberOfPages", new TableInfo.Column("sampleNumberOfPages", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("sampleStartDateTimestamp", new TableInfo.Column("sampleStartDateTimestamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("sampleEndDateTimestamp", new TableInfo.Column("sampleEndDateTimestamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("sampleType", new TableInfo.Column("sampleType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("storySummary", new TableInfo.Column("storySummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("thumbnailUrl", new TableInfo.Column("thumbnailUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("expiredDate", new TableInfo.Column("expiredDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("discountStartDateTime", new TableInfo.Column("discountStartDateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStory.put("discountEndDateTime", new TableInfo.Column("discountEndDateTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStory = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, ON DELETE, ON UPDATE, the local columns and the
        // referenced columns. This records CASCADE on delete and NO ACTION on update from bookId
        // to book.id, as in the CREATE statement.
        _foreignKeysStory.add(new TableInfo.ForeignKey("book", "CASCADE", "NO ACTION", Arrays.asList("bookId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesStory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStory = new TableInfo("story", _columnsStory, _foreignKeysStory, _indicesStory);
        final TableInfo _existingStory = TableInfo.read(db, "story");
        if (!_infoStory.equals(_existingStory)) {
          return new RoomOpenHelper.ValidationResult(false, "story(app.story3.StoryEntity).\n"
              + " Expected:\n" + _infoStory + "\n"
              + " Found:\n" + _existingStory);
        }
        final HashMap<String, TableInfo.Column> _columnsBookshelf = new HashMap<String, TableInfo.Column>(2);
        _columnsBookshelf.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookshelf.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookshelf = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookshelf = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookshelf = new TableInfo("bookshelf", _columnsBookshelf, _foreignKeysBookshelf, _indicesBookshelf);
        final TableInfo _existingBookshelf = TableInfo.read(db, "bookshelf");
        if (!_infoBookshelf.equals(_existingBookshelf)) {
          return new RoomOpenHelper.ValidationResult(false, "bookshelf(app.book.storage.BookshelfEntity).\n"
              + " Expected:\n" + _infoBookshelf + "\n"
              + " Found:\n" + _existingBookshelf);
        }
        // Reached only when all three tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6fa9a7ce4c40ab3738e53eaa996097c6", "34a956f2365899e582707e2999db78f4");
    // config.name is the file name given to the builder; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Observed queries are told of writes to these three tables. The empty maps mean there are no
   * FTS shadow tables and no views to map onto base tables.
   */
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "book","story","bookshelf");
  }

  /**
   * Empties the three tables in one transaction. It throws on the main thread unless the builder
   * allowed main-thread queries.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deferring the foreign key check to commit keeps the order of the deletes from failing the
      // transaction midway.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `book`");
      _db.execSQL("DELETE FROM `story`");
      _db.execSQL("DELETE FROM `bookshelf`");
      super.setTransactionSuccessful();
    } finally {
      // The checkpoint and VACUUM run whether or not the deletes succeeded. If the caller was
      // already inside a transaction, endTransaction closes only the nested one, so inTransaction
      // stays true. VACUUM, which SQLite refuses inside a transaction, is then skipped.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Each DAO maps to an empty list because none of them needs a type converter supplied through
   * the builder.
   */
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BookDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(BookshelfDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(StoryDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  /**
   * There are no auto-migrations, so the only migrations are those given to the builder.
   */
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  /**
   * Uses double-checked locking. The unlocked read serves every call after the first. When that
   * read sees null, the check is repeated under the lock on this database, so two racing threads
   * still build only one BookDaoImpl. The other two getters follow the same steps and share this
   * lock.
   */
  @Override
  public BookDao bookDao() {
    if (_bookDao != null) {
      return _bookDao;
    } else {
      synchronized (this) {
        if (_bookDao == null) {
          _bookDao = new BookDaoImpl(this);
        }
        return _bookDao;
      }
    }
  }

  @Override
  public BookshelfDao bookshelfDao() {
    if (_bookshelfDao != null) {
      return _bookshelfDao;
    } else {
      synchronized (this) {
        if (_bookshelfDao == null) {
          _bookshelfDao = new BookshelfDaoImpl(this);
        }
        return _bookshelfDao;
      }
    }
  }

  @Override
  public StoryDao storyDao() {
    if (_storyDao != null) {
      return _storyDao;
    } else {
      synchronized (this) {
        if (_storyDao == null) {
          _storyDao = new StoryDaoImpl(this);
        }
        return _storyDao;
      }
    }
  }
}
