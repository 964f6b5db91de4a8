/*
 * Defines the Room database that stores PreferenceValue rows in one table, KeyValuePair. Its key,
 * valueType and value columns mirror that class's fields, and key is the primary key, so each key
 * has at most one row. createOpenHelper gives Room a version-1 delegate that creates, drops,
 * validates and opens this schema. onOpen keeps the opened database and starts the invalidation
 * tracker, which watches only KeyValuePair. The DAO is built lazily, once per database object, for
 * use from any thread, and clearAllTables empties the table in a transaction and then compacts the
 * file.
 */
package com.mirorix.malus.core.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PublicDatabase_Impl
extends PublicDatabase {
    /**
     * Volatile so the unlocked first check sees a fully built DAO once another thread has
     * published it.
     */
    private volatile PreferenceValue.PreferenceDao preferenceDao;

    @Override
    public PreferenceValue.PreferenceDao preferenceDao() {
        if (preferenceDao != null) {
            return preferenceDao;
        }
        synchronized (this) {
            // Re-checked under the lock so two threads that both saw null still create only one
            // DAO.
            if (preferenceDao == null) {
                preferenceDao = new PreferenceDao_Impl(this);
            }
            return preferenceDao;
        }
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        return Arrays.asList(new Migration[0]);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap shadowTablesMap = new HashMap(0);
        HashMap viewTables = new HashMap(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"KeyValuePair"});
    }

    @Override
    public void clearAllTables() {
        // Room throws here on the main thread unless the database was built to allow main-thread
        // queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `KeyValuePair`");
            super.setTransactionSuccessful();
        } finally {
            // Runs even if the delete throws; setTransactionSuccessful is then skipped, so the
            // delete is rolled back.
            super.endTransaction();
            // A full WAL checkpoint copies logged pages into the main file, and VACUUM runs only
            // outside a transaction because SQLite rejects it inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) is schema version 1. The first string after the delegate is the identity
        // hash also written in createAllTables, which RoomOpenHelper compares with the stored one
        // on open to detect a changed schema.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1){

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // IF NOT EXISTS makes a rerun harmless, and the NOT NULL columns fit
                // PreferenceValue, whose key and value can never be set to null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `KeyValuePair` (`key` TEXT NOT NULL, `valueType` INTEGER NOT NULL, `value` BLOB NOT NULL, PRIMARY KEY(`key`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row at that id, overwriting any earlier hash.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f1aab1fb633378621635c344dbc8ac7b')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `KeyValuePair`");
                // any registered callback ends in a NullPointerException
                if (PublicDatabase_Impl.this.mCallbacks != null && PublicDatabase_Impl.this.mCallbacks.size() > 0) {
                    java.util.Objects.requireNonNull(PublicDatabase_Impl.this.mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (PublicDatabase_Impl.this.mCallbacks != null && PublicDatabase_Impl.this.mCallbacks.size() > 0) {
                    java.util.Objects.requireNonNull(PublicDatabase_Impl.this.mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the opened database on this object, then lets the invalidation tracker
                // set itself up on it.
                PublicDatabase_Impl.this.mDatabase = db;
                PublicDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (PublicDatabase_Impl.this.mCallbacks != null && PublicDatabase_Impl.this.mCallbacks.size() > 0) {
                    java.util.Objects.requireNonNull(PublicDatabase_Impl.this.mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Drops Room's full-text-search sync triggers before migrating; the schema here
                // creates no full-text tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap<String, TableInfo.Column> columns = new HashMap<String, TableInfo.Column>(3);
                // Column arguments are name, type affinity, NOT NULL, primary-key position and
                // default; key is at position 1 as the only primary-key column, and the others are
                // 0.
                columns.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
                columns.put("valueType", new TableInfo.Column("valueType", "INTEGER", true, 0, null, 1));
                columns.put("value", new TableInfo.Column("value", "BLOB", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> indices = new HashSet<TableInfo.Index>(0);
                TableInfo expected = new TableInfo("KeyValuePair", columns, foreignKeys, indices);
                // Reads the table as it exists on disk. Any difference in columns, foreign keys or
                // indices fails validation with an expected-versus-found message, which Room
                // reports when it refuses the database.
                TableInfo existing = TableInfo.read(db, "KeyValuePair");
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("KeyValuePair(com.mirorix.malus.core.database.KeyValuePair).\n Expected:\n");
                stringBuilder.append(expected);
                stringBuilder.append("\n Found:\n");
                stringBuilder.append(existing);
                return new RoomOpenHelper.ValidationResult(false, stringBuilder.toString());
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {}
        }, "f1aab1fb633378621635c344dbc8ac7b", "a79ada0ab5ab3b894f420add507b1e8f")).build());
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are required, in line with the empty list from
        // getAutoMigrations.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap typeConvertersMap = new HashMap();
        // The converter list for the DAO comes from PreferenceDao_Impl.
        typeConvertersMap.put(PreferenceValue.PreferenceDao.class, PreferenceDao_Impl.getRequiredConverters());
        return typeConvertersMap;
    }
}
