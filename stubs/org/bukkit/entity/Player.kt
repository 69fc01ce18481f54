// Stand-in for the Bukkit server API, kept in memory: a real server's API replaces it.
package org.bukkit.entity

import org.bukkit.Server
import org.bukkit.plugin.Plugin

class Player(val server: Server) {
    /**
     * Settable here, unlike Bukkit, where isOnline is read-only.
     */
    var isOnline = true
    val listeningPluginChannels = mutableSetOf<String>()
    val received = mutableListOf<Pair<String, ByteArray>>()

    fun sendPluginMessage(plugin: Plugin, channel: String, message: ByteArray) {
        check(server.messenger.isOutgoingChannelRegistered(plugin, channel)) { "$channel is not registered" }
        if (isOnline && channel in listeningPluginChannels) received += channel to message
    }

    fun sendSupportedChannels() {
        received += "minecraft:register" to server.messenger.incoming.keys.joinToString("\u0000").toByteArray()
    }
}
