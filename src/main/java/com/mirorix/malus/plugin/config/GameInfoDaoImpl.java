/*
 * Reads and writes GameInfo rows (id, cover, name, description, package name, type) through the
 * RoomDatabase given to the constructor. The constructor prepares two inserts that differ only in
 * conflict handling, an update keyed on id, and two delete statements. getAllGameInfos returns a
 * LiveData that re-reads the whole table whenever GameInfo changes. insertIgnoreAll writes a batch
 * in one transaction through the OR IGNORE insert, so rows that conflict are dropped instead of
 * failing the batch.
 */
package com.mirorix.malus.plugin.config;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class GameInfoDaoImpl implements GameInfo.GameInfoDao {
  /**
   * All adapters, statements and queries below are bound to this database.
   */
  private final RoomDatabase __db;

  /**
   * A plain insert; a constraint conflict aborts the statement with an exception.
   */
  private final EntityInsertionAdapter<GameInfo> __insertionAdapterOfGameInfo;

  /**
   * Has the same bindings as the adapter above but uses OR IGNORE, so a row that would break a
   * constraint is skipped rather than raising an error.
   */
  private final EntityInsertionAdapter<GameInfo> __insertionAdapterOfGameInfo_1;

  private final EntityDeletionOrUpdateAdapter<GameInfo> __updateAdapterOfGameInfo;

  private final SharedSQLiteStatement __preparedStmtOfDeleteGameInfoById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllGameInfos;

  public GameInfoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGameInfo = new EntityInsertionAdapter<GameInfo>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, GameInfo entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getCover() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCover());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        if (entity.getPackageName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPackageName());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
      }

      @Override
      public String createQuery() {
        // The column list must stay in step with the bind indices above; swapping two names here
        // would store each value in the other's column.
        return "INSERT OR ABORT INTO `GameInfo` (`id`,`cover`,`name`,`description`,`packageName`,`type`) VALUES (?,?,?,?,?,?)";
      }
    };
    this.__insertionAdapterOfGameInfo_1 = new EntityInsertionAdapter<GameInfo>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, GameInfo entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getCover() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCover());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        if (entity.getPackageName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPackageName());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
      }

      @Override
      public String createQuery() {
        // On a conflict the existing row stays unchanged and the new values are dropped without
        // any error.
        return "INSERT OR IGNORE INTO `GameInfo` (`id`,`cover`,`name`,`description`,`packageName`,`type`) VALUES (?,?,?,?,?,?)";
      }
    };
    // Binds the six SET columns, then binds the id again at index 7 for WHERE, so the row is
    // matched by the entity's own id.
    this.__updateAdapterOfGameInfo = new EntityDeletionOrUpdateAdapter<GameInfo>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, GameInfo entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getCover() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getCover());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        if (entity.getPackageName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPackageName());
        }
        if (entity.getType() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getType());
        }
        if (entity.getId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getId());
        }
      }

      @Override
      public String createQuery() {
        // OR ABORT makes an update that breaks a constraint, such as changing id to one already
        // present, throw instead of altering data.
        return "UPDATE OR ABORT `GameInfo` SET `id` = ?,`cover` = ?,`name` = ?,`description` = ?,`packageName` = ?,`type` = ? WHERE `id` = ?";
      }
    };
    // Held as a field so one compiled statement can be acquired and released across calls.
    this.__preparedStmtOfDeleteGameInfoById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `GameInfo` WHERE `id` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllGameInfos = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `GameInfo`";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public LiveData<List<GameInfo>> getAllGameInfos() {
    final String _sql = "SELECT `GameInfo`.`id` AS `id`, `GameInfo`.`cover` AS `cover`, `GameInfo`.`name` AS `name`, `GameInfo`.`description` AS `description`, `GameInfo`.`packageName` AS `packageName`, `GameInfo`.`type` AS `type` FROM `GameInfo`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only GameInfo is observed, so changes to other tables do not refresh this LiveData. The
    // false flag runs the query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"GameInfo"}, false, new Callable<List<GameInfo>>() {
      @Override
      public List<GameInfo> call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Fixed indices match the positions of the aliased columns in the SELECT above.
          final int _cursorIndexOfId = 0;
          final int _cursorIndexOfCover = 1;
          final int _cursorIndexOfName = 2;
          final int _cursorIndexOfDescription = 3;
          final int _cursorIndexOfPackageName = 4;
          final int _cursorIndexOfType = 5;
          // Sized from getCount, so an empty table gives an empty list, never null.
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
            // A null column stays null in the matching constructor argument; no defaults are
            // filled in.
            _item = new GameInfo(_tmpId,_tmpCover,_tmpName,_tmpDescription,_tmpPackageName,_tmpType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query can run many times over the LiveData's life, so its pooled statement is released
      // only when the callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void insertIgnoreAll(final List<GameInfo> gameInfos) {
    __db.assertNotSuspendingTransaction();
    // A single transaction gives one commit for the whole batch. An exception partway through
    // rolls back the items already inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGameInfo_1.insert(gameInfos);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
