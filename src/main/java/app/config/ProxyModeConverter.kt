package app.config

import androidx.room.TypeConverter
import app.Core
import com.mirorix.malus.plugin.config.ProxyMode

/**
 * Stores a [ProxyMode] as JSON text; null stays null.
 */
class ProxyModeConverter {
    @TypeConverter
    fun fromProxyMode(mode: ProxyMode?): String? = mode?.let { Core.json.encodeToString(ProxyMode.serializer(), it) }

    @TypeConverter
    fun toProxyMode(text: String?): ProxyMode? = text?.let { Core.json.decodeFromString(ProxyMode.serializer(), it) }
}
