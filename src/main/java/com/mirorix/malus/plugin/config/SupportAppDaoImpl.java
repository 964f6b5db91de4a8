/*
 * Persists SupportApp rows (id, name, icon, package name) through the RoomDatabase passed to the
 * constructor. getAllSupportApps runs a blocking query and maps each row into a SupportApp.
 * insertAll writes a list through an OR REPLACE insert inside one transaction. The constructor
 * also prepares an OR ABORT insert, an update keyed on id, and two delete statements.
 */
package com.mirorix.malus.plugin.config;

import android.database.Cursor;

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

@SuppressWarnings("unchecked")
public final class SupportAppDaoImpl implements SupportApp.SupportAppDao {
  /**
   * The single database every statement and query in this class uses.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SupportApp> __insertionAdapterOfSupportApp;

  /**
   * Has the same bindings as the adapter above, but conflicts replace the stored row instead of
   * failing.
   */
  private final EntityInsertionAdapter<SupportApp> __insertionAdapterOfSupportApp_1;

  private final EntityDeletionOrUpdateAdapter<SupportApp> __updateAdapterOfSupportApp;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSupportAppById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllSupportApps;

  public SupportAppDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSupportApp = new EntityInsertionAdapter<SupportApp>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, SupportApp entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getIcon());
        }
        if (entity.getPackageName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPackageName());
        }
      }

      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `SupportApp` (`id`,`name`,`icon`,`packageName`) VALUES (?,?,?,?)";
      }
    };
    this.__insertionAdapterOfSupportApp_1 = new EntityInsertionAdapter<SupportApp>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, SupportApp entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getIcon());
        }
        if (entity.getPackageName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPackageName());
        }
      }

      @Override
      public String createQuery() {
        // OR REPLACE deletes the row that conflicts and inserts the new one, so the last written
        // values win. Inserting an app that collides with a stored one overwrites it, leaving one
        // row rather than two.
        return "INSERT OR REPLACE INTO `SupportApp` (`id`,`name`,`icon`,`packageName`) VALUES (?,?,?,?)";
      }
    };
    this.__updateAdapterOfSupportApp = new EntityDeletionOrUpdateAdapter<SupportApp>(__db) {
      // Binds the four SET columns, then binds the id again at index 5 so the WHERE clause finds
      // the row by the entity's id.
      @Override
      public void bind(SupportSQLiteStatement statement, SupportApp entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getIcon() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getIcon());
        }
        if (entity.getPackageName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPackageName());
        }
        if (entity.getId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getId());
        }
      }

      @Override
      public String createQuery() {
        // A SupportApp whose id matches no row updates nothing and reports no error.
        return "UPDATE OR ABORT `SupportApp` SET `id` = ?,`name` = ?,`icon` = ?,`packageName` = ? WHERE `id` = ?";
      }
    };
    this.__preparedStmtOfDeleteSupportAppById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `SupportApp` WHERE `id` = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllSupportApps = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM `SupportApp`";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public List<SupportApp> getAllSupportApps() {
    final String _sql = "SELECT `SupportApp`.`id` AS `id`, `SupportApp`.`name` AS `name`, `SupportApp`.`icon` AS `icon`, `SupportApp`.`packageName` AS `packageName` FROM `SupportApp`";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Fails fast when called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Fixed indices follow the order of the four aliased columns in the SELECT.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfName = 1;
      final int _cursorIndexOfIcon = 2;
      final int _cursorIndexOfPackageName = 3;
      // An empty table gives an empty list rather than null.
      final List<SupportApp> _result = new ArrayList<SupportApp>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SupportApp _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpIcon;
        if (_cursor.isNull(_cursorIndexOfIcon)) {
          _tmpIcon = null;
        } else {
          _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
        }
        final String _tmpPackageName;
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        _item = new SupportApp(_tmpId,_tmpName,_tmpIcon,_tmpPackageName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(final List<SupportApp> supportApps) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSupportApp_1.insert(supportApps);
      __db.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is always closed, committing only if
      // setTransactionSuccessful was reached.
      __db.endTransaction();
    }
  }
}
