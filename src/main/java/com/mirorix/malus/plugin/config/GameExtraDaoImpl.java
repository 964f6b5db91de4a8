/*
 * Stores and reads per-game rows in the GameExtra table through the RoomDatabase passed to the
 * constructor. Each row holds an id, a route, a proxy mode and an update time. The constructor
 * builds the insert, update and delete statements once, and the write methods run them inside a
 * transaction. Route and mode go through the two converter instances in both directions, so the
 * text that insert or update writes is the text getById turns back into objects.
 * getRecentGameInfos joins GameInfo with GameExtra and returns a LiveData that re-runs its query
 * whenever either table changes.
 */
package com.mirorix.malus.plugin.config;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import app.config.ProxyModeConverter;
import app.config.RouteConverter;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class GameExtraDaoImpl implements Config.GameExtraDao {
  /**
   * Every statement, query and transaction in this class runs against this database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Config> __insertionAdapterOfConfig;

  private final EntityDeletionOrUpdateAdapter<Config> __updateAdapterOfConfig;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGameExtraById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllGameExtras;

  /**
   * The insert and update bindings and getById all use this one instance, so written and read
   * route values pass through the same converter object.
   */
  private final RouteConverter __routeConverter = new RouteConverter();

  private final ProxyModeConverter __proxyModeConverter = new ProxyModeConverter();

  public GameExtraDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds a Config to the four ordered placeholders of the INSERT. Each index must match the
    // column's position in createQuery; updatedAt is the 4th column, so it is bound at index 4.
    this.__insertionAdapterOfConfig = new EntityInsertionAdapter<Config>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, Config entity) {
        // SQLite parameter indices start at 1, and a null id is bound explicitly as SQL NULL.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        // The route is stored in the converter's string form, and a null result from the converter
        // is written as NULL.
        final String _tmp = __routeConverter.fromRoute(entity.getRoute());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        final String _tmp_1 = __proxyModeConverter.fromProxyMode(entity.getMode());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp_1);
        }
        // updatedAt is a boxed Long, so null maps to NULL and any other value is unboxed into an
        // integer column.
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getUpdatedAt());
        }
      }

      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail with an exception. That exception leaves
        // insert before setTransactionSuccessful, so the transaction rolls back.
        return "INSERT OR ABORT INTO `GameExtra` (`id`,`route`,`mode`,`updatedAt`) VALUES (?,?,?,?)";
      }
    };
    // Uses the same four bindings as the insert, then binds the id again at index 5 for the WHERE
    // clause. The row is found by the entity's id, and every column, id included, is rewritten
    // from the entity.
    this.__updateAdapterOfConfig = new EntityDeletionOrUpdateAdapter<Config>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, Config entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        final String _tmp = __routeConverter.fromRoute(entity.getRoute());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        final String _tmp_1 = __proxyModeConverter.fromProxyMode(entity.getMode());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp_1);
        }
        if (entity.getUpdatedAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getUpdatedAt());
        }
        if (entity.getId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getId());
        }
      }

      @Override
      public String createQuery() {
        // A Config whose id matches no row changes nothing and raises no error.
        return "UPDATE OR ABORT `GameExtra` SET `id` = ?,`route` = ?,`mode` = ?,`updatedAt` = ? WHERE `id` = ?";
      }
    };
    // Kept as a field so that acquire and release can reuse one compiled statement across calls.
    this.__preparedStmtOfDeleteGameExtraById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM GameExtra WHERE `id` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllGameExtras = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM GameExtra";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Config getById(final String id) {
    final String _sql = "SELECT * FROM GameExtra WHERE `id` = ?";
    // Takes a pooled query with room for 1 argument; the finally block below must release it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // Fails fast when called from inside a suspending transaction, before any blocking query
    // starts.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if a column is missing, instead of silently reading the wrong
      // index.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "route");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final Config _result;
      // Only the first matching row is mapped, and any further rows are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfRoute)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfRoute);
        }
        final Route _tmpRoute;
        // Turns the stored text, possibly null, back into a Route, the reverse of fromRoute used
        // when binding.
        _tmpRoute = __routeConverter.toRoute(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMode)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMode);
        }
        final ProxyMode _tmpMode;
        _tmpMode = __proxyModeConverter.toProxyMode(_tmp_1);
        final Long _tmpUpdatedAt;
        if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null;
        } else {
          _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
        }
        _result = new Config(_tmpId,_tmpRoute,_tmpMode,_tmpUpdatedAt);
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
  public void update(final Config config) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfConfig.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final Config config) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfig.insert(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so the next call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllGameExtras.acquire();
    __db.beginTransaction();
    try {
      // Runs the DELETE and yields the number of affected rows
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllGameExtras.release(_stmt);
    }
  }

  @Override
  public LiveData<List<GameInfo>> getRecentGameInfos() {
    final String _sql = "SELECT `GameInfo`.`id` AS `id`, `GameInfo`.`cover` AS `cover`, `GameInfo`.`name` AS `name`, `GameInfo`.`description` AS `description`, `GameInfo`.`packageName` AS `packageName`, `GameInfo`.`type` AS `type` FROM `GameInfo`, `GameExtra` WHERE `GameInfo`.id == `GameExtra`.id ORDER by `updatedAt` ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches both tables, so a change to either one re-runs the callable. The false
    // flag means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"GameInfo","GameExtra"}, false, new Callable<List<GameInfo>>() {
      @Override
      public List<GameInfo> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Fixed indices hold because the SELECT lists its six aliased columns in exactly this
          // order.
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfCover = 1;
          final int _cursorIndexOfName = 2;
          final int _cursorIndexOfDescription = 3;
          final int _cursorIndexOfPackageName = 4;
          final int _cursorIndexOfType = 5;
          // getCount sizes the list up front, and an empty join yields an empty list rather than
          // null.
          final List<GameInfo> _result = new ArrayList<GameInfo>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final GameInfo _item;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpCover;
            if (_cursor.isNull(_cursorIndexOfCover)) {
              _tmpCover = null;
            } else {
              _tmpCover = _cursor.getString(_cursorIndexOfCover);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            _item = new GameInfo(_tmpId,_tmpCover,_tmpName,_tmpDescription,_tmpPackageName,_tmpType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The LiveData may re-run the query any number of times, so the pooled statement is released
      // only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
