package app.config

import com.mirorix.malus.plugin.config.Config
import com.mirorix.malus.plugin.config.ConfigInfoDatabase
import com.mirorix.malus.plugin.config.GameInfo
import settings.Settings

/**
 * The games and the route and mode chosen for each, kept in [ConfigInfoDatabase]; the selected
 * game's id and type are kept in [Settings].
 */
class ConfigManager private constructor() {
    private val database: ConfigInfoDatabase get() = ConfigInfoDatabase.instance

    /**
     * The game selected in this process. Setting it stores its id and type and gives it a config
     * row when it has none yet.
     */
    var defaultGame: GameInfo? = null
        set(value) {
            field = value
            Settings.setAccountId(value?.id ?: "")
            Settings.setType(value?.type ?: "")
            if (value != null && selectedGame(value.id) == null) {
                database.gameExtraDao().insert(Config(value.id, null, null, System.currentTimeMillis()))
            }
        }

    /** The config of the selected game, null when none is selected. */
    val config: Config? get() = currentGame()

    /** Stores the games; a game already stored keeps its stored values. */
    fun saveGames(games: List<GameInfo>) {
        database.gameInfoDao().insertIgnoreAll(games)
    }

    fun currentGame(): Config? = selectedGame(Settings.accountId())

    fun selectedGame(id: String): Config? = database.gameExtraDao().getById(id)

    fun updateGame(config: Config) {
        database.gameExtraDao().update(config)
    }

    /** Forgets the selected game and every game's config. */
    fun clear() {
        database.gameExtraDao().deleteAll()
        defaultGame = null
    }

    /** The name of the route chosen for the game, "" when none is. */
    fun serverName(id: String): String = selectedGame(id)?.route?.name ?: ""

    /** The id of the mode chosen for the game, else the one chosen in ProxyModeActivity ([Settings.mode]). */
    fun mode(id: String): String = selectedGame(id)?.mode?.id ?: Settings.mode()

    companion object {
        val instance: ConfigManager by lazy { ConfigManager() }

        @JvmName("requireInstance")
        fun getInstance(): ConfigManager = instance
    }
}
