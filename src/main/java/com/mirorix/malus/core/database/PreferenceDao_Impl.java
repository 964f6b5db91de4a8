package com.mirorix.malus.core.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the KeyValuePair table, whose rows are bound and read as PreferenceValue objects;
 * insert replaces the row of a key already stored.
 */
@SuppressWarnings("unchecked")
public final class PreferenceDao_Impl implements PreferenceValue.PreferenceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PreferenceValue> __insertionAdapterOfPreferenceValue;

  public PreferenceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Parameters 1 to 3 follow the column order of the INSERT below.
    this.__insertionAdapterOfPreferenceValue = new EntityInsertionAdapter<PreferenceValue>(__db) {
      @Override
      public void bind(SupportSQLiteStatement statement, PreferenceValue entity) {
        if (entity.getKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getKey());
        }
        statement.bindLong(2, entity.getValueType());
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindBlob(3, entity.getValue());
        }
      }

      @Override
      public String createQuery() {
        // OR REPLACE overwrites the stored row of the same key, so the latest value wins.
        return "INSERT OR REPLACE INTO `KeyValuePair` (`key`,`valueType`,`value`) VALUES (?,?,?)";
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Returns the row id of the written row.
   */
  @Override
  public long insert(final PreferenceValue value) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfPreferenceValue.insertAndReturnId(value);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the row of this key, or null when none is stored.
   */
  @Override
  public PreferenceValue getValue(final String key) {
    final String _sql = "SELECT * FROM KeyValuePair WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValueType = CursorUtil.getColumnIndexOrThrow(_cursor, "valueType");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final PreferenceValue _result;
      if(_cursor.moveToFirst()) {
        _result = new PreferenceValue();
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        _result.setKey(_tmpKey);
        final int _tmpValueType;
        _tmpValueType = _cursor.getInt(_cursorIndexOfValueType);
        _result.setValueType(_tmpValueType);
        final byte[] _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getBlob(_cursorIndexOfValue);
        }
        _result.setValue(_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the type code of this key's row, or 0 when none is stored.
   */
  @Override
  public int getTypeOf(final String key) {
    final String _sql = "SELECT `valueType` FROM KeyValuePair WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
