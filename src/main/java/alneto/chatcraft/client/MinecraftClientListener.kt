package alneto.chatcraft.client

import alneto.chatcraft.client.packetWrappers.WrappedServerCloseWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerOpenWindowPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerChangeHeldItemPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerHealthPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerRespawnPacket
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.client.packetWrappers.data.ChunkWrapper
import alneto.chatcraft.client.packetWrappers.data.MapItemData
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.data.event.Position
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.models.Player

import net.kyori.adventure.text.Component

/**
 * Receives events from the Minecraft client.
 */
interface MinecraftClientListener {

    /**
     * Get called with a new chat entry when the server send a new chat message
     *
     * @param chatEntry
     */
    fun onChatEntryUpdate(chatEntry: ChatEntry?)

    /**
     * Get called when the player list changed
     *
     * @param playerList
     */
    fun onPlayerListUpdated(playerList: Array<Player>)

    /**
     * Called when the server opens a container window.
     *
     * @param window the opened window; may be null.
     */
    fun onOpenWindowChanged(window: WrappedServerOpenWindowPacket?)

    /**
     * Called when the server closes a container window.
     */
    fun onCloseWindow(window: WrappedServerCloseWindowPacket)

    /**
     * Provides the current player inventory.
     *
     * @param inventory an array of [InventoryItem].
     */
    fun onPlayerInventoryChanged(inventory: Array<InventoryItem>)

    /**
     * Provides the items for a currently-open container window.
     *
     * @param inventory an array of [InventoryItem].
     */
    fun onWindowInventoryChanged(inventory: Array<InventoryItem>)

    /**
     * Called after connecting and handling successfully login packets.
     */
    fun onSuccessfulJoin()

    /**
     * Provides a tab complete response.
     *
     * @param tabResponse The tab response.
     */
    fun onTabResponse(tabResponse: WrappedServerTabCompletePacket)

    /**
     * Receives updates to the held item.
     *
     * @param heldItem
     */
    fun onHeldItemChanged(heldItem: WrappedServerPlayerChangeHeldItemPacket)

    /**
     * Receives respawn packets from the server.
     *
     * @param packet
     */
    fun onRespawnPacket(packet: WrappedServerRespawnPacket)

    /**
     * Provides data about loaded [ChunkWrapper]s.
     *
     * @param loadedChunks a map of the loaded ChunkWrappers.
     */
    fun onChunkDataChanged(loadedChunks: Map<Long, ChunkWrapper>)

    /**
     * Receives updates about the player's position.
     *
     * @param coord the new position as a [Position].
     */
    fun onPositionChanged(coord: Position)

    /**
     * Fires when the client receives new data for a [MapItemData].
     *
     * @param value the MapItemData. May be null if no data is available.
     */
    fun onMapDataChanged(value: MapItemData?)

    /**
     * Receives the wrapped health packet rather than a single parsed value, so implementations
     * read whatever fields they need from it.
     */
    fun onHealthChanged(value: WrappedServerPlayerHealthPacket)

    /**
     * Fires when the client receives new data for a block.
     *
     * @param x X position of the block.
     * @param y Y position of the block.
     * @param z Z position of the block.
     */
    fun onBlockChanged(x: Int, y: Int, z: Int)

    /**
     * Called when the client received a new message
     *
     * @param message The received message
     */
    fun onMessageReceived(message: Component)

    /**
     * Called when the online mode changes
     *
     * @param value New online mode
     */
    fun onOnlineModeChange(value: Boolean)

    /**
     * Called when the current user wants to save the account information
     *
     * @param account The account information to save
     */
    fun onSaveAccountInfo(account: ClientAccount)

    /**
     * Called when the current user wants to save the server information
     *
     * @param server The server information to save
     */
    fun onSaveServerInfo(server: ClientServer)

    /**
     * Called when the client gets disconnected
     *
     * @param disconnect
     */
    fun onDisconnection(disconnect: DisconnectEvent)

    /**
     * Called when the connection needs a dialog to be shown to the user
     *
     * @param state
     */
    fun onConnectionDialog(state: ConnectionDialogState)

    /**
     * Only member here with a default body, so implementations that show no map tiles need not
     * override it. The tiles arrive keyed by Long together with the center chunk coordinates.
     */
    fun onMapTiles(centerChunkX:Int, centerChunkZ:Int, tiles: Map<Long, IntArray>) = Unit
}
