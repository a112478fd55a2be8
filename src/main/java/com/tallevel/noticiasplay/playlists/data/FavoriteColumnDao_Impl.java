/*
 * Implements FavoriteColumnDao on Room for favorite_items rows that pair an int id with an
 * editorId string. The constructor prepares one insertion, deletion or update adapter or shared
 * statement per write, all bound to the same RoomDatabase. The suspend methods wrap these in
 * transactions, and the Flow methods turn cursor rows back into FavoriteColumn objects. Reads and
 * writes meet only through the table: each committed write makes the open flows query again.
 */
package com.tallevel.noticiasplay.playlists.data;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Data access for the favorite_items table. Each write runs through CoroutinesRoom.execute inside
 * its own transaction. Each read is a Flow that runs its query again whenever favorite_items
 * changes.
 */
@SuppressWarnings("unchecked")
public final class FavoriteColumnDao_Impl implements FavoriteColumnDao {
  /**
   * Shared by every adapter, statement and query here; each transaction begins and ends on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FavoriteColumn> __insertionAdapterOfFavoriteColumn;

  private final EntityDeletionOrUpdateAdapter<FavoriteColumn> __deletionAdapterOfFavoriteColumn;

  private final EntityDeletionOrUpdateAdapter<FavoriteColumn> __updateAdapterOfFavoriteColumn;

  /**
   * Holds one compiled statement that acquire hands out and release returns, so repeated calls
   * reuse it instead of compiling the SQL again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllFavoriteColumns;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFavoriteColumn;

  public FavoriteColumnDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoriteColumn = new EntityInsertionAdapter<FavoriteColumn>(__db) {
      @Override
      protected String createQuery() {
        // nullif turns an id of 0 into NULL before storing it, so a new FavoriteColumn can carry 0
        // and SQLite assigns the key when id is an integer primary key. OR IGNORE skips a row that
        // breaks a constraint without raising an error, so inserting an existing id leaves the old
        // row as it was.
        return "INSERT OR IGNORE INTO `favorite_items` (`id`,`editorId`) VALUES (nullif(?, 0),?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final FavoriteColumn value) {
        // Positions follow the VALUES list: 1 is id and 2 is editorId, which is bound as NULL when
        // absent.
        stmt.bindLong(1, value.getId());
        if (value.getEditorId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEditorId());
        }
      }
    };
    this.__deletionAdapterOfFavoriteColumn = new EntityDeletionOrUpdateAdapter<FavoriteColumn>(__db) {
      @Override
      protected String createQuery() {
        // Matches by id alone, so the editorId of the passed object plays no part.
        return "DELETE FROM `favorite_items` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final FavoriteColumn value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfFavoriteColumn = new EntityDeletionOrUpdateAdapter<FavoriteColumn>(__db) {
      @Override
      protected String createQuery() {
        // id is set to its own value and also used in WHERE, so only editorId can change. OR ABORT
        // makes a constraint failure throw and undo this statement.
        return "UPDATE OR ABORT `favorite_items` SET `id` = ?,`editorId` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final FavoriteColumn value) {
        stmt.bindLong(1, value.getId());
        if (value.getEditorId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEditorId());
        }
        stmt.bindLong(3, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllFavoriteColumns = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_items";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFavoriteColumn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM favorite_items WHERE editorId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final FavoriteColumn favorite,
      final Continuation<? super Unit> arg1) {
    // true asks Room to run the callable in its transaction context. The Continuation parameter
    // and Object return let Kotlin call this as a suspend function that completes with Unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFavoriteColumn.insert(favorite);
          // Reached only when the insert returns normally. If it throws, endTransaction in finally
          // rolls the write back and the exception reaches the caller.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object delete(final FavoriteColumn favorite,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A favorite whose id is not in the table changes nothing and raises no error.
          __deletionAdapterOfFavoriteColumn.handle(favorite);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object update(final FavoriteColumn favorite,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If no row has this id, the update touches nothing and still commits.
          __updateAdapterOfFavoriteColumn.handle(favorite);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, arg1);
  }

  @Override
  public Object deleteAllFavoriteColumns(final Continuation<? super Unit> arg0) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired before the transaction and released in the outer finally, so the statement goes
        // back to its pool even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllFavoriteColumns.acquire();
        try {
          __db.beginTransaction();
          try {
            // Removes every row, after which getAllFavoriteColumns emits an empty list.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllFavoriteColumns.release(_stmt);
        }
      }
    }, arg0);
  }

  @Override
  public Object deleteFavoriteColumn(final String editorId,
      final Continuation<? super Unit> arg1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFavoriteColumn.acquire();
        int _argIndex = 1;
        // A null editorId binds NULL, and editorId = NULL is never true in SQL, so the call
        // deletes nothing.
        if (editorId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, editorId);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteFavoriteColumn.release(_stmt);
        }
      }
    }, arg1);
  }

  @Override
  public Flow<FavoriteColumn> getFavoriteColumn(final String editorId) {
    final String _sql = "SELECT * from favorite_items WHERE editorId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As with deletion, a null editorId matches no row, so the flow emits null.
    if (editorId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, editorId);
    }
    // false means the query runs outside a transaction. The table list makes the flow run again
    // after any write to favorite_items.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"favorite_items"}, new Callable<FavoriteColumn>() {
      @Override
      public FavoriteColumn call() throws Exception {
        // false skips copying the cursor into memory, and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEditorId = CursorUtil.getColumnIndexOrThrow(_cursor, "editorId");
          final FavoriteColumn _result;
          // Only the first matching row is read; later rows with the same editorId are ignored.
          // With no match the flow emits null.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpEditorId;
            if (_cursor.isNull(_cursorIndexOfEditorId)) {
              _tmpEditorId = null;
            } else {
              _tmpEditorId = _cursor.getString(_cursorIndexOfEditorId);
            }
            _result = new FavoriteColumn(_tmpId,_tmpEditorId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the query to Room's pool when this callable is garbage collected. Releasing it
      // inside call would break later runs of the flow, which reuse the same bound query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<FavoriteColumn>> getAllFavoriteColumns() {
    // Ascending by editorId; in SQLite's ascending order, rows with a NULL editorId come first.
    final String _sql = "SELECT * from favorite_items ORDER BY editorId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"favorite_items"}, new Callable<List<FavoriteColumn>>() {
      @Override
      public List<FavoriteColumn> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEditorId = CursorUtil.getColumnIndexOrThrow(_cursor, "editorId");
          // getCount sizes the list up front. An empty table gives an empty list, never null.
          final List<FavoriteColumn> _result = new ArrayList<FavoriteColumn>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FavoriteColumn _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpEditorId;
            if (_cursor.isNull(_cursorIndexOfEditorId)) {
              _tmpEditorId = null;
            } else {
              _tmpEditorId = _cursor.getString(_cursorIndexOfEditorId);
            }
            _item = new FavoriteColumn(_tmpId,_tmpEditorId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns an empty list because the queries here bind and read only ints and strings, so no type
   * converter is needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
