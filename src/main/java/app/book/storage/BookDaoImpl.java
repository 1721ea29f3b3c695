/*
 * Maps rows of the `book` table to Book2 objects and back, using Room's runtime helpers over one
 * shared RoomDatabase. Writes go through two adapters and one shared delete statement, all built
 * once in the constructor, and each write runs inside a database transaction. Reads acquire a
 * pooled query, bind its arguments, copy each cursor row column by column into a new Book2, then
 * close the cursor and release the query in a finally block. All nineteen columns are written and
 * read in one fixed order: booleans become 1 or 0, and dates and the shelf list pass through
 * converter classes as strings. The shelf queries share one shape: a LIKE filter on bookshelf_ids,
 * one sort column and direction, then LIMIT and OFFSET paging.
 */
package app.book.storage;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

/**
 * Implements every BookDao operation with hand-written binding and cursor mapping, so adding or
 * renaming a Book2 column means editing the insert SQL, the update SQL, both bind methods and
 * every row-mapping block in the same column order.
 */
public final class BookDaoImpl implements BookDao {
  /**
   * The single database handle that every adapter, pooled query and transaction in this class
   * works against. Each method checks its transaction state and opens or ends transactions on this
   * same object.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert; it owns the compiled INSERT statement and fills its
   * nineteen placeholders through the bind method defined in the constructor.
   */
  private final EntityInsertionAdapter<Book2> __insertionAdapterOfBook2;

  /**
   * Built once and reused for every update; its statement has twenty placeholders, the nineteen
   * column values plus the id used in the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<Book2> __updateAdapterOfBook2;

  /**
   * A compiled DELETE with no arguments, shared across deleteAll calls; callers must pair each
   * acquire with a release so the statement can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Creates the three reusable write helpers against the given database; none of them runs SQL
   * here, they only describe the query text and how to bind a Book2 into it.
   */
  public BookDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter supplies the SQL through createQuery and the per-object binding through
    // bind; insert(book) below calls into it while a transaction is open.
    this.__insertionAdapterOfBook2 = new EntityInsertionAdapter<Book2>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a constraint violation on this row aborts the statement and surfaces as
        // an exception, rather than replacing or skipping the existing row. The column list order
        // here fixes the placeholder positions used by bind below.
        return "INSERT OR ABORT INTO `book` (`id`,`name`,`kana`,`thumbnailUrl`,`authorNames`,`authorKana`,`isDownloadable`,`isPurchasable`,`isConcatenateImage`,`pagePurchasedNumber`,`pageAvailableNumber`,`pageIsCompleted`,`comaPurchasedNumber`,`comaAvailableNumber`,`comaIsCompleted`,`isUnread`,`lastPurchasedDateTime`,`latestReleaseDate`,`bookshelf_ids`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Book2 value) {
        // Placeholder 1 is the id column; the int is widened to long because SQLite binds integers
        // as 64-bit values.
        stmt.bindLong(1, (long) value.getId());
        // Nullable text columns are bound as SQL NULL rather than skipped, because every
        // placeholder must receive a value before the statement runs; the same pattern repeats for
        // positions 2 through 6.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getKana() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKana());
        }
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThumbnailUrl());
        }
        if (value.getAuthorNames() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAuthorNames());
        }
        if (value.getAuthorKana() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAuthorKana());
        }
        // Booleans are stored as integers: true becomes 1 and false becomes 0. The read side maps
        // any non-zero value back to true, so the pair round-trips.
        final int _tmp;
        _tmp = value.isDownloadable() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isPurchasable() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isConcatenateImage() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        // The page and coma counters are plain ints widened to long; positions 10, 11, 13 and 14
        // must stay aligned with the column list in the INSERT text.
        stmt.bindLong(10, (long) value.getPagePurchasedNumber());
        stmt.bindLong(11, (long) value.getPageAvailableNumber());
        final int _tmp_3;
        _tmp_3 = value.getPageIsCompleted() ? 1 : 0;
        stmt.bindLong(12, _tmp_3);
        stmt.bindLong(13, (long) value.getComaPurchasedNumber());
        stmt.bindLong(14, (long) value.getComaAvailableNumber());
        final int _tmp_4;
        _tmp_4 = value.getComaIsCompleted() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isUnread() ? 1 : 0;
        stmt.bindLong(16, _tmp_5);
        // The purchase timestamp is stored as text produced by DateTimeConverter; if the converter
        // yields null, the column gets NULL.
        final String _tmp_6 = DateTimeConverter.dateTimeToString(value.getLastPurchasedDateTime());
        if (_tmp_6 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_6);
        }
        // The release date is stored as LocalDateConverter's string form, so sorting by
        // latestReleaseDate in the shelf queries compares these strings, not dates.
        final String _tmp_7 = LocalDateConverter.dateToString(value.getLatestReleaseDate());
        if (_tmp_7 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_7);
        }
        // The shelf id list is flattened into one string by StringListConverter; the shelf queries
        // later run LIKE against exactly this stored string.
        final String _tmp_8 = StringListConverter.fromList(value.getBookshelfIds());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_8);
        }
      }
    };
    // The update adapter rewrites every column of the row matched by id; update(book) below hands
    // a Book2 to it while a transaction is open.
    this.__updateAdapterOfBook2 = new EntityDeletionOrUpdateAdapter<Book2>(__db) {
      @Override
      public String createQuery() {
        // Every column is overwritten, including id itself, and the row is chosen by the trailing
        // WHERE id placeholder, number 20. If no row has that id, the statement changes nothing
        // and raises no error.
        return "UPDATE OR ABORT `book` SET `id` = ?,`name` = ?,`kana` = ?,`thumbnailUrl` = ?,`authorNames` = ?,`authorKana` = ?,`isDownloadable` = ?,`isPurchasable` = ?,`isConcatenateImage` = ?,`pagePurchasedNumber` = ?,`pageAvailableNumber` = ?,`pageIsCompleted` = ?,`comaPurchasedNumber` = ?,`comaAvailableNumber` = ?,`comaIsCompleted` = ?,`isUnread` = ?,`lastPurchasedDateTime` = ?,`latestReleaseDate` = ?,`bookshelf_ids` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Book2 value) {
        // Binding for positions 1 through 19 must match the insert adapter's order exactly,
        // because both SQL strings list the columns in the same sequence.
        stmt.bindLong(1, (long) value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getKana() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKana());
        }
        if (value.getThumbnailUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThumbnailUrl());
        }
        if (value.getAuthorNames() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getAuthorNames());
        }
        if (value.getAuthorKana() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAuthorKana());
        }
        // Booleans are written as 1 or 0 here as well, so an updated row reads back the same way
        // as an inserted one.
        final int _tmp;
        _tmp = value.isDownloadable() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isPurchasable() ? 1 : 0;
        stmt.bindLong(8, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isConcatenateImage() ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        stmt.bindLong(10, (long) value.getPagePurchasedNumber());
        stmt.bindLong(11, (long) value.getPageAvailableNumber());
        final int _tmp_3;
        _tmp_3 = value.getPageIsCompleted() ? 1 : 0;
        stmt.bindLong(12, _tmp_3);
        stmt.bindLong(13, (long) value.getComaPurchasedNumber());
        stmt.bindLong(14, (long) value.getComaAvailableNumber());
        final int _tmp_4;
        _tmp_4 = value.getComaIsCompleted() ? 1 : 0;
        stmt.bindLong(15, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isUnread() ? 1 : 0;
        stmt.bindLong(16, _tmp_5);
        // The same three converters as the insert path are applied, so a row written by update
        // stores its dates and shelf list in the same text form as a row written by insert.
        final String _tmp_6 = DateTimeConverter.dateTimeToString(value.getLastPurchasedDateTime());
        if (_tmp_6 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp_6);
        }
        final String _tmp_7 = LocalDateConverter.dateToString(value.getLatestReleaseDate());
        if (_tmp_7 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_7);
        }
        final String _tmp_8 = StringListConverter.fromList(value.getBookshelfIds());
        if (_tmp_8 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_8);
        }
        // The WHERE id takes the same getId value as the SET id at position 1, so the row whose id
        // equals the object's id is the one rewritten and its id stays unchanged. An update cannot
        // move a row to a new id.
        stmt.bindLong(20, (long) value.getId());
      }
    };
    // Holds the fixed DELETE statement so deleteAll can reuse one compiled statement instead of
    // compiling it on each call.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM book";
        return _query;
      }
    };
  }

  /**
   * Loads the whole table with no filter, order or paging, so the list order is whatever order
   * SQLite returns the rows in.
   */
  @Override
  public List<Book2> getAll() {
    final String _sql = "SELECT * FROM book";
    // Takes a query object from Room's pool; the 0 says it has no arguments. The finally block
    // must release it so the pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room's guard that this blocking call is not made from inside a suspending transaction; it
    // throws instead of running the query in that case.
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal; the cursor must
    // be closed in the finally block below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and each lookup throws if the
      // result set lacks that column, which would happen if the table and this mapping drifted
      // apart.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      // The list is presized to the cursor's row count, so an empty table returns an empty list
      // with no rows visited.
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      // Each step advances to the next row and the loop ends after the last one; every row becomes
      // exactly one Book2 in cursor order.
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        // getInt on a NULL column yields 0 on Android's SQLite cursor, so a missing integer reads
        // back as 0 rather than failing.
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        // getString returns null for a NULL column, so null text written by bind comes back as
        // null.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        // Any non-zero stored value counts as true; a NULL reads as 0 through getInt and therefore
        // as false.
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        // The purchase timestamp text, possibly null, is turned back into a LocalDateTime by the
        // same converter class that wrote it.
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        // The stored shelf string is split back into a list by StringListConverter, reversing
        // fromList from the bind step.
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        // Arguments are positional, so their order must match Book2's constructor; swapping two
        // same-typed values such as the page counters would compile but corrupt data.
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query happen even when mapping throws, so a
      // bad row does not leak the cursor or the pooled query.
      _cursor.close();
      _statement.release();
    }
  }

  // Runs the interface's default insertAll inside one transaction.
  @Override
  public void insertAll(final List<Book2> books) {
    // Opens one transaction around the whole batch so that all rows commit together.
    __db.beginTransaction();
    try {
      // The body comes from the BookDao.Helper default, called with this instance so whatever DAO
      // methods it uses run against the same database and transaction.
      BookDao.Helper.insertAll(BookDaoImpl.this, books);
      // Marks the batch as good only after the helper returns; if it throws, this line is skipped
      // and endTransaction rolls back every insert made in the batch.
      __db.setTransactionSuccessful();
    } finally {
      // Ends the transaction on both paths: committing when it was marked successful, rolling back
      // otherwise.
      __db.endTransaction();
    }
  }

  /**
   * Returns one page of books whose shelf string matches the pattern, sorted by kana from high to
   * low.
   */
  @Override
  public List<Book2> getByShelfKanaDesc(final String shelfId, final int offset, final int limit) {
    // LIKE compares against the whole stored shelf string and shelfId is bound unchanged, so a
    // caller wanting a match inside the list must include % wildcards itself. Without them only an
    // exact match of the full string is returned.
    final String _sql = "SELECT * FROM book WHERE bookshelf_ids LIKE (?) ORDER BY kana DESC LIMIT(?) OFFSET(?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Binding NULL makes the LIKE test evaluate to NULL for every row, so a null shelfId yields an
    // empty list rather than all books.
    if (shelfId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfId);
    }
    // LIMIT appears before OFFSET in the SQL, so limit binds to placeholder 2 and offset to 3 even
    // though the parameters are declared offset first. With offset 20 and limit 10, rows 21 to 30
    // of the sorted result come back.
    _argIndex = 2;
    _statement.bindLong(_argIndex, (long) limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, (long) offset);
    // The guard runs after binding but before any database access, so a misuse throws before the
    // cursor is opened.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      // A page past the last row returns an empty list, which callers can use as the end of
      // paging.
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      // Rows arrive in kana descending order with no second sort key, so the relative order of
      // books with equal kana is left to SQLite and may differ between pages.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts the rows with the given id, returning 0 when there are none.
   */
  @Override
  public int countById(final int id) {
    // COUNT(*) without GROUP BY produces exactly one row, so the value read from column 0 is the
    // count itself.
    final String _sql = "SELECT COUNT(*) FROM book WHERE id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, (long) id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The single result row is read from column 0; the else branch only covers a cursor that
      // unexpectedly has no row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // Falls back to 0 so a cursor with no row is treated as no match.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes every row of the table in one transaction, leaving the table itself in place.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled DELETE; it is handed back in the finally block after the
    // transaction ends.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows is returned by the statement but discarded here, so callers
      // cannot tell whether the table was already empty.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing the statement comes after endTransaction so the shared statement is not reused
      // while this transaction is still open.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Writes a single new row through the insertion adapter inside its own transaction.
   */
  @Override
  public void insert(final Book2 book) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Binds the book through the adapter's bind method and runs the INSERT OR ABORT; a
      // constraint violation throws here, skipping setTransactionSuccessful.
      __insertionAdapterOfBook2.insert(book);
      // Reached only when the insert did not throw, so a failed insert is rolled back by
      // endTransaction.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Same page query as getByShelfKanaDesc but sorted by kana from low to high.
   */
  @Override
  public List<Book2> getByShelfKanaAsc(final String shelfId, final int offset, final int limit) {
    // In SQLite, NULL values sort before all text in ascending order, so books without kana appear
    // on the first pages here and on the last pages of the descending variant.
    final String _sql = "SELECT * FROM book WHERE bookshelf_ids LIKE (?) ORDER BY kana ASC LIMIT(?) OFFSET(?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null shelfId is bound as NULL, and the LIKE filter then matches no row.
    if (shelfId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfId);
    }
    _argIndex = 2;
    // The limit binds before the offset because of their order in the SQL text; in SQLite a
    // negative limit means no upper bound.
    _statement.bindLong(_argIndex, (long) limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, (long) offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a page of matching books with the latest release date first.
   */
  @Override
  public List<Book2> getByShelfReleaseDateDesc(final String shelfId, final int offset,
      final int limit) {
    // The sort compares the stored converter strings, so it is chronological only as far as
    // LocalDateConverter's text format sorts the same way as dates.
    final String _sql = "SELECT * FROM book WHERE bookshelf_ids LIKE (?) ORDER BY latestReleaseDate DESC LIMIT (?) OFFSET (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (shelfId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, (long) limit);
    _argIndex = 3;
    // Offset is the number of sorted rows skipped: offset 0 with limit 25 is the first page,
    // offset 25 with limit 25 the second.
    _statement.bindLong(_argIndex, (long) offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fetches one book by id, or null when no row has that id.
   */
  @Override
  public Book2 get(final int id) {
    // Same column layout as the list queries, filtered by id; only the first returned row is
    // mapped.
    final String _sql = "SELECT * FROM book WHERE id = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, (long) id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      final Book2 _result;
      // moveToFirst is false for an empty result, which is what selects the null return below.
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _result = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
      } else {
        // A missing id is reported as null, so callers must check the result before using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a page of matching books with the most recent purchase first.
   */
  @Override
  public List<Book2> getByShelfPurchaseDateDesc(final String shelfId, final int offset,
      final int limit) {
    // Ordering uses the text stored by DateTimeConverter, and in SQLite rows with a NULL purchase
    // time sort last in descending order.
    final String _sql = "SELECT * FROM book WHERE bookshelf_ids LIKE (?) ORDER BY lastPurchasedDateTime DESC LIMIT (?) OFFSET (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (shelfId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, (long) limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, (long) offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a page of matching books sorted by authorKana from high to low.
   */
  @Override
  public List<Book2> getByShelfAuthorKanaDesc(final String shelfId, final int offset,
      final int limit) {
    // Only the sort column differs from the kana queries; filtering, paging and row mapping are
    // the same.
    final String _sql = "SELECT * FROM book WHERE bookshelf_ids LIKE (?) ORDER BY authorKana DESC LIMIT(?) OFFSET(?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (shelfId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, (long) limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, (long) offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a page of matching books sorted by authorKana from low to high.
   */
  @Override
  public List<Book2> getByShelfAuthorKanaAsc(final String shelfId, final int offset,
      final int limit) {
    // Ascending order puts rows with a NULL authorKana first in SQLite.
    final String _sql = "SELECT * FROM book WHERE bookshelf_ids LIKE (?) ORDER BY authorKana ASC LIMIT(?) OFFSET(?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (shelfId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, (long) limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, (long) offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a page of matching books with the earliest release date first.
   */
  @Override
  public List<Book2> getByShelfReleaseDateAsc(final String shelfId, final int offset,
      final int limit) {
    // Like the descending variant, order follows the stored date strings, and rows with a NULL
    // release date come first in ascending order.
    final String _sql = "SELECT * FROM book WHERE bookshelf_ids LIKE (?) ORDER BY latestReleaseDate ASC LIMIT (?) OFFSET (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (shelfId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, (long) limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, (long) offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Deletes every row whose id appears in the list in one transaction; ids with no row are
   * ignored.
   */
  @Override
  public void deleteByIds(final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    // The IN list is built at call time because the number of placeholders depends on the list
    // size. With ids [3, 7] the SQL becomes DELETE FROM book WHERE id in (?,?).
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM book WHERE id in (");
    // A null list throws here. An empty list produces an empty IN list, which SQLite accepts and
    // which deletes nothing.
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled fresh for each call, since its text changes with the list size. A
    // list longer than SQLite's host-parameter limit makes compilation fail.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Placeholders are filled in list order starting at 1, so the nth id goes to the nth
    // placeholder; duplicate ids are harmless because IN matches a row once.
    for (Integer _item : ids) {
      // A null element binds as NULL, which never equals any id, so it removes nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item.intValue());
      }
      _argIndex ++;
    }
    // Binding finishes before the transaction opens; only the execution itself runs inside it.
    __db.beginTransaction();
    try {
      // The count of deleted rows is discarded, so callers learn nothing about how many of the ids
      // existed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns a page of matching books with the oldest purchase first.
   */
  @Override
  public List<Book2> getByShelfPurchaseDateAsc(final String shelfId, final int offset,
      final int limit) {
    // Rows with a NULL purchase time sort first in ascending order in SQLite.
    final String _sql = "SELECT * FROM book WHERE bookshelf_ids LIKE (?) ORDER BY lastPurchasedDateTime ASC LIMIT (?) OFFSET (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (shelfId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, (long) limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, (long) offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKana = CursorUtil.getColumnIndexOrThrow(_cursor, "kana");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfAuthorNames = CursorUtil.getColumnIndexOrThrow(_cursor, "authorNames");
      final int _cursorIndexOfAuthorKana = CursorUtil.getColumnIndexOrThrow(_cursor, "authorKana");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsConcatenateImage = CursorUtil.getColumnIndexOrThrow(_cursor, "isConcatenateImage");
      final int _cursorIndexOfPagePurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pagePurchasedNumber");
      final int _cursorIndexOfPageAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAvailableNumber");
      final int _cursorIndexOfPageIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "pageIsCompleted");
      final int _cursorIndexOfComaPurchasedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaPurchasedNumber");
      final int _cursorIndexOfComaAvailableNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "comaAvailableNumber");
      final int _cursorIndexOfComaIsCompleted = CursorUtil.getColumnIndexOrThrow(_cursor, "comaIsCompleted");
      final int _cursorIndexOfIsUnread = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnread");
      final int _cursorIndexOfLastPurchasedDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPurchasedDateTime");
      final int _cursorIndexOfLatestReleaseDate = CursorUtil.getColumnIndexOrThrow(_cursor, "latestReleaseDate");
      final int _cursorIndexOfBookshelfIds = CursorUtil.getColumnIndexOrThrow(_cursor, "bookshelf_ids");
      final List<Book2> _result = new ArrayList<Book2>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Book2 _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpKana;
        _tmpKana = _cursor.getString(_cursorIndexOfKana);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final String _tmpAuthorNames;
        _tmpAuthorNames = _cursor.getString(_cursorIndexOfAuthorNames);
        final String _tmpAuthorKana;
        _tmpAuthorKana = _cursor.getString(_cursorIndexOfAuthorKana);
        final boolean _tmpIsDownloadable;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_1 != 0;
        final boolean _tmpIsConcatenateImage;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsConcatenateImage);
        _tmpIsConcatenateImage = _tmp_2 != 0;
        final int _tmpPagePurchasedNumber;
        _tmpPagePurchasedNumber = _cursor.getInt(_cursorIndexOfPagePurchasedNumber);
        final int _tmpPageAvailableNumber;
        _tmpPageAvailableNumber = _cursor.getInt(_cursorIndexOfPageAvailableNumber);
        final boolean _tmpPageIsCompleted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfPageIsCompleted);
        _tmpPageIsCompleted = _tmp_3 != 0;
        final int _tmpComaPurchasedNumber;
        _tmpComaPurchasedNumber = _cursor.getInt(_cursorIndexOfComaPurchasedNumber);
        final int _tmpComaAvailableNumber;
        _tmpComaAvailableNumber = _cursor.getInt(_cursorIndexOfComaAvailableNumber);
        final boolean _tmpComaIsCompleted;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfComaIsCompleted);
        _tmpComaIsCompleted = _tmp_4 != 0;
        final boolean _tmpIsUnread;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsUnread);
        _tmpIsUnread = _tmp_5 != 0;
        final LocalDateTime _tmpLastPurchasedDateTime;
        final String _tmp_6;
        _tmp_6 = _cursor.getString(_cursorIndexOfLastPurchasedDateTime);
        _tmpLastPurchasedDateTime = DateTimeConverter.stringToDateTime(_tmp_6);
        final LocalDate _tmpLatestReleaseDate;
        final String _tmp_7;
        _tmp_7 = _cursor.getString(_cursorIndexOfLatestReleaseDate);
        _tmpLatestReleaseDate = LocalDateConverter.stringToDate(_tmp_7);
        final List<String> _tmpBookshelfIds;
        final String _tmp_8;
        _tmp_8 = _cursor.getString(_cursorIndexOfBookshelfIds);
        _tmpBookshelfIds = StringListConverter.toList(_tmp_8);
        _item = new Book2(_tmpId,_tmpName,_tmpKana,_tmpThumbnailUrl,_tmpAuthorNames,_tmpAuthorKana,_tmpIsDownloadable,_tmpIsPurchasable,_tmpIsConcatenateImage,_tmpPagePurchasedNumber,_tmpPageAvailableNumber,_tmpPageIsCompleted,_tmpComaPurchasedNumber,_tmpComaAvailableNumber,_tmpComaIsCompleted,_tmpIsUnread,_tmpLastPurchasedDateTime,_tmpLatestReleaseDate,_tmpBookshelfIds);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Rewrites the stored row that has the book's id, inside its own transaction.
   */
  @Override
  public void update(final Book2 book) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds all twenty placeholders and runs the UPDATE; the affected-row count it
      // returns is dropped, so updating a book that is not stored passes silently.
      __updateAdapterOfBook2.handle(book);
      __db.setTransactionSuccessful();
    } finally {
      // Commits when handle returned normally and rolls back if it threw, for example on a
      // constraint violation from OR ABORT.
      __db.endTransaction();
    }
  }
}
