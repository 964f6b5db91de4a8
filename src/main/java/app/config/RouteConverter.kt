package app.config

import androidx.room.TypeConverter
import app.Core
import com.mirorix.malus.plugin.config.Route

/**
 * Stores a [Route] as JSON text; null stays null.
 */
class RouteConverter {
    @TypeConverter
    fun fromRoute(route: Route?): String? = route?.let { Core.json.encodeToString(Route.serializer(), it) }

    @TypeConverter
    fun toRoute(text: String?): Route? = text?.let { Core.json.decodeFromString(Route.serializer(), it) }
}
