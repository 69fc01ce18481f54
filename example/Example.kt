/*
 * Runs one player through ClientPointer on the stub server. It prints availability before and
 * after the player listens on SCREEN, then opens the pointer and sets a cursor. Four client frames
 * arrive on INPUT, a tick flushes the close, and everything the player received is printed.
 */
import java.nio.ByteBuffer
import org.bukkit.Server
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import ru.ixnenex.ui.input.ClientPointer

// Plays the server and the client around ClientPointer, on the stand-in server of stubs/.
fun main() {
    val server = Server()
    val player = Player(server).also { server.onlinePlayers += it }
    val pointer = ClientPointer(Plugin(server), { _, input -> println("input: $input") })
    pointer.register()
    println("available: ${pointer.available(player)}")
    player.listeningPluginChannels += ClientPointer.SCREEN
    println("available: ${pointer.available(player)}")
    pointer.open(player)
    pointer.cursor(player, ClientPointer.Shape.HAND)

    // Builds nine big-endian bytes: the opcode, x and y as shorts, then an int value.
    fun frame(op: Int, x: Int, y: Int, value: Int) =
        ByteBuffer.allocate(9).put(op.toByte()).putShort(x.toShort()).putShort(y.toShort()).putInt(value).array()
    listOf(frame(1, 10, 20, 0), frame(2, 10, 20, 1), frame(4, 0, 0, ClientPointer.KEY_ESCAPE), ByteArray(5))
        .forEach { server.messenger.dispatchIncomingMessage(player, ClientPointer.INPUT, it) }

    pointer.close(player)
    server.scheduler.tick()
    player.received.forEach { (channel, bytes) -> println("$channel ${bytes.toList()}") }
    pointer.unregister()
}
