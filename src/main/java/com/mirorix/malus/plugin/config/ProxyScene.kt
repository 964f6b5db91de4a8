package com.mirorix.malus.plugin.config

/**
 * The kind of traffic a route list is for.
 */
enum class ProxyScene {
    MEDIA,
}
