// Stand-in for the Bukkit server API, kept in memory: a real server's API replaces it.
package org.bukkit.plugin.messaging

import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

interface PluginMessageListener {
    fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray)
}

class Messenger {
    private val outgoing = mutableSetOf<Pair<Plugin, String>>()
    val incoming = mutableMapOf<String, PluginMessageListener>()

    fun registerOutgoingPluginChannel(plugin: Plugin, channel: String) { outgoing += plugin to channel }

    fun unregisterOutgoingPluginChannel(plugin: Plugin, channel: String) { outgoing -= plugin to channel }

    fun isOutgoingChannelRegistered(plugin: Plugin, channel: String) = plugin to channel in outgoing

    fun registerIncomingPluginChannel(plugin: Plugin, channel: String, listener: PluginMessageListener) {
        // Keeps one listener per channel and replaces any earlier one, while Bukkit's messenger
        // keeps every registration and dispatches to each.
        incoming[channel] = listener
    }

    fun unregisterIncomingPluginChannel(plugin: Plugin, channel: String, listener: PluginMessageListener) {
        incoming.remove(channel, listener)
    }

    fun dispatchIncomingMessage(player: Player, channel: String, message: ByteArray) {
        incoming[channel]?.onPluginMessageReceived(channel, player, message)
    }
}
