/*
 * Defines the version-3 Room database holding three tables, GameInfo, GameExtra and SupportApp,
 * each keyed by a text id; the GameExtra columns mirror Config's four fields. Each of the three
 * DAOs is created lazily, at most once per database object, through the same double-checked lock.
 * createOpenHelper supplies the delegate that creates, drops, validates and opens the schema.
 * onOpen keeps the opened database and starts an invalidation tracker over all three tables.
 * clearAllTables empties every table in one transaction and then compacts the file.
 */
package com.mirorix.malus.plugin.config;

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

public final class ConfigInfoDatabase_Impl
extends ConfigInfoDatabase {
    /**
     * Each DAO field is volatile so the unlocked fast-path read sees a fully built object.
     */
    private volatile Config.GameExtraDao gameExtraDao;
    private volatile GameInfo.GameInfoDao gameInfoDao;
    private volatile SupportApp.SupportAppDao supportAppDao;

    @Override
    public Config.GameExtraDao gameExtraDao() {
        if (gameExtraDao != null) {
            return gameExtraDao;
        }
        // All three getters lock on this same object, so building one DAO briefly blocks the
        // others; the null re-check inside keeps each to a single instance.
        synchronized (this) {
            if (gameExtraDao == null) {
                gameExtraDao = new GameExtraDaoImpl(this);
            }
            return gameExtraDao;
        }
    }

    @Override
    public GameInfo.GameInfoDao gameInfoDao() {
        if (gameInfoDao != null) {
            return gameInfoDao;
        }
        synchronized (this) {
            if (gameInfoDao == null) {
                gameInfoDao = new GameInfoDaoImpl(this);
            }
            return gameInfoDao;
        }
    }

    @Override
    public SupportApp.SupportAppDao supportAppDao() {
        if (supportAppDao != null) {
            return supportAppDao;
        }
        synchronized (this) {
            if (supportAppDao == null) {
                supportAppDao = new SupportAppDaoImpl(this);
            }
            return supportAppDao;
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
        // The tracker watches all three tables, so a write to any of them marks that table changed
        // for observers.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"GameInfo", "GameExtra", "SupportApp"});
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless main-thread queries were allowed when the database was
        // built.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes share one transaction: if any throws, setTransactionSuccessful is
            // skipped and endTransaction rolls all of them back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `GameInfo`");
            _db.execSQL("DELETE FROM `GameExtra`");
            _db.execSQL("DELETE FROM `SupportApp`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and VACUUM run even after a failed delete. VACUUM is skipped while an
            // outer transaction is open because SQLite refuses it there.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(3) is schema version 3. The identity hash passed after the delegate is the one
        // createAllTables stores, and it is compared on open to catch schema changes.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3){

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Every GameInfo column is NOT NULL with id as primary key, so each id holds at
                // most one row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `GameInfo` (`id` TEXT NOT NULL, `cover` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `packageName` TEXT NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // Only id is required here; route, mode and updatedAt accept NULL, matching
                // Config's nullable fields.
                db.execSQL("CREATE TABLE IF NOT EXISTS `GameExtra` (`id` TEXT NOT NULL, `route` TEXT, `mode` TEXT, `updatedAt` INTEGER, PRIMARY KEY(`id`))");
                // SupportApp has the same all-NOT-NULL shape as GameInfo, with four columns.
                db.execSQL("CREATE TABLE IF NOT EXISTS `SupportApp` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `packageName` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps one row at that id holding the current identity hash.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '44ce3df5d557955fc6997b402eb42d82')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // The drops use IF EXISTS, so a partly created schema can still be dropped.
                db.execSQL("DROP TABLE IF EXISTS `GameInfo`");
                db.execSQL("DROP TABLE IF EXISTS `GameExtra`");
                db.execSQL("DROP TABLE IF EXISTS `SupportApp`");
                // any registered callback ends in a NullPointerException
                if (ConfigInfoDatabase_Impl.this.mCallbacks != null && ConfigInfoDatabase_Impl.this.mCallbacks.size() > 0) {
                    java.util.Objects.requireNonNull(ConfigInfoDatabase_Impl.this.mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (ConfigInfoDatabase_Impl.this.mCallbacks != null && ConfigInfoDatabase_Impl.this.mCallbacks.size() > 0) {
                    java.util.Objects.requireNonNull(ConfigInfoDatabase_Impl.this.mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the opened database on this object before the invalidation tracker sets
                // itself up on it.
                ConfigInfoDatabase_Impl.this.mDatabase = db;
                ConfigInfoDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (ConfigInfoDatabase_Impl.this.mCallbacks != null && ConfigInfoDatabase_Impl.this.mCallbacks.size() > 0) {
                    java.util.Objects.requireNonNull(ConfigInfoDatabase_Impl.this.mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Clears Room's full-text-search sync triggers before migrating; none of these
                // tables is a full-text table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Tables are checked in the order GameInfo, GameExtra, SupportApp, and the first
                // mismatch returns at once, so later tables go unchecked.
                HashMap<String, TableInfo.Column> gameInfoColumns = new HashMap<String, TableInfo.Column>(6);
                // Column arguments are name, type affinity, NOT NULL, primary-key position and
                // default; id is at position 1 and every other column at 0.
                gameInfoColumns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                gameInfoColumns.put("cover", new TableInfo.Column("cover", "TEXT", true, 0, null, 1));
                gameInfoColumns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                gameInfoColumns.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, 1));
                gameInfoColumns.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, 1));
                gameInfoColumns.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> gameInfoForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> gameInfoIndices = new HashSet<TableInfo.Index>(0);
                TableInfo gameInfoExpected = new TableInfo("GameInfo", gameInfoColumns, gameInfoForeignKeys, gameInfoIndices);
                // Reads the table as it exists on disk; equality needs the same columns, foreign
                // keys and indices.
                TableInfo gameInfoExisting = TableInfo.read(db, "GameInfo");
                if (gameInfoExpected.equals(gameInfoExisting)) {
                    HashMap<String, TableInfo.Column> gameExtraColumns = new HashMap<String, TableInfo.Column>(4);
                    gameExtraColumns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                    // These false NOT NULL flags must match the nullable columns created above, or
                    // validation fails.
                    gameExtraColumns.put("route", new TableInfo.Column("route", "TEXT", false, 0, null, 1));
                    gameExtraColumns.put("mode", new TableInfo.Column("mode", "TEXT", false, 0, null, 1));
                    gameExtraColumns.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, 1));
                    HashSet<TableInfo.ForeignKey> gameExtraForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
                    HashSet<TableInfo.Index> gameExtraIndices = new HashSet<TableInfo.Index>(0);
                    TableInfo gameExtraExpected = new TableInfo("GameExtra", gameExtraColumns, gameExtraForeignKeys, gameExtraIndices);
                    TableInfo gameExtraExisting = TableInfo.read(db, "GameExtra");
                    if (gameExtraExpected.equals(gameExtraExisting)) {
                        HashMap<String, TableInfo.Column> supportAppColumns = new HashMap<String, TableInfo.Column>(4);
                        supportAppColumns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                        supportAppColumns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                        supportAppColumns.put("icon", new TableInfo.Column("icon", "TEXT", true, 0, null, 1));
                        supportAppColumns.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, 1));
                        HashSet<TableInfo.ForeignKey> supportAppForeignKeys = new HashSet<TableInfo.ForeignKey>(0);
                        HashSet<TableInfo.Index> supportAppIndices = new HashSet<TableInfo.Index>(0);
                        TableInfo supportAppExpected = new TableInfo("SupportApp", supportAppColumns, supportAppForeignKeys, supportAppIndices);
                        TableInfo supportAppExisting = TableInfo.read(db, "SupportApp");
                        // Reached only after GameInfo and GameExtra matched; a match here accepts
                        // the whole schema.
                        if (supportAppExpected.equals(supportAppExisting)) {
                            return new RoomOpenHelper.ValidationResult(true, null);
                        }
                        // The message names the failing table with its expected and found layouts,
                        // which Room reports when it refuses to open the database.
                        StringBuilder supportAppMismatch = new StringBuilder();
                        supportAppMismatch.append("SupportApp(com.mirorix.malus.plugin.config.SupportApp).\n Expected:\n");
                        supportAppMismatch.append(supportAppExpected);
                        supportAppMismatch.append("\n Found:\n");
                        supportAppMismatch.append(supportAppExisting);
                        return new RoomOpenHelper.ValidationResult(false, supportAppMismatch.toString());
                    }
                    StringBuilder gameExtraMismatch = new StringBuilder();
                    gameExtraMismatch.append("GameExtra(com.mirorix.malus.plugin.config.GameExtra).\n Expected:\n");
                    gameExtraMismatch.append(gameExtraExpected);
                    gameExtraMismatch.append("\n Found:\n");
                    gameExtraMismatch.append(gameExtraExisting);
                    return new RoomOpenHelper.ValidationResult(false, gameExtraMismatch.toString());
                }
                StringBuilder gameInfoMismatch = new StringBuilder();
                gameInfoMismatch.append("GameInfo(com.mirorix.malus.plugin.config.GameInfo).\n Expected:\n");
                gameInfoMismatch.append(gameInfoExpected);
                gameInfoMismatch.append("\n Found:\n");
                gameInfoMismatch.append(gameInfoExisting);
                return new RoomOpenHelper.ValidationResult(false, gameInfoMismatch.toString());
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {}
        }, "44ce3df5d557955fc6997b402eb42d82", "ca00afaf86c846cd87ba96aa42f0f6e2")).build());
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are required, in line with the empty list from
        // getAutoMigrations.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each of the three DAO interfaces to the converter classes its implementation class
        // reports.
        HashMap typeConvertersMap = new HashMap();
        typeConvertersMap.put(GameInfo.GameInfoDao.class, GameInfoDaoImpl.getRequiredConverters());
        typeConvertersMap.put(Config.GameExtraDao.class, GameExtraDaoImpl.getRequiredConverters());
        typeConvertersMap.put(SupportApp.SupportAppDao.class, SupportAppDaoImpl.getRequiredConverters());
        return typeConvertersMap;
    }
}
