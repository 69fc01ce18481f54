// Stand-in for the Bukkit server API, kept in memory: a real server's API replaces it.
package org.bukkit.plugin

import org.bukkit.Server

class Plugin(val server: Server) {
    var isEnabled = true
}
