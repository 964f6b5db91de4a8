/*
 * Holds one entry keyed by a required id with an optional route, proxy mode and update time, the
 * same four fields as the GameExtra table's columns. equals and hashCode cover all four fields,
 * and copy returns a new object with the given values. The mask-taking constructor and
 * copy$default fill Kotlin default arguments from a bit mask. GameExtraDao declares the storage
 * operations on these objects plus a LiveData list of GameInfo.
 */
package com.mirorix.malus.plugin.config;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Config {
    private final String id;
    private final ProxyMode mode;
    private final Route route;
    private Long updatedAt;

    /**
     * Only id is checked for null; route, mode and updatedAt may be null, matching the nullable
     * GameExtra columns.
     */
    public Config(String id, Route route, ProxyMode mode, Long updatedAt) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.route = route;
        this.mode = mode;
        this.updatedAt = updatedAt;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Config)) {
            return false;
        }
        Config config = (Config)object;
        // areEqual is null-safe, so two null fields compare equal.
        if (!Intrinsics.areEqual(this.id, config.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.route, config.route)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.mode, config.mode)) {
            return false;
        }
        return Intrinsics.areEqual(this.updatedAt, config.updatedAt);
    }

    public final ProxyMode getMode() {
        return this.mode;
    }

    public final Route getRoute() {
        return this.route;
    }

    public final Long getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    public final int hashCode() {
        int idHash = this.id.hashCode();
        Route route = this.route;
        int routeHash = route == null ? 0 : route.hashCode();
        ProxyMode mode = this.mode;
        int updatedAtHash = 0;
        int modeHash = mode == null ? 0 : mode.hashCode();
        Long updatedAt = this.updatedAt;
        if (updatedAt != null) {
            updatedAtHash = updatedAt.hashCode();
        }
        // Nulls hash as 0. For id "a" with every other field null, the result is 97 × 31³ =
        // 2889727.
        return ((idHash * 31 + routeHash) * 31 + modeHash) * 31 + updatedAtHash;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Labels the value GameExtra, the name of the table with the same four columns.
        stringBuilder.append("GameExtra(id=");
        stringBuilder.append(this.id);
        stringBuilder.append(", route=");
        stringBuilder.append(this.route);
        stringBuilder.append(", mode=");
        stringBuilder.append(this.mode);
        stringBuilder.append(", updatedAt=");
        stringBuilder.append(this.updatedAt);
        stringBuilder.append(')');
        return stringBuilder.toString();
    }

    public Config(String id, Route route, ProxyMode mode, Long updatedAt, int mask, DefaultConstructorMarker marker) {
        // Each set bit replaces that argument with null: mask 6 gives a null route and mode but
        // keeps updatedAt. Bit 1 is ignored, so id is always taken as passed.
        this(id, (mask & 2) != 0 ? null : route, (mask & 4) != 0 ? null : mode, (mask & 8) != 0 ? null : updatedAt);
    }

    public static Config copy$default(Config config, String id, Route route, ProxyMode mode, Long updatedAt, int mask, Object marker) {
        // Here a set bit keeps this object's field instead: mask 14 with a new id copies route,
        // mode and updatedAt and changes only the id.
        return config.copy((mask & 1) != 0 ? config.id : id, (mask & 2) != 0 ? config.route : route,
                (mask & 4) != 0 ? config.mode : mode, (mask & 8) != 0 ? config.updatedAt : updatedAt);
    }

    public final Config copy(String id, Route route, ProxyMode mode, Long updatedAt) {
        Intrinsics.checkNotNullParameter(id, "id");
        return new Config(id, route, mode, updatedAt);
    }

    /**
     * Operations on Config objects, implemented by GameExtraDaoImpl; getRecentGameInfos returns
     * GameInfo values, not Config.
     */
    public interface GameExtraDao {
        void insert(Config config);

        void update(Config config);

        Config getById(String id);

        LiveData<List<GameInfo>> getRecentGameInfos();

        int deleteAll();
    }
}
