// Stand-in for the Bukkit server API, kept in memory: a real server's API replaces it.
package org.bukkit

import org.bukkit.entity.Player
import org.bukkit.plugin.messaging.Messenger
import org.bukkit.scheduler.BukkitScheduler

class Server {
    val messenger = Messenger()
    val scheduler = BukkitScheduler()
    /**
     * Mutable here, unlike Bukkit, whose online players are read-only.
     */
    val onlinePlayers = mutableListOf<Player>()
}
