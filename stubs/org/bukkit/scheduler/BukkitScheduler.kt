// Stand-in for the Bukkit server API, kept in memory: a real server's API replaces it.
package org.bukkit.scheduler

import org.bukkit.plugin.Plugin

class BukkitScheduler {
    private val queue = ArrayDeque<Runnable>()

    /**
     * Returns nothing, unlike Bukkit, which returns a BukkitTask.
     */
    fun runTask(plugin: Plugin, task: Runnable) {
        check(plugin.isEnabled) { "plugin is disabled" }
        queue += task
    }

    fun tick() = repeat(queue.size) { queue.removeFirst().run() }
}
