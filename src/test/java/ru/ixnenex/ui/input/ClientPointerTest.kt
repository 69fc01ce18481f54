/*
 * Checks ClientPointer against the in-memory stubs, with one online player already listening on
 * SCREEN and the pointer registered at init. Decoded inputs collect in inputs, frame() feeds raw
 * client bytes through the messenger, and screen() reads back what the pointer sent on SCREEN.
 */
package ru.ixnenex.ui.input

import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import ru.ixnenex.ui.input.ClientPointer.Input

class ClientPointerTest {
    private val server = Server()
    private val plugin = Plugin(server)
    private val player = Player(server).also { server.onlinePlayers += it }
    private val inputs = mutableListOf<Input>()
    private var page = false
    private var asked = 0
    /**
     * The third argument counts each call in asked and answers with page.
     */
    private val pointer = ClientPointer(plugin, { _, input -> inputs += input }, { asked++; page })

    init {
        player.listeningPluginChannels += ClientPointer.SCREEN
        pointer.register()
    }

    /**
     * copyOf trims or zero-pads the nine bytes to size, so 8 cuts the value's last byte and 12
     * adds three zero bytes.
     */
    private fun frame(op: Int, x: Int = 0, y: Int = 0, value: Int = 0, size: Int = 9, channel: String = ClientPointer.INPUT) {
        val bytes = ByteBuffer.allocate(9).put(op.toByte()).putShort(x.toShort()).putShort(y.toShort()).putInt(value)
        server.messenger.dispatchIncomingMessage(player, channel, bytes.array().copyOf(size))
    }

    private fun screen() = player.received.filter { it.first == ClientPointer.SCREEN }.map { it.second.joinToString() }

    @Test
    fun registerAndUnregister() {
        // Registering sends the stub's minecraft:register message naming the incoming channels,
        // which here is INPUT alone.
        assertEquals(ClientPointer.INPUT, String(player.received.single().second))
        frame(6)
        pointer.open(player)
        pointer.unregister()
        frame(6)
        pointer.open(player)
        // Only the first opcode 6 frame reaches the handler, and after unregister the second open
        // sends nothing on SCREEN.
        assertEquals(listOf<Input>(Input.Closed), inputs)
        assertEquals(listOf("1, 0"), screen())
    }

    @Test
    fun available() {
        assertEquals(true, pointer.available(player))
        player.listeningPluginChannels.clear()
        assertEquals(false, pointer.available(player))
    }

    @Test
    fun openAndCursor() {
        pointer.open(player)
        pointer.cursor(player, ClientPointer.Shape.TEXT)
        assertEquals(listOf("1, 0", "2, 2"), screen())
    }

    @Test
    fun closeWaitsForTheTick() {
        pointer.close(player)
        assertEquals(listOf(), screen())
        server.scheduler.tick()
        assertEquals(listOf("0, 0"), screen())
    }

    @Test
    fun framesDecoded() {
        frame(1, -3, -4)
        frame(2, 1, 2, 6)
        // Values 7 and -3 come back as 1 and -1, the sign of each.
        frame(3, value = 7)
        frame(3, value = -3)
        frame(4, 5, 0, ClientPointer.KEY_BACKSPACE)
        frame(5, value = 0x1F600, size = 12)
        // -1 as a short is 0xFFFF, which Window reads unsigned as 65535, while Move keeps -3
        // signed.
        frame(7, -1, 600)
        val expected = listOf(
            Input.Move(-3, -4), Input.Press(1, 2, 3, false), Input.Scroll(0, 0, 1), Input.Scroll(0, 0, -1),
            Input.Key(ClientPointer.KEY_BACKSPACE, 5), Input.Character(0x1F600), Input.Window(65535, 600),
        )
        assertEquals(expected, inputs)
    }

    @Test
    fun framesDropped() {
        // This routes another channel to the pointer, so the listener itself must drop frames not
        // sent on INPUT.
        server.messenger.registerIncomingPluginChannel(plugin, "other:channel", pointer)
        frame(1, channel = "other:channel")
        // Eight bytes is one short of the layout, and opcode 8 is not decoded.
        frame(1, size = 8)
        frame(8)
        assertEquals(listOf(), inputs)
    }

    @Test
    fun closeRules() {
        page = true
        pointer.close(player)
        server.scheduler.tick()
        player.isOnline = false
        pointer.close(player)
        server.scheduler.tick()
        assertEquals(1, asked)
        player.isOnline = true
        plugin.isEnabled = false
        // The stub scheduler throws for a disabled plugin, so this close must not schedule. Across
        // the three closes, the predicate is asked once.
        pointer.close(player)
        assertEquals(listOf("0, 0"), screen())
    }
}
