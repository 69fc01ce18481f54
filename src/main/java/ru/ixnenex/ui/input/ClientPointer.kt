/*
 * Relays pointer and keyboard input from a client UI to the server and sends screen commands back
 * over two plugin-message channels. Once register has run, onPluginMessageReceived decodes each
 * INPUT packet into an Input value and hands it to the receive callback, while open, close and
 * cursor write two-byte op/arg packets to SCREEN. Close waits one tick and asks pageOpen, so a
 * page opened in the same tick keeps the bridge open.
 */
package ru.ixnenex.ui.input

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.messaging.PluginMessageListener

/**
 * Серверная сторона мыши внутри UI. Канал двоичный: клиент шлёт события ввода в INPUT,
 * сервер отвечает командами открытия, закрытия и смены курсора в SCREEN.
 */
class ClientPointer(
    private val plugin: Plugin,
    private val receive: (Player, Input) -> Unit,
    private val pageOpen: (Player) -> Boolean = { false },
) : PluginMessageListener {
    sealed interface Input {
        data class Move(val x: Int, val y: Int) : Input
        data class Press(val x: Int, val y: Int, val button: Int, val down: Boolean) : Input
        data class Scroll(val x: Int, val y: Int, val amount: Int) : Input
        data class Key(val key: Int, val modifiers: Int) : Input
        data class Character(val codePoint: Int) : Input
        data object Closed : Input
        data class Window(val width: Int, val height: Int) : Input
    }

    enum class Shape(val code: Int) { ARROW(0), HAND(1), TEXT(2) }

    fun register() {
        plugin.server.messenger.registerOutgoingPluginChannel(plugin, SCREEN)
        plugin.server.messenger.registerIncomingPluginChannel(plugin, INPUT, this)
        // The method is called reflectively for players already online, and any exception, such as
        // a missing method, is swallowed.
        plugin.server.onlinePlayers.forEach { player ->
            runCatching { player.javaClass.getMethod("sendSupportedChannels").invoke(player) }
        }
    }

    fun unregister() {
        runCatching { plugin.server.messenger.unregisterOutgoingPluginChannel(plugin, SCREEN) }
        runCatching { plugin.server.messenger.unregisterIncomingPluginChannel(plugin, INPUT, this) }
    }

    // True only when the client has announced that it listens on SCREEN, and any exception yields
    // false.
    fun available(player: Player): Boolean = runCatching {
        player.listeningPluginChannels.contains(SCREEN)
    }.getOrDefault(false)

    fun open(player: Player) = send(player, OPEN, 0)

    fun close(player: Player) {
        // Закрытие откладывается на тик: если к этому моменту открыта страница, мост остаётся.
        // Если задачу поставить не удалось, закрываем сразу.
        val later = runCatching {
            plugin.server.scheduler.runTask(plugin, Runnable {
                if (player.isOnline && !pageOpen(player)) send(player, CLOSE, 0)
            })
        }
        if (later.isFailure) send(player, CLOSE, 0)
    }

    fun cursor(player: Player, shape: Shape) = send(player, CURSOR, shape.code)

    // Op and arg are each cut to their low eight bits, so values above 255 wrap.
    private fun send(player: Player, op: Int, arg: Int) {
        runCatching { player.sendPluginMessage(plugin, SCREEN, byteArrayOf(op.toByte(), arg.toByte())) }
    }

    override fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray) {
        // Shorter packets are dropped, and longer ones are read only up to the first nine bytes.
        if (channel != INPUT || message.size < SIZE) return
        val input = DataInputStream(ByteArrayInputStream(message))
        val op = input.readUnsignedByte()
        val x = input.readShort().toInt()
        val y = input.readShort().toInt()
        val value = input.readInt()
        // Unknown op codes return without calling receive. For a press with value 5, the button is
        // 2 and down is true.
        receive(player, when (op) {
            1 -> Input.Move(x, y)
            // Младший бит — состояние кнопки, остальные биты — её номер.
            2 -> Input.Press(x, y, value shr 1, value and 1 == 1)
            // Only the direction is kept, so an amount of 5 becomes 1.
            3 -> Input.Scroll(x, y, value.coerceIn(-1, 1))
            // For keys, the x field carries the modifiers.
            4 -> Input.Key(value, x)
            5 -> Input.Character(value)
            6 -> Input.Closed
            // Sizes are read as unsigned, so a short of -1 becomes 65535.
            7 -> Input.Window(x and 0xffff, y and 0xffff)
            else -> return
        })
    }

    companion object {
        const val SCREEN = "ixnenex:ui_screen"
        const val INPUT = "ixnenex:ui_input"

        const val CLOSE = 0
        const val OPEN = 1
        const val CURSOR = 2
        /**
         * One op byte, two signed shorts for x and y, and a four-byte value.
         */
        private const val SIZE = 9

        const val KEY_ESCAPE = 256
        const val KEY_BACKSPACE = 259
        const val KEY_1 = 49
        const val KEY_9 = 57
    }
}
