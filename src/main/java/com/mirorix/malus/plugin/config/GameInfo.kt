package com.mirorix.malus.plugin.config

import androidx.lifecycle.LiveData

/**
 * Row of the GameInfo table; a "local" game is proxied without a mode or app list.
 */
data class GameInfo(
    val id: String,
    val cover: String,
    val name: String,
    val description: String,
    val packageName: String,
    val type: String,
) {
    val isLocal: Boolean get() = type == "local"

    interface GameInfoDao {
        fun getAllGameInfos(): LiveData<List<GameInfo>>

        fun insertIgnoreAll(gameInfos: List<GameInfo>)
    }
}
