/*
 * Receives MinecraftClient events and disconnection events and passes each one through emit, which
 * stores it as the latest of its kind, prints its line if there is one and forwards it to onEvent.
 * Several callbacks print nothing (chat entries, chunks, blocks, saved accounts) but are still
 * recorded and forwarded. dialog holds a pending connection dialog for ConsoleClient to answer,
 * and finished opens on the final disconnection. last is a ConcurrentHashMap and dialog is
 * volatile, so whatever thread reads them sees the latest values.
 */
package alneto.chatcraft.console

import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.ClientServer
import alneto.chatcraft.client.ConnectionDialogState
import alneto.chatcraft.client.MessageFormatter
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.MinecraftClientListener
import alneto.chatcraft.client.MinecraftDisconnectionListener
import alneto.chatcraft.client.PremiumError
import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.MapItemData
import alneto.chatcraft.data.event.DisconnectCause
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.data.event.Position
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.models.Player
import net.kyori.adventure.text.Component
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlin.math.floor

/** Which listener callback an event came from. */
enum class EventKind {
    CHAT_ENTRY, PLAYERS, WINDOW_OPEN, WINDOW_CLOSE, INVENTORY, WINDOW_ITEMS, JOIN, TAB, HELD_ITEM, RESPAWN,
    CHUNKS, POSITION, MAP, HEALTH, BLOCK, CHAT, ONLINE_MODE, SAVE_ACCOUNT, SAVE_SERVER, DISCONNECT, DIALOG,
    MAP_TILES,
    // MinecraftDisconnectionListener
    DISCONNECTED, HEALTH_DECREASED, SAFETY_DISCONNECT, KEYWORD
}

/** What a callback received ([value]) and the line printed for it ([line], null when nothing is printed). */
data class ConsoleEvent(val kind: EventKind, val value: Any?, val line: String?)

/**
 * Prints what the client reports to [out] (chat as it is, everything else after "* "), keeps the
 * last event of each kind in [last] and hands every event to [onEvent]. A pending connection
 * dialog is kept in [dialog] for the console to answer; [finished] opens on the final
 * disconnection.
 */
class ConsoleListener(
    private val out: PrintStream,
    private val formatter: MessageFormatter,
    private val onEvent: ((ConsoleEvent) -> Unit)? = null
) : MinecraftClientListener, MinecraftDisconnectionListener {
    /**
     * Each kind holds only its latest event, overwritten every time; onPositionChanged reads the
     * previous POSITION event from here.
     */
    val last = ConcurrentHashMap<EventKind, ConsoleEvent>()
    @Volatile
    var dialog: ConnectionDialogState? = null
    /**
     * A count of one: only the first countDown has an effect, and ConsoleClient.quit treats a
     * count of 0 as the session having ended.
     */
    val finished = CountDownLatch(1)

    /**
     * The event is stored before it is printed and forwarded, so an onEvent callback already finds
     * it in last.
     */
    private fun emit(kind: EventKind, value: Any?, line: String?) {
        val event = ConsoleEvent(kind, value, line)
        last[kind] = event
        line?.let { out.println(it) }
        onEvent?.invoke(event)
    }

    /**
     * An unnamed item falls back to its id and data: slot 36 holding 64 of id 1 with data 0 prints
     * "36 #1:0 x64".
     */
    private fun items(items: Array<InventoryItem>) = if (items.isEmpty()) "(empty)" else
        items.joinToString(", ") { "${it.slot} ${it.item.name ?: "#${it.item.id}:${it.item.data}"} x${it.item.amount}" }

    override fun onChatEntryUpdate(chatEntry: ChatEntry?) = emit(EventKind.CHAT_ENTRY, chatEntry, null)

    override fun onPlayerListUpdated(playerList: Array<Player>) {
        // The names are sorted, and the ": " prefix is added only when there are names, giving "*
        // players (2): Alex, Steve" or "* players (0)".
        val names = playerList.map { (it.spannableString ?: it.name).toString() }.sorted()
        emit(EventKind.PLAYERS, playerList, "* players (${names.size})" + names.joinToString(", ", ": ").takeIf { names.isNotEmpty() }.orEmpty())
    }

    /**
     * A null window, meaning none is open any more, is recorded without printing a line.
     */
    override fun onOpenWindowChanged(window: WrappedServerOpenWindowPacket?) = emit(EventKind.WINDOW_OPEN, window,
        window?.let { "* window ${it.windowId} opened: ${it.type} \"${formatter.colorMessage(it.name)}\"" })

    override fun onCloseWindow(window: WrappedServerCloseWindowPacket) =
        emit(EventKind.WINDOW_CLOSE, window, "* window ${window.windowId} closed")

    override fun onPlayerInventoryChanged(inventory: Array<InventoryItem>) =
        emit(EventKind.INVENTORY, inventory, "* inventory: ${items(inventory)}")

    override fun onWindowInventoryChanged(inventory: Array<InventoryItem>) =
        emit(EventKind.WINDOW_ITEMS, inventory, "* window items: ${items(inventory)}")

    override fun onSuccessfulJoin() = emit(EventKind.JOIN, null, "* joined")

    /**
     * The start and length are shown only when the server sent a start.
     */
    override fun onTabResponse(tabResponse: WrappedServerTabCompletePacket) = emit(EventKind.TAB, tabResponse,
        "* tab: ${tabResponse.matches.joinToString(", ")}" +
            (tabResponse.start?.let { " (start $it, length ${tabResponse.length})" } ?: ""))

    override fun onHeldItemChanged(heldItem: WrappedServerPlayerChangeHeldItemPacket) =
        emit(EventKind.HELD_ITEM, heldItem, "* held item: slot ${heldItem.slot}")

    override fun onRespawnPacket(packet: WrappedServerRespawnPacket) =
        emit(EventKind.RESPAWN, packet, "* respawn: dimension ${packet.dimension}")

    override fun onChunkDataChanged(loadedChunks: Map<Long, ChunkWrapper>) = emit(EventKind.CHUNKS, loadedChunks, null)

    override fun onPositionChanged(coord: Position) {
        // Printed when the block changes, not on every movement packet.
        val block = listOf(coord.x, coord.y, coord.z).map { floor(it) }
        // The coordinates are floored, then compared with those of the previous event: moving from
        // x 10.3 to 10.9 prints nothing, while reaching 11.0 prints. The first position always
        // prints, because there is no previous one. floor keeps negative coordinates in the right
        // block: -0.5 lies in block -1.
        val previous = (last[EventKind.POSITION]?.value as Position?)?.let { p -> listOf(p.x, p.y, p.z).map { floor(it) } }
        emit(EventKind.POSITION, coord, if (block == previous) null else
            "* position %.2f %.2f %.2f (yaw %.1f, pitch %.1f)".format(coord.x, coord.y, coord.z, coord.yaw, coord.pitch))
    }

    override fun onMapDataChanged(value: MapItemData?) = emit(EventKind.MAP, value, value?.let { map ->
        val counts = map.colors.toList().groupingBy { it }.eachCount()
        val common = counts.maxByOrNull { it.value }?.key
        "* map #${map.id} ${map.width}x${map.height}: ${map.colors.size} pixels, ${counts.size} colors" +
            (common?.let { ", mostly #%08X".format(it) } ?: "")
    })

    override fun onMapTiles(centerChunkX: Int, centerChunkZ: Int, tiles: Map<Long, IntArray>) =
        emit(EventKind.MAP_TILES, Triple(centerChunkX, centerChunkZ, tiles), run {
            // The colors of all tiles are pooled, and the three most frequent are printed with
            // their counts; with no tiles, only the tile count is printed.
            val common = tiles.values.flatMap { it.asIterable() }.groupingBy { it }.eachCount().entries
                .sortedByDescending { it.value }.take(3)
            "* map tiles around chunk $centerChunkX, $centerChunkZ: ${tiles.size} tiles" +
                common.joinToString(", ", ", mostly ") { "#%08X x%d".format(it.key, it.value) }
                    .takeIf { common.isNotEmpty() }.orEmpty()
        })

    override fun onHealthChanged(value: WrappedServerPlayerHealthPacket) = emit(EventKind.HEALTH, value,
        "* health ${value.health}, food ${value.food}, saturation ${value.footSaturation}")

    override fun onBlockChanged(x: Int, y: Int, z: Int) = emit(EventKind.BLOCK, Triple(x, y, z), null)

    override fun onMessageReceived(message: Component) =
        emit(EventKind.CHAT, message, formatter.buildCleanedMessage(message))

    override fun onOnlineModeChange(value: Boolean) = emit(EventKind.ONLINE_MODE, value, "* online mode: $value")

    override fun onSaveAccountInfo(account: ClientAccount) = emit(EventKind.SAVE_ACCOUNT, account, null)

    override fun onSaveServerInfo(server: ClientServer) = emit(EventKind.SAVE_SERVER, server,
        "* server ${server.name} saved: forge ${server.isForge}, mods: ${ConsoleClient.modsText(server.mods.toList())}")

    override fun onDisconnection(disconnect: DisconnectEvent) {
        // The dialog is cleared, since any pending dialog no longer applies. The latch is opened
        // by the other onDisconnection overload, not by this one.
        dialog = null
        emit(EventKind.DISCONNECT, disconnect,
            "* disconnected: ${formatter.buildCleanedMessage(disconnect.reason())} (${disconnect.cause}" +
                (if (disconnect.isPremiumError != PremiumError.PREMIUM_ERROR_NONE) ", ${disconnect.isPremiumError}" else "") + ")" +
                if (disconnect.cause == DisconnectCause.FORGE_REQUIRED) "; a Forge server: start again with --forge true" else "")
    }

    override fun onConnectionDialog(state: ConnectionDialogState) {
        // None is stored as null, so ConsoleClient sees no pending dialog; None also prints
        // nothing.
        dialog = state.takeIf { it != ConnectionDialogState.None }
        emit(EventKind.DIALOG, state, when (state) {
            is ConnectionDialogState.Connecting -> "* connecting (type cancel to stop)"
            is ConnectionDialogState.Reconnecting ->
                "* ${state.message()} (type reconnect to connect now, cancel to stop)"
            ConnectionDialogState.None -> null
        })
    }

    override fun onDisconnection(client: MinecraftClient) {
        emit(EventKind.DISCONNECTED, client, null)
        // This overload marks the end of the session: quit and anything waiting on finished resume
        // here.
        finished.countDown()
    }

    /**
     * The line is printed only when the health notification preference is on; the event is
     * recorded and forwarded either way.
     */
    override fun onHealthDecreased(client: MinecraftClient, health: Float) =
        emit(EventKind.HEALTH_DECREASED, health, "* health decreased to $health".takeIf { client.preferences.notificationHealth })

    override fun onSafetyDisconnect(client: MinecraftClient, health: Float) =
        emit(EventKind.SAFETY_DISCONNECT, health, "* health $health is below the limit: disconnecting")

    override fun onKeywordMatch(client: MinecraftClient, keywordMatched: String, message: String) =
        emit(EventKind.KEYWORD, keywordMatched to message, "* keyword \"$keywordMatched\": $message")
}
