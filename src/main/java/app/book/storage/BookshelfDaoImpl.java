/*
 * Implements BookshelfDao over Room's SQLite layer for a `bookshelf` table with `id` and `name`
 * columns. The constructor builds reusable statements bound to one RoomDatabase: an
 * insert-or-replace adapter, a delete-by-id adapter and a shared delete-all statement. The read
 * methods build a fresh query on each call, map cursor rows into BookshelfEntity objects and close
 * the cursor and release the query in a finally block. Writes run inside a database transaction,
 * and every method calls assertNotSuspendingTransaction before it touches the database.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class BookshelfDaoImpl implements BookshelfDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<BookshelfEntity> insertAdapter;

  private final EntityDeletionOrUpdateAdapter<BookshelfEntity> deleteAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public BookshelfDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<BookshelfEntity>(database) {
      @Override
      public String createQuery() {
        // On a uniqueness conflict SQLite drops the clashing row and inserts this one, so
        // inserting an entity again overwrites it instead of failing.
        return "INSERT OR REPLACE INTO `bookshelf` (`id`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BookshelfEntity entity) {
        statement.bindLong(1, entity.getId());
        // Placeholders are 1-based, and a null name has to go through bindNull because bindString
        // does not take null.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
      }
    };
    this.deleteAdapter = new EntityDeletionOrUpdateAdapter<BookshelfEntity>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `bookshelf` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BookshelfEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM bookshelf";
        return _query;
      }
    };
  }

  @Override
  public List<BookshelfEntity> getAll() {
    final String _sql = "SELECT * FROM bookshelf";
    // Takes a pooled query object with zero argument slots; it has to be handed back with release,
    // which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop, and a missing column throws
      // IllegalArgumentException instead of giving -1.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      // Presized to the row count, so an empty table gives an empty list and never null.
      final List<BookshelfEntity> _result = new ArrayList<BookshelfEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final BookshelfEntity _item = new BookshelfEntity(_tmpId,_tmpName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query here also happens when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(final List<BookshelfEntity> entities) {
    database.assertNotSuspendingTransaction();
    // The whole list goes through one transaction: if any insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back every row from this call.
    database.beginTransaction();
    try {
      insertAdapter.insert(entities);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public BookshelfEntity getById(final long id) {
    final String _sql = "SELECT * FROM bookshelf WHERE id = (?)";
    // The query has one argument slot, and the id is bound into slot 1 rather than written into
    // the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final BookshelfEntity _result;
      // Only the first row is read, and no matching row gives null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result = new BookshelfEntity(_tmpId,_tmpName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // The shared statement is taken before the transaction begins and released in finally, so that
    // later calls can reuse it.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }
}
