/*
 * Maps rows of the SQLite `story` table to StoryEntity objects and back for the StoryDao
 * interface, using Room's runtime helpers on one shared RoomDatabase. Writes go through an INSERT
 * OR REPLACE adapter and a reusable DELETE statement, both built in the constructor and kept for
 * the object's life. Each read builds a pooled query per call, binds the book id, the format type
 * as an int and sometimes a third key, then copies every column into a new StoryEntity. Format
 * type, sample type and dates pass through converter classes in both directions, and booleans are
 * stored as 1 or 0. Every method first checks it is not inside a suspending transaction, and every
 * read closes its cursor and releases its query in a finally block.
 */
package app.story3;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.qualalia.spica.nextviewer.data.local.story.FormatType;

import app.book.storage.DateTimeConverter;
import app.book.storage.LocalDateConverter;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StoryDaoImpl implements StoryDao {
  // The database all queries and writes run against. The adapter and delete statement below are
  // tied to this same instance, so a transaction begun on it also covers their work.
  private final RoomDatabase database;

  // Writes StoryEntity rows with INSERT OR REPLACE. It reuses one prepared statement, and bind
  // fills that statement's thirty placeholders for each entity in turn.
  private final EntityInsertionAdapter<StoryEntity> insertionAdapter;

  // The single DELETE keyed on bookId, formatType and exId. It is shared across calls, so
  // deleteStory must acquire it, bind all three arguments and release it afterwards.
  private final SharedSQLiteStatement deleteStatement;

  // Connects the insertion adapter and the delete statement to the given database. Both keep it
  // for as long as this DAO exists, and every method below reads and writes through it.
  public StoryDaoImpl(RoomDatabase database) {
    this.database = database;
    // The anonymous adapter supplies two things: the SQL text and how to fill it from one entity.
    // The adapter's insert calls bind once for each entity in a list.
    this.insertionAdapter = new EntityInsertionAdapter<StoryEntity>(database) {
      @Override
      public String createQuery() {
        // Thirty columns in a fixed order. bind below fills positions 1 to 30 in this same order,
        // so adding, removing or reordering a column means changing this list and every bind index
        // together. OR REPLACE means that when a new row clashes with an existing one on a unique
        // or primary key, the old row is removed and the new one written. Re-inserting a known
        // story therefore overwrites all its fields rather than failing.
        return "INSERT OR REPLACE INTO `story` (`bookId`,`exId`,`formatType`,`publisherNames`,`tagNames`,`bookSummary`,`favorite`,`contentType`,`name`,`unitPoint`,`point`,`pages`,`newArrival`,`precedeRelease`,`no`,`isPurchased`,`isPurchasable`,`isDownloadable`,`isPointBack`,`isAvailableSample`,`isSampleInfo`,`sampleNumberOfPages`,`sampleStartDateTimestamp`,`sampleEndDateTimestamp`,`sampleType`,`storySummary`,`thumbnailUrl`,`expiredDate`,`discountStartDateTime`,`discountEndDateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, StoryEntity entity) {
        // Positions are 1-based. Position 1 is bookId and 2 is exId, matching the column list
        // above. Both are bound directly, with no null branch.
        statement.bindLong(1, entity.getBookId());
        statement.bindLong(2, entity.getExId());
        // The format type is stored as the int the converter returns. The read methods pass their
        // formatType filter through the same converter, so a stored row matches a filter only when
        // both conversions give the same int.
        statement.bindLong(3, FormatTypeConverters.formatTypeToInt(entity.getFormatType()));
        // Each nullable text field gets its own null branch, because Android's bindString rejects
        // null. A missing value is stored as SQL NULL, and getString returns it as null when the
        // row is read back.
        if (entity.getPublisherNames() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPublisherNames());
        }
        if (entity.getTagNames() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTagNames());
        }
        if (entity.getBookSummary() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBookSummary());
        }
        // Booleans are stored as 1 for true and 0 for false. The readers turn any non-zero value
        // back into true, so favorite = true is written as 1 and read back as true.
        final int _tmp = entity.isFavorite() ? 1 : 0;
        statement.bindLong(7, _tmp);
        // contentType is a plain int, written with no conversion. No reader reinterprets it
        // either.
        statement.bindLong(8, entity.getContentType());
        if (entity.getName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getName());
        }
        // unitPoint, point and pages are plain ints bound without null checks, at positions 10, 11
        // and 12. No is bound the same way at position 15.
        statement.bindLong(10, entity.getUnitPoint());
        statement.bindLong(11, entity.getPoint());
        statement.bindLong(12, entity.getPages());
        final int _tmp_1 = entity.isNewArrival() ? 1 : 0;
        statement.bindLong(13, _tmp_1);
        final int _tmp_2 = entity.isPrecedeRelease() ? 1 : 0;
        statement.bindLong(14, _tmp_2);
        statement.bindLong(15, entity.getNo());
        final int _tmp_3 = entity.isPurchased() ? 1 : 0;
        statement.bindLong(16, _tmp_3);
        final int _tmp_4 = entity.isPurchasable() ? 1 : 0;
        statement.bindLong(17, _tmp_4);
        final int _tmp_5 = entity.isDownloadable() ? 1 : 0;
        statement.bindLong(18, _tmp_5);
        final int _tmp_6 = entity.isPointBack() ? 1 : 0;
        statement.bindLong(19, _tmp_6);
        final int _tmp_7 = entity.isAvailableSample() ? 1 : 0;
        statement.bindLong(20, _tmp_7);
        final int _tmp_8 = entity.isSampleInfo() ? 1 : 0;
        statement.bindLong(21, _tmp_8);
        // sampleNumberOfPages is the only nullable number. A null is stored as SQL NULL, and the
        // readers check isNull before getInt so that the NULL does not come back as 0.
        if (entity.getSampleNumberOfPages() == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, entity.getSampleNumberOfPages());
        }
        // The converter turns the date-time into text, and its result, not the raw field, is what
        // gets checked for null. Whatever the converter maps to null is stored as NULL.
        final String _tmp_9 = DateTimeConverter.dateTimeToString(entity.getSampleStartDateTimestamp());
        if (_tmp_9 == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, _tmp_9);
        }
        final String _tmp_10 = DateTimeConverter.dateTimeToString(entity.getSampleEndDateTimestamp());
        if (_tmp_10 == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, _tmp_10);
        }
        // The sample type is stored as the converter's string form. The readers turn it back with
        // stringToSampleType, so the two converter methods must agree with each other.
        final String _tmp_11 = SampleTypeConverters.sampleTypeToString(entity.getSampleType());
        if (_tmp_11 == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, _tmp_11);
        }
        if (entity.getStorySummary() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getStorySummary());
        }
        if (entity.getThumbnailUrl() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getThumbnailUrl());
        }
        // expiredDate is a LocalDate, so it uses the date converter rather than the date-time one.
        // The readers decode it with the matching LocalDateConverter.stringToDate.
        final String _tmp_12 = LocalDateConverter.dateToString(entity.getExpiredDate());
        if (_tmp_12 == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, _tmp_12);
        }
        // The discount window start and end fill the last two positions, 29 and 30, which closes
        // the thirty-column list. They follow the same converter and null rule as the sample
        // dates.
        final String _tmp_13 = DateTimeConverter.dateTimeToString(entity.getDiscountStartDateTime());
        if (_tmp_13 == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, _tmp_13);
        }
        final String _tmp_14 = DateTimeConverter.dateTimeToString(entity.getDiscountEndDateTime());
        if (_tmp_14 == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, _tmp_14);
        }
      }
    };
    // Matches on all three of bookId, formatType and exId. The mixed-case "And" is still SQL's
    // AND, because SQL keywords ignore case.
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM story WHERE bookId = (?) AND formatType = (?) And exId = (?)";
        return _query;
      }
    };
  }

  // Returns one book's stories in one format, ordered by exId ascending, after skipping the first
  // offset rows. LIMIT -1 sets no upper bound, and it is there because SQLite only accepts OFFSET
  // as part of a LIMIT clause. For example, with stories whose exIds are 5, 7, 9 and 12, offset 2
  // returns the stories 9 and 12. An offset of 4 or more returns an empty list.
  @Override
  public List<StoryEntity> getStoriesWithOffset(int bookId, FormatType formatType, int offset) {
    final String _sql = "SELECT * FROM story WHERE bookId = (?) AND formatType = (?) ORDER BY exId ASC LIMIT -1 OFFSET (?)";
    // Takes a pooled query object sized for three arguments. It has to be released afterwards,
    // which the finally block does even when reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Arguments are bound in the order of the ? marks in _sql: 1 is bookId, 2 is the format int
    // and 3 is the offset.
    _statement.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, FormatTypeConverters.formatTypeToInt(formatType));
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    // Room's check that rejects this blocking call while a suspending transaction is open on the
    // database in a way this thread cannot join.
    database.assertNotSuspendingTransaction();
    // false tells Room not to copy the result into a memory-backed cursor. null means no
    // cancellation signal, so the query runs to the end once started.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Each column's position is looked up by name once, before the loop, so reading rows does
      // not depend on the column order SELECT * produces. A missing column throws here, before any
      // row is read.
      final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
      final int _cursorIndexOfExId = CursorUtil.getColumnIndexOrThrow(_cursor, "exId");
      final int _cursorIndexOfFormatType = CursorUtil.getColumnIndexOrThrow(_cursor, "formatType");
      final int _cursorIndexOfPublisherNames = CursorUtil.getColumnIndexOrThrow(_cursor, "publisherNames");
      final int _cursorIndexOfTagNames = CursorUtil.getColumnIndexOrThrow(_cursor, "tagNames");
      final int _cursorIndexOfBookSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "bookSummary");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUnitPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPoint");
      final int _cursorIndexOfPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "point");
      final int _cursorIndexOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "pages");
      final int _cursorIndexOfNewArrival = CursorUtil.getColumnIndexOrThrow(_cursor, "newArrival");
      final int _cursorIndexOfPrecedeRelease = CursorUtil.getColumnIndexOrThrow(_cursor, "precedeRelease");
      final int _cursorIndexOfNo = CursorUtil.getColumnIndexOrThrow(_cursor, "no");
      final int _cursorIndexOfIsPurchased = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchased");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPointBack = CursorUtil.getColumnIndexOrThrow(_cursor, "isPointBack");
      final int _cursorIndexOfIsAvailableSample = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailableSample");
      final int _cursorIndexOfIsSampleInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "isSampleInfo");
      final int _cursorIndexOfSampleNumberOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleNumberOfPages");
      final int _cursorIndexOfSampleStartDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleStartDateTimestamp");
      final int _cursorIndexOfSampleEndDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleEndDateTimestamp");
      final int _cursorIndexOfSampleType = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleType");
      final int _cursorIndexOfStorySummary = CursorUtil.getColumnIndexOrThrow(_cursor, "storySummary");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfExpiredDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiredDate");
      final int _cursorIndexOfDiscountStartDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "discountStartDateTime");
      final int _cursorIndexOfDiscountEndDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "discountEndDateTime");
      // getCount sizes the list to the number of rows. A query with no matches returns an empty
      // list, never null.
      final List<StoryEntity> _result = new ArrayList<StoryEntity>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row one. The loop
      // ends after the last row.
      while(_cursor.moveToNext()) {
        final StoryEntity _item;
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        final int _tmpExId;
        _tmpExId = _cursor.getInt(_cursorIndexOfExId);
        final FormatType _tmpFormatType;
        // The stored int goes back through intToFormatType. This is the reverse of
        // formatTypeToInt, which bind used when the row was written.
        _tmpFormatType = FormatTypeConverters.intToFormatType(_cursor.getInt(_cursorIndexOfFormatType));
        final String _tmpPublisherNames;
        _tmpPublisherNames = _cursor.getString(_cursorIndexOfPublisherNames);
        final String _tmpTagNames;
        _tmpTagNames = _cursor.getString(_cursorIndexOfTagNames);
        final String _tmpBookSummary;
        _tmpBookSummary = _cursor.getString(_cursorIndexOfBookSummary);
        final boolean _tmpFavorite;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFavorite);
        // Any non-zero value counts as true, so a stored 2 would also read as true. Only 0 reads
        // as false.
        _tmpFavorite = _tmp != 0;
        final int _tmpContentType;
        _tmpContentType = _cursor.getInt(_cursorIndexOfContentType);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpUnitPoint;
        _tmpUnitPoint = _cursor.getInt(_cursorIndexOfUnitPoint);
        final int _tmpPoint;
        _tmpPoint = _cursor.getInt(_cursorIndexOfPoint);
        final int _tmpPages;
        _tmpPages = _cursor.getInt(_cursorIndexOfPages);
        final boolean _tmpNewArrival;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfNewArrival);
        _tmpNewArrival = _tmp_1 != 0;
        final boolean _tmpPrecedeRelease;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfPrecedeRelease);
        _tmpPrecedeRelease = _tmp_2 != 0;
        final int _tmpNo;
        _tmpNo = _cursor.getInt(_cursorIndexOfNo);
        final boolean _tmpIsPurchased;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsPurchased);
        _tmpIsPurchased = _tmp_3 != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_4 != 0;
        final boolean _tmpIsDownloadable;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp_5 != 0;
        final boolean _tmpIsPointBack;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPointBack);
        _tmpIsPointBack = _tmp_6 != 0;
        final boolean _tmpIsAvailableSample;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsAvailableSample);
        _tmpIsAvailableSample = _tmp_7 != 0;
        final boolean _tmpIsSampleInfo;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsSampleInfo);
        _tmpIsSampleInfo = _tmp_8 != 0;
        final Integer _tmpSampleNumberOfPages;
        // isNull is checked first because Android's getInt returns 0 for a NULL column. Without
        // the check, a story with no sample page count would look like one with zero pages.
        if (_cursor.isNull(_cursorIndexOfSampleNumberOfPages)) {
          _tmpSampleNumberOfPages = null;
        } else {
          _tmpSampleNumberOfPages = _cursor.getInt(_cursorIndexOfSampleNumberOfPages);
        }
        final LocalDateTime _tmpSampleStartDateTimestamp;
        final String _tmp_9;
        // getString gives null for a NULL column, and that null is passed to the converter
        // unchanged. The LocalDateTime field then holds whatever stringToDateTime returns for
        // null.
        _tmp_9 = _cursor.getString(_cursorIndexOfSampleStartDateTimestamp);
        _tmpSampleStartDateTimestamp = DateTimeConverter.stringToDateTime(_tmp_9);
        final LocalDateTime _tmpSampleEndDateTimestamp;
        final String _tmp_10;
        _tmp_10 = _cursor.getString(_cursorIndexOfSampleEndDateTimestamp);
        _tmpSampleEndDateTimestamp = DateTimeConverter.stringToDateTime(_tmp_10);
        final SampleType _tmpSampleType;
        final String _tmp_11;
        _tmp_11 = _cursor.getString(_cursorIndexOfSampleType);
        // The sample type's text is decoded by the converter. The same rule applies: a NULL column
        // reaches the converter as null.
        _tmpSampleType = SampleTypeConverters.stringToSampleType(_tmp_11);
        final String _tmpStorySummary;
        _tmpStorySummary = _cursor.getString(_cursorIndexOfStorySummary);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final LocalDate _tmpExpiredDate;
        final String _tmp_12;
        _tmp_12 = _cursor.getString(_cursorIndexOfExpiredDate);
        // The expiry text is decoded with the date converter, giving a LocalDate with no time
        // part.
        _tmpExpiredDate = LocalDateConverter.stringToDate(_tmp_12);
        final LocalDateTime _tmpDiscountStartDateTime;
        final String _tmp_13;
        _tmp_13 = _cursor.getString(_cursorIndexOfDiscountStartDateTime);
        _tmpDiscountStartDateTime = DateTimeConverter.stringToDateTime(_tmp_13);
        final LocalDateTime _tmpDiscountEndDateTime;
        final String _tmp_14;
        _tmp_14 = _cursor.getString(_cursorIndexOfDiscountEndDateTime);
        _tmpDiscountEndDateTime = DateTimeConverter.stringToDateTime(_tmp_14);
        // Values are passed in column-list order, matching the parameter order StoryEntity's
        // constructor declares. Two same-typed values swapped here, such as point and unitPoint,
        // would still compile, so check that order against the constructor.
        _item = new StoryEntity(_tmpBookId,_tmpExId,_tmpFormatType,_tmpPublisherNames,_tmpTagNames,_tmpBookSummary,_tmpFavorite,_tmpContentType,_tmpName,_tmpUnitPoint,_tmpPoint,_tmpPages,_tmpNewArrival,_tmpPrecedeRelease,_tmpNo,_tmpIsPurchased,_tmpIsPurchasable,_tmpIsDownloadable,_tmpIsPointBack,_tmpIsAvailableSample,_tmpIsSampleInfo,_tmpSampleNumberOfPages,_tmpSampleStartDateTimestamp,_tmpSampleEndDateTimestamp,_tmpSampleType,_tmpStorySummary,_tmpThumbnailUrl,_tmpExpiredDate,_tmpDiscountStartDateTime,_tmpDiscountEndDateTime);
        _result.add(_item);
      }
      // The list is returned before the finally block runs. The entities are plain objects and
      // stay valid after the cursor is closed.
      return _result;
    } finally {
      // The cursor is closed and the pooled query released on both success and failure. Once
      // released, the query object goes back to Room's pool, so _statement must not be used
      // afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up one story by its book id, format and exId, and returns null when no row matches.
  // There is no ORDER BY, so if several rows matched, only the first one SQLite returns would be
  // used.
  @Override
  public StoryEntity getStory(int bookId, FormatType formatType, int exId) {
    final String _sql = "SELECT * FROM story WHERE bookId = (?) AND formatType = (?) And exId = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, FormatTypeConverters.formatTypeToInt(formatType));
    _argIndex = 3;
    // The third argument here is the exId, which the SQL compares with the exId column.
    _statement.bindLong(_argIndex, exId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
      final int _cursorIndexOfExId = CursorUtil.getColumnIndexOrThrow(_cursor, "exId");
      final int _cursorIndexOfFormatType = CursorUtil.getColumnIndexOrThrow(_cursor, "formatType");
      final int _cursorIndexOfPublisherNames = CursorUtil.getColumnIndexOrThrow(_cursor, "publisherNames");
      final int _cursorIndexOfTagNames = CursorUtil.getColumnIndexOrThrow(_cursor, "tagNames");
      final int _cursorIndexOfBookSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "bookSummary");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUnitPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPoint");
      final int _cursorIndexOfPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "point");
      final int _cursorIndexOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "pages");
      final int _cursorIndexOfNewArrival = CursorUtil.getColumnIndexOrThrow(_cursor, "newArrival");
      final int _cursorIndexOfPrecedeRelease = CursorUtil.getColumnIndexOrThrow(_cursor, "precedeRelease");
      final int _cursorIndexOfNo = CursorUtil.getColumnIndexOrThrow(_cursor, "no");
      final int _cursorIndexOfIsPurchased = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchased");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPointBack = CursorUtil.getColumnIndexOrThrow(_cursor, "isPointBack");
      final int _cursorIndexOfIsAvailableSample = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailableSample");
      final int _cursorIndexOfIsSampleInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "isSampleInfo");
      final int _cursorIndexOfSampleNumberOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleNumberOfPages");
      final int _cursorIndexOfSampleStartDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleStartDateTimestamp");
      final int _cursorIndexOfSampleEndDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleEndDateTimestamp");
      final int _cursorIndexOfSampleType = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleType");
      final int _cursorIndexOfStorySummary = CursorUtil.getColumnIndexOrThrow(_cursor, "storySummary");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfExpiredDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiredDate");
      final int _cursorIndexOfDiscountStartDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "discountStartDateTime");
      final int _cursorIndexOfDiscountEndDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "discountEndDateTime");
      final StoryEntity _result;
      // moveToFirst returns false when there are no rows, which leads to the null branch. Only the
      // first row is ever read.
      if(_cursor.moveToFirst()) {
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        final int _tmpExId;
        _tmpExId = _cursor.getInt(_cursorIndexOfExId);
        final FormatType _tmpFormatType;
        _tmpFormatType = FormatTypeConverters.intToFormatType(_cursor.getInt(_cursorIndexOfFormatType));
        final String _tmpPublisherNames;
        _tmpPublisherNames = _cursor.getString(_cursorIndexOfPublisherNames);
        final String _tmpTagNames;
        _tmpTagNames = _cursor.getString(_cursorIndexOfTagNames);
        final String _tmpBookSummary;
        _tmpBookSummary = _cursor.getString(_cursorIndexOfBookSummary);
        final boolean _tmpFavorite;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFavorite);
        _tmpFavorite = _tmp != 0;
        final int _tmpContentType;
        _tmpContentType = _cursor.getInt(_cursorIndexOfContentType);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpUnitPoint;
        _tmpUnitPoint = _cursor.getInt(_cursorIndexOfUnitPoint);
        final int _tmpPoint;
        _tmpPoint = _cursor.getInt(_cursorIndexOfPoint);
        final int _tmpPages;
        _tmpPages = _cursor.getInt(_cursorIndexOfPages);
        final boolean _tmpNewArrival;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfNewArrival);
        _tmpNewArrival = _tmp_1 != 0;
        final boolean _tmpPrecedeRelease;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfPrecedeRelease);
        _tmpPrecedeRelease = _tmp_2 != 0;
        final int _tmpNo;
        _tmpNo = _cursor.getInt(_cursorIndexOfNo);
        final boolean _tmpIsPurchased;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsPurchased);
        _tmpIsPurchased = _tmp_3 != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_4 != 0;
        final boolean _tmpIsDownloadable;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp_5 != 0;
        final boolean _tmpIsPointBack;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPointBack);
        _tmpIsPointBack = _tmp_6 != 0;
        final boolean _tmpIsAvailableSample;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsAvailableSample);
        _tmpIsAvailableSample = _tmp_7 != 0;
        final boolean _tmpIsSampleInfo;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsSampleInfo);
        _tmpIsSampleInfo = _tmp_8 != 0;
        final Integer _tmpSampleNumberOfPages;
        if (_cursor.isNull(_cursorIndexOfSampleNumberOfPages)) {
          _tmpSampleNumberOfPages = null;
        } else {
          _tmpSampleNumberOfPages = _cursor.getInt(_cursorIndexOfSampleNumberOfPages);
        }
        final LocalDateTime _tmpSampleStartDateTimestamp;
        final String _tmp_9;
        _tmp_9 = _cursor.getString(_cursorIndexOfSampleStartDateTimestamp);
        _tmpSampleStartDateTimestamp = DateTimeConverter.stringToDateTime(_tmp_9);
        final LocalDateTime _tmpSampleEndDateTimestamp;
        final String _tmp_10;
        _tmp_10 = _cursor.getString(_cursorIndexOfSampleEndDateTimestamp);
        _tmpSampleEndDateTimestamp = DateTimeConverter.stringToDateTime(_tmp_10);
        final SampleType _tmpSampleType;
        final String _tmp_11;
        _tmp_11 = _cursor.getString(_cursorIndexOfSampleType);
        _tmpSampleType = SampleTypeConverters.stringToSampleType(_tmp_11);
        final String _tmpStorySummary;
        _tmpStorySummary = _cursor.getString(_cursorIndexOfStorySummary);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final LocalDate _tmpExpiredDate;
        final String _tmp_12;
        _tmp_12 = _cursor.getString(_cursorIndexOfExpiredDate);
        _tmpExpiredDate = LocalDateConverter.stringToDate(_tmp_12);
        final LocalDateTime _tmpDiscountStartDateTime;
        final String _tmp_13;
        _tmp_13 = _cursor.getString(_cursorIndexOfDiscountStartDateTime);
        _tmpDiscountStartDateTime = DateTimeConverter.stringToDateTime(_tmp_13);
        final LocalDateTime _tmpDiscountEndDateTime;
        final String _tmp_14;
        _tmp_14 = _cursor.getString(_cursorIndexOfDiscountEndDateTime);
        _tmpDiscountEndDateTime = DateTimeConverter.stringToDateTime(_tmp_14);
        _result = new StoryEntity(_tmpBookId,_tmpExId,_tmpFormatType,_tmpPublisherNames,_tmpTagNames,_tmpBookSummary,_tmpFavorite,_tmpContentType,_tmpName,_tmpUnitPoint,_tmpPoint,_tmpPages,_tmpNewArrival,_tmpPrecedeRelease,_tmpNo,_tmpIsPurchased,_tmpIsPurchasable,_tmpIsDownloadable,_tmpIsPointBack,_tmpIsAvailableSample,_tmpIsSampleInfo,_tmpSampleNumberOfPages,_tmpSampleStartDateTimestamp,_tmpSampleEndDateTimestamp,_tmpSampleType,_tmpStorySummary,_tmpThumbnailUrl,_tmpExpiredDate,_tmpDiscountStartDateTime,_tmpDiscountEndDateTime);
      } else {
        // A missing story gives null rather than an exception, so callers must check for null
        // before using the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads only the `no` column of one story, selected by book, format and exId. The column name is
  // backquoted so that SQLite reads it as a column rather than as its NO keyword.
  @Override
  public int getNo(int bookId, FormatType formatType, int exId) {
    final String _sql = "SELECT `no` FROM story WHERE bookId = (?) AND formatType = (?) And exId = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, FormatTypeConverters.formatTypeToInt(formatType));
    _argIndex = 3;
    _statement.bindLong(_argIndex, exId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        // Only one column is selected, so index 0 is `no`. No name lookup is needed.
        _result = _cursor.getInt(0);
      } else {
        // When no row matches, the result is 0. That is the same value a stored no of 0 gives, so
        // the caller cannot tell the two cases apart.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Writes the whole list in one transaction. The adapter inserts each entity through its shared
  // statement, and the transaction commits only after setTransactionSuccessful. If any insert
  // throws, endTransaction runs without that mark and every row from this call is rolled back. An
  // empty list commits a transaction that changes nothing.
  @Override
  public void insertStories(List<StoryEntity> stories) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Each entity replaces any existing row it clashes with, because of the OR REPLACE in the
      // adapter's SQL. If the list holds two entities with the same key, the later one is the one
      // kept.
      insertionAdapter.insert(stories);
      // Marks the work for commit. This must be the last step in the try block, because anything
      // that throws after it would still be committed.
      database.setTransactionSuccessful();
    } finally {
      // The transaction is always ended: it commits if it was marked successful and rolls back
      // otherwise. If it were skipped, the transaction would stay open on this database.
      database.endTransaction();
    }
  }

  // The same query as getStoriesWithOffset without skipping any rows: every story of the book in
  // the given format, ordered by exId ascending. getStoriesWithOffset with offset 0 returns the
  // same rows.
  @Override
  public List<StoryEntity> getAllStories(int bookId, FormatType formatType) {
    final String _sql = "SELECT * FROM story WHERE bookId = (?) AND formatType = (?) ORDER BY exId ASC";
    // Two arguments here, one fewer than the other readers, to match the two ? marks in _sql.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, FormatTypeConverters.formatTypeToInt(formatType));
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
      final int _cursorIndexOfExId = CursorUtil.getColumnIndexOrThrow(_cursor, "exId");
      final int _cursorIndexOfFormatType = CursorUtil.getColumnIndexOrThrow(_cursor, "formatType");
      final int _cursorIndexOfPublisherNames = CursorUtil.getColumnIndexOrThrow(_cursor, "publisherNames");
      final int _cursorIndexOfTagNames = CursorUtil.getColumnIndexOrThrow(_cursor, "tagNames");
      final int _cursorIndexOfBookSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "bookSummary");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUnitPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPoint");
      final int _cursorIndexOfPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "point");
      final int _cursorIndexOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "pages");
      final int _cursorIndexOfNewArrival = CursorUtil.getColumnIndexOrThrow(_cursor, "newArrival");
      final int _cursorIndexOfPrecedeRelease = CursorUtil.getColumnIndexOrThrow(_cursor, "precedeRelease");
      final int _cursorIndexOfNo = CursorUtil.getColumnIndexOrThrow(_cursor, "no");
      final int _cursorIndexOfIsPurchased = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchased");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPointBack = CursorUtil.getColumnIndexOrThrow(_cursor, "isPointBack");
      final int _cursorIndexOfIsAvailableSample = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailableSample");
      final int _cursorIndexOfIsSampleInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "isSampleInfo");
      final int _cursorIndexOfSampleNumberOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleNumberOfPages");
      final int _cursorIndexOfSampleStartDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleStartDateTimestamp");
      final int _cursorIndexOfSampleEndDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleEndDateTimestamp");
      final int _cursorIndexOfSampleType = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleType");
      final int _cursorIndexOfStorySummary = CursorUtil.getColumnIndexOrThrow(_cursor, "storySummary");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfExpiredDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiredDate");
      final int _cursorIndexOfDiscountStartDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "discountStartDateTime");
      final int _cursorIndexOfDiscountEndDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "discountEndDateTime");
      // The list is sized to the row count, and an empty result returns an empty list. The
      // row-to-entity copy below follows the same steps as in getStoriesWithOffset.
      final List<StoryEntity> _result = new ArrayList<StoryEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoryEntity _item;
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        final int _tmpExId;
        _tmpExId = _cursor.getInt(_cursorIndexOfExId);
        final FormatType _tmpFormatType;
        _tmpFormatType = FormatTypeConverters.intToFormatType(_cursor.getInt(_cursorIndexOfFormatType));
        final String _tmpPublisherNames;
        _tmpPublisherNames = _cursor.getString(_cursorIndexOfPublisherNames);
        final String _tmpTagNames;
        _tmpTagNames = _cursor.getString(_cursorIndexOfTagNames);
        final String _tmpBookSummary;
        _tmpBookSummary = _cursor.getString(_cursorIndexOfBookSummary);
        final boolean _tmpFavorite;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFavorite);
        _tmpFavorite = _tmp != 0;
        final int _tmpContentType;
        _tmpContentType = _cursor.getInt(_cursorIndexOfContentType);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpUnitPoint;
        _tmpUnitPoint = _cursor.getInt(_cursorIndexOfUnitPoint);
        final int _tmpPoint;
        _tmpPoint = _cursor.getInt(_cursorIndexOfPoint);
        final int _tmpPages;
        _tmpPages = _cursor.getInt(_cursorIndexOfPages);
        final boolean _tmpNewArrival;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfNewArrival);
        _tmpNewArrival = _tmp_1 != 0;
        final boolean _tmpPrecedeRelease;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfPrecedeRelease);
        _tmpPrecedeRelease = _tmp_2 != 0;
        final int _tmpNo;
        _tmpNo = _cursor.getInt(_cursorIndexOfNo);
        final boolean _tmpIsPurchased;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsPurchased);
        _tmpIsPurchased = _tmp_3 != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_4 != 0;
        final boolean _tmpIsDownloadable;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp_5 != 0;
        final boolean _tmpIsPointBack;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPointBack);
        _tmpIsPointBack = _tmp_6 != 0;
        final boolean _tmpIsAvailableSample;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsAvailableSample);
        _tmpIsAvailableSample = _tmp_7 != 0;
        final boolean _tmpIsSampleInfo;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsSampleInfo);
        _tmpIsSampleInfo = _tmp_8 != 0;
        final Integer _tmpSampleNumberOfPages;
        // The same NULL guard as in the other readers keeps a missing sample page count null
        // rather than 0.
        if (_cursor.isNull(_cursorIndexOfSampleNumberOfPages)) {
          _tmpSampleNumberOfPages = null;
        } else {
          _tmpSampleNumberOfPages = _cursor.getInt(_cursorIndexOfSampleNumberOfPages);
        }
        final LocalDateTime _tmpSampleStartDateTimestamp;
        final String _tmp_9;
        _tmp_9 = _cursor.getString(_cursorIndexOfSampleStartDateTimestamp);
        _tmpSampleStartDateTimestamp = DateTimeConverter.stringToDateTime(_tmp_9);
        final LocalDateTime _tmpSampleEndDateTimestamp;
        final String _tmp_10;
        _tmp_10 = _cursor.getString(_cursorIndexOfSampleEndDateTimestamp);
        _tmpSampleEndDateTimestamp = DateTimeConverter.stringToDateTime(_tmp_10);
        final SampleType _tmpSampleType;
        final String _tmp_11;
        _tmp_11 = _cursor.getString(_cursorIndexOfSampleType);
        _tmpSampleType = SampleTypeConverters.stringToSampleType(_tmp_11);
        final String _tmpStorySummary;
        _tmpStorySummary = _cursor.getString(_cursorIndexOfStorySummary);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final LocalDate _tmpExpiredDate;
        final String _tmp_12;
        _tmp_12 = _cursor.getString(_cursorIndexOfExpiredDate);
        _tmpExpiredDate = LocalDateConverter.stringToDate(_tmp_12);
        final LocalDateTime _tmpDiscountStartDateTime;
        final String _tmp_13;
        _tmp_13 = _cursor.getString(_cursorIndexOfDiscountStartDateTime);
        _tmpDiscountStartDateTime = DateTimeConverter.stringToDateTime(_tmp_13);
        final LocalDateTime _tmpDiscountEndDateTime;
        final String _tmp_14;
        _tmp_14 = _cursor.getString(_cursorIndexOfDiscountEndDateTime);
        _tmpDiscountEndDateTime = DateTimeConverter.stringToDateTime(_tmp_14);
        // Constructor arguments follow the same column order as the other readers. A change to
        // StoryEntity's fields needs the same edit in all four reading methods.
        _item = new StoryEntity(_tmpBookId,_tmpExId,_tmpFormatType,_tmpPublisherNames,_tmpTagNames,_tmpBookSummary,_tmpFavorite,_tmpContentType,_tmpName,_tmpUnitPoint,_tmpPoint,_tmpPages,_tmpNewArrival,_tmpPrecedeRelease,_tmpNo,_tmpIsPurchased,_tmpIsPurchasable,_tmpIsDownloadable,_tmpIsPointBack,_tmpIsAvailableSample,_tmpIsSampleInfo,_tmpSampleNumberOfPages,_tmpSampleStartDateTimestamp,_tmpSampleEndDateTimestamp,_tmpSampleType,_tmpStorySummary,_tmpThumbnailUrl,_tmpExpiredDate,_tmpDiscountStartDateTime,_tmpDiscountEndDateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds a story by its `no` value instead of its exId, within one book and format, and returns
  // null if there is none. There is no ORDER BY, so if two stories share the same no, SQLite
  // decides which one is returned.
  @Override
  public StoryEntity getStoryByNo(int bookId, FormatType formatType, int storyNo) {
    final String _sql = "SELECT * FROM story WHERE bookId = (?) AND formatType = (?) And `no` = (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, FormatTypeConverters.formatTypeToInt(formatType));
    _argIndex = 3;
    // The third argument is storyNo, which the SQL compares with the backquoted `no` column rather
    // than exId.
    _statement.bindLong(_argIndex, storyNo);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
      final int _cursorIndexOfExId = CursorUtil.getColumnIndexOrThrow(_cursor, "exId");
      final int _cursorIndexOfFormatType = CursorUtil.getColumnIndexOrThrow(_cursor, "formatType");
      final int _cursorIndexOfPublisherNames = CursorUtil.getColumnIndexOrThrow(_cursor, "publisherNames");
      final int _cursorIndexOfTagNames = CursorUtil.getColumnIndexOrThrow(_cursor, "tagNames");
      final int _cursorIndexOfBookSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "bookSummary");
      final int _cursorIndexOfFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "favorite");
      final int _cursorIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUnitPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPoint");
      final int _cursorIndexOfPoint = CursorUtil.getColumnIndexOrThrow(_cursor, "point");
      final int _cursorIndexOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "pages");
      final int _cursorIndexOfNewArrival = CursorUtil.getColumnIndexOrThrow(_cursor, "newArrival");
      final int _cursorIndexOfPrecedeRelease = CursorUtil.getColumnIndexOrThrow(_cursor, "precedeRelease");
      final int _cursorIndexOfNo = CursorUtil.getColumnIndexOrThrow(_cursor, "no");
      final int _cursorIndexOfIsPurchased = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchased");
      final int _cursorIndexOfIsPurchasable = CursorUtil.getColumnIndexOrThrow(_cursor, "isPurchasable");
      final int _cursorIndexOfIsDownloadable = CursorUtil.getColumnIndexOrThrow(_cursor, "isDownloadable");
      final int _cursorIndexOfIsPointBack = CursorUtil.getColumnIndexOrThrow(_cursor, "isPointBack");
      final int _cursorIndexOfIsAvailableSample = CursorUtil.getColumnIndexOrThrow(_cursor, "isAvailableSample");
      final int _cursorIndexOfIsSampleInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "isSampleInfo");
      final int _cursorIndexOfSampleNumberOfPages = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleNumberOfPages");
      final int _cursorIndexOfSampleStartDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleStartDateTimestamp");
      final int _cursorIndexOfSampleEndDateTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleEndDateTimestamp");
      final int _cursorIndexOfSampleType = CursorUtil.getColumnIndexOrThrow(_cursor, "sampleType");
      final int _cursorIndexOfStorySummary = CursorUtil.getColumnIndexOrThrow(_cursor, "storySummary");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfExpiredDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiredDate");
      final int _cursorIndexOfDiscountStartDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "discountStartDateTime");
      final int _cursorIndexOfDiscountEndDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "discountEndDateTime");
      final StoryEntity _result;
      // As in getStory, an empty result returns null and only the first row is read.
      if(_cursor.moveToFirst()) {
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        final int _tmpExId;
        _tmpExId = _cursor.getInt(_cursorIndexOfExId);
        final FormatType _tmpFormatType;
        _tmpFormatType = FormatTypeConverters.intToFormatType(_cursor.getInt(_cursorIndexOfFormatType));
        final String _tmpPublisherNames;
        _tmpPublisherNames = _cursor.getString(_cursorIndexOfPublisherNames);
        final String _tmpTagNames;
        _tmpTagNames = _cursor.getString(_cursorIndexOfTagNames);
        final String _tmpBookSummary;
        _tmpBookSummary = _cursor.getString(_cursorIndexOfBookSummary);
        final boolean _tmpFavorite;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfFavorite);
        _tmpFavorite = _tmp != 0;
        final int _tmpContentType;
        _tmpContentType = _cursor.getInt(_cursorIndexOfContentType);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpUnitPoint;
        _tmpUnitPoint = _cursor.getInt(_cursorIndexOfUnitPoint);
        final int _tmpPoint;
        _tmpPoint = _cursor.getInt(_cursorIndexOfPoint);
        final int _tmpPages;
        _tmpPages = _cursor.getInt(_cursorIndexOfPages);
        final boolean _tmpNewArrival;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfNewArrival);
        _tmpNewArrival = _tmp_1 != 0;
        final boolean _tmpPrecedeRelease;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfPrecedeRelease);
        _tmpPrecedeRelease = _tmp_2 != 0;
        final int _tmpNo;
        _tmpNo = _cursor.getInt(_cursorIndexOfNo);
        final boolean _tmpIsPurchased;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsPurchased);
        _tmpIsPurchased = _tmp_3 != 0;
        final boolean _tmpIsPurchasable;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsPurchasable);
        _tmpIsPurchasable = _tmp_4 != 0;
        final boolean _tmpIsDownloadable;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDownloadable);
        _tmpIsDownloadable = _tmp_5 != 0;
        final boolean _tmpIsPointBack;
        final int _tmp_6;
        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPointBack);
        _tmpIsPointBack = _tmp_6 != 0;
        final boolean _tmpIsAvailableSample;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsAvailableSample);
        _tmpIsAvailableSample = _tmp_7 != 0;
        final boolean _tmpIsSampleInfo;
        final int _tmp_8;
        _tmp_8 = _cursor.getInt(_cursorIndexOfIsSampleInfo);
        _tmpIsSampleInfo = _tmp_8 != 0;
        final Integer _tmpSampleNumberOfPages;
        if (_cursor.isNull(_cursorIndexOfSampleNumberOfPages)) {
          _tmpSampleNumberOfPages = null;
        } else {
          _tmpSampleNumberOfPages = _cursor.getInt(_cursorIndexOfSampleNumberOfPages);
        }
        final LocalDateTime _tmpSampleStartDateTimestamp;
        final String _tmp_9;
        _tmp_9 = _cursor.getString(_cursorIndexOfSampleStartDateTimestamp);
        _tmpSampleStartDateTimestamp = DateTimeConverter.stringToDateTime(_tmp_9);
        final LocalDateTime _tmpSampleEndDateTimestamp;
        final String _tmp_10;
        _tmp_10 = _cursor.getString(_cursorIndexOfSampleEndDateTimestamp);
        _tmpSampleEndDateTimestamp = DateTimeConverter.stringToDateTime(_tmp_10);
        final SampleType _tmpSampleType;
        final String _tmp_11;
        _tmp_11 = _cursor.getString(_cursorIndexOfSampleType);
        _tmpSampleType = SampleTypeConverters.stringToSampleType(_tmp_11);
        final String _tmpStorySummary;
        _tmpStorySummary = _cursor.getString(_cursorIndexOfStorySummary);
        final String _tmpThumbnailUrl;
        _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        final LocalDate _tmpExpiredDate;
        final String _tmp_12;
        _tmp_12 = _cursor.getString(_cursorIndexOfExpiredDate);
        _tmpExpiredDate = LocalDateConverter.stringToDate(_tmp_12);
        final LocalDateTime _tmpDiscountStartDateTime;
        final String _tmp_13;
        _tmp_13 = _cursor.getString(_cursorIndexOfDiscountStartDateTime);
        _tmpDiscountStartDateTime = DateTimeConverter.stringToDateTime(_tmp_13);
        final LocalDateTime _tmpDiscountEndDateTime;
        final String _tmp_14;
        _tmp_14 = _cursor.getString(_cursorIndexOfDiscountEndDateTime);
        _tmpDiscountEndDateTime = DateTimeConverter.stringToDateTime(_tmp_14);
        _result = new StoryEntity(_tmpBookId,_tmpExId,_tmpFormatType,_tmpPublisherNames,_tmpTagNames,_tmpBookSummary,_tmpFavorite,_tmpContentType,_tmpName,_tmpUnitPoint,_tmpPoint,_tmpPages,_tmpNewArrival,_tmpPrecedeRelease,_tmpNo,_tmpIsPurchased,_tmpIsPurchasable,_tmpIsDownloadable,_tmpIsPointBack,_tmpIsAvailableSample,_tmpIsSampleInfo,_tmpSampleNumberOfPages,_tmpSampleStartDateTimestamp,_tmpSampleEndDateTimestamp,_tmpSampleType,_tmpStorySummary,_tmpThumbnailUrl,_tmpExpiredDate,_tmpDiscountStartDateTime,_tmpDiscountEndDateTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Removes the story with the given book, format and exId. The shared statement is acquired and
  // bound outside the transaction, then executed inside it. The finally block hands the statement
  // back whatever happens. A key that matches no row deletes nothing and raises no error.
  @Override
  public void deleteStory(int bookId, FormatType formatType, int exId) {
    database.assertNotSuspendingTransaction();
    // acquire returns the shared compiled statement, or a fresh one if another call is already
    // using it. Every acquire must be paired with a release.
    final SupportSQLiteStatement _stmt = deleteStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, bookId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, FormatTypeConverters.formatTypeToInt(formatType));
    _argIndex = 3;
    _stmt.bindLong(_argIndex, exId);
    // The delete runs in its own transaction. If it throws, nothing is marked successful and
    // endTransaction rolls it back.
    database.beginTransaction();
    try {
      // executeUpdateDelete returns how many rows were removed. The count is discarded, so the
      // caller cannot tell whether any row was deleted.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      // The transaction ends before the statement is released, so the statement goes back only
      // after the delete has been committed or rolled back.
      database.endTransaction();
      deleteStatement.release(_stmt);
    }
  }
}
