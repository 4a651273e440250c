/*
 * Drives one client session from typed console lines. The constructor builds the environment, a
 * single-thread coroutine scope, the MinecraftClient and a ConsoleListener registered for both
 * client and disconnection events. handle routes each line to a dialog answer, a local dot-command
 * or chat. command maps the words onto client calls and reports bad input as
 * IllegalArgumentException, which handle prints. quit ends the session through the listener's
 * dialog and its finished latch, and close then cancels the scope and shuts down the executor. The
 * companion holds the help text and the status and version helpers, which need no client.
 */
package alneto.chatcraft.console

import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.ConnectionDialogState
import alneto.chatcraft.client.MessageFormatter
import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.ServerStatus
import alneto.chatcraft.client.StatusBot
import alneto.chatcraft.fragments.ItemAction
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.ProtocolUtils
import com.github.steveice10.mc.common.Mod
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import java.io.PrintStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * One session as the app's screens would drive it: the [MinecraftClient] for [options] and
 * [version], its [ConsoleEnvironment], a [ConsoleListener] printing to [out], and [handle] for
 * typed lines. [scope] stands in for the app's viewModelScope (one thread, like the app's main
 * thread). [account] is the offline account of [options], or a premium one with its [protocols].
 */
class ConsoleClient(
    val options: ConsoleOptions,
    val version: MinecraftVersions,
    private val out: PrintStream = System.out,
    onEvent: ((ConsoleEvent) -> Unit)? = null,
    protocols: ProtocolFactory = OfflineProtocols,
    err: PrintStream = System.err,
    account: ClientAccount = options.account()
) : AutoCloseable {
    /**
     * One daemon thread runs every coroutine of the session, so client callbacks launched in the
     * scope never run concurrently with each other, and the thread does not keep the JVM alive on
     * exit.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "console-client").apply { isDaemon = true } }
        .asCoroutineDispatcher()
    val env = ConsoleEnvironment(options.logFolder, protocols, err)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and uncaught
     * exceptions are reported through the environment instead of crashing the thread.
     */
    val scope = CoroutineScope(SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, e -> env.recordException(e) })
    val client = MinecraftClient(env, scope, account, options.password, options.server(version), options.preferences)
    /**
     * The listener is registered both as a client listener and as a disconnection listener; the
     * second registration is what opens its finished latch.
     */
    val listener = ConsoleListener(out, client.chatColors, onEvent).also {
        client.addListener(it)
        client.addDisconnectionListener(it)
    }

    suspend fun connect() = client.connect()

    /**
     * Handles one typed line: the answer to a pending dialog, a local `.command`, or a message
     * for the server. Returns false for `.quit`.
     */
    fun handle(line: String): Boolean {
        // The volatile dialog is read once, so every branch tests the same value and the smart
        // casts hold. Dialog answers are checked first, so "cancel" or "reconnect" typed with no
        // matching dialog goes to the server as chat.
        val dialog = listener.dialog
        when {
            dialog is ConnectionDialogState.Reconnecting && line.trim() == "reconnect" -> {
                // The dialog is cleared before its callback runs, so a later line is not taken as
                // a second answer to it.
                listener.dialog = null
                dialog.onConnectNow()
            }
            dialog != null && line.trim() == "cancel" -> {
                listener.dialog = null
                when (dialog) {
                    is ConnectionDialogState.Connecting -> dialog.onCancel()
                    is ConnectionDialogState.Reconnecting -> dialog.onCancel()
                    ConnectionDialogState.None -> Unit
                }
            }
            // This branch must come before the single-dot one: "..help" sends ".help" to the
            // server as chat instead of running .help.
            line.startsWith("..") -> client.sendMessage(line.substring(1))
            // Only IllegalArgumentException, the error command uses for bad input, is printed and
            // swallowed; any other exception propagates to the caller.
            line.startsWith(".") -> return try {
                command(line.trim().split(Regex("\\s+")), line)
            } catch (e: IllegalArgumentException) {
                out.println("* ${e.message} (.help lists the commands)")
                true
            }
            // Blank lines are ignored and not sent.
            line.isNotBlank() -> client.sendMessage(line)
        }
        return true
    }

    /**
     * words[0] is the command word and args the rest. int(i) and action(i) fail with a message
     * naming the command when the argument is missing or invalid, for example ".stop x" gives
     * ".stop: a number expected".
     */
    private fun command(words: List<String>, line: String): Boolean {
        val args = words.drop(1)
        fun int(i: Int) = requireNotNull(args.getOrNull(i)?.toIntOrNull()) { "${words[0]}: a number expected" }
        fun action(i: Int) = requireNotNull(ACTIONS[args.getOrNull(i)]) { "${words[0]}: left, right, drop or stack expected" }
        // Exactly one argument is required: ".jump on on" and a bare ".jump" both fail.
        fun on() = when (args.singleOrNull()) {
            "on" -> true
            "off" -> false
            else -> throw IllegalArgumentException("${words[0]} on|off")
        }
        // .tab sends everything after ".tab " verbatim, including further spaces. .drop drops a
        // single item unless the third word is "stack". .close uses the given window, otherwise
        // the open window, otherwise 0 (the inventory). .disconnect passes null when no reason is
        // given.
        when (words[0]) {
            ".help" -> out.println(HELP)
            ".forward" -> client.forward = on()
            ".back" -> client.back = on()
            ".left" -> client.left = on()
            ".right" -> client.right = on()
            ".jump" -> client.jump = on()
            ".sneak" -> client.sneak = on()
            ".tab" -> client.tabPacket(line.trimStart().removePrefix(".tab").removePrefix(" "))
            ".item" -> client.inventoryItemInteraction(item(0, int(0)), action(1))
            ".click" -> client.windowClick(int(0), int(1), item(int(0), int(1)).item, when (args.getOrNull(2)) {
                "left" -> true
                "right" -> false
                else -> throw IllegalArgumentException(".click WINDOW SLOT left|right")
            })
            ".drop" -> client.windowDropItem(int(0), int(1), args.getOrNull(2) != "stack")
            ".close" -> client.closeWindow(args.getOrNull(0)?.let { int(0) } ?: client.openWindow?.windowId ?: 0)
            ".repeat" -> client.startRecurrentClick(item(0, int(0)), action(1), int(2).toLong())
            ".stop" -> client.cancelRecurrentClick(int(0))
            ".respawn" -> client.respawn()
            ".map" -> client.setMapVisible(on())
            ".disconnect" -> client.disconnect(args.joinToString(" ").ifEmpty { null })
            ".quit" -> return false
            else -> throw IllegalArgumentException("unknown command ${words[0]}")
        }
        // true keeps the input loop running; only .quit returns false.
        return true
    }

    /**
     * Window 0 is always the player's inventory; any other id must be the currently open window.
     * The slot is matched against each item's slot field, not used as an array index.
     */
    private fun item(windowId: Int, slot: Int): InventoryItem {
        val items = when (windowId) {
            0 -> client.playerInventoryArray
            client.openWindow?.windowId -> client.windowInventoryArray
            else -> throw IllegalArgumentException("window $windowId is not open")
        }
        return requireNotNull(items.firstOrNull { it.slot == slot }) { "no item in slot $slot of window $windowId" }
    }

    /**
     * Ends the session unless it has already ended for good (a pending reconnect is cancelled; a
     * failed connection whose end is on its way gets a second to arrive), and waits at most
     * [timeoutMs] for the disconnection.
     */
    fun quit(timeoutMs: Long = 5000) {
        // A count of 0 means the final disconnection has already been reported, so there is
        // nothing to end.
        if (listener.finished.count == 0L) return
        // A pending reconnect is cancelled. Otherwise a connected client is disconnected; an
        // unconnected one gets one second for its disconnection to arrive, and is disconnected
        // only if the latch is still closed after that.
        val reconnecting = listener.dialog as? ConnectionDialogState.Reconnecting
        when {
            reconnecting != null -> reconnecting.onCancel()
            client.isConnected() || !listener.finished.await(1, TimeUnit.SECONDS) -> client.disconnect()
        }
        // The result of the wait is ignored, so quit returns after at most timeoutMs even if the
        // disconnection never arrives.
        listener.finished.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    /**
     * The scope is cancelled first, so its coroutines stop before the executor thread they run on
     * is shut down.
     */
    override fun close() {
        scope.cancel()
        dispatcher.close()
    }

    companion object {
        /**
         * The words accepted by action(i) for .item and .repeat.
         */
        private val ACTIONS = mapOf(
            "left" to ItemAction.LEFT_CLICK, "right" to ItemAction.RIGHT_CLICK,
            "drop" to ItemAction.DROP, "stack" to ItemAction.DROP_STACK
        )

        /**
         * A raw string, so the indentation and line breaks below are printed exactly as written.
         */
        const val HELP = """Typed lines go to the server as chat, so /commands reach it ('..text' sends '.text').
  .help                                    this list
  .forward|.back|.left|.right|.jump|.sneak on|off   hold or release a movement key
  .tab TEXT                                tab completion (e.g. .tab /tp St)
  .item SLOT left|right|drop|stack         use or drop the item in a slot of your inventory (hotbar 36-44)
  .click WINDOW SLOT left|right            click the item in a window slot (window 0: your inventory)
  .drop WINDOW SLOT [stack]                drop one item (or the stack) from a window slot
  .close [WINDOW]                          close a window (default: the open one)
  .repeat SLOT left|right|drop|stack MS    repeat .item every MS milliseconds
  .stop SLOT                               stop repeating
  .respawn                                 respawn
  .map on|off                              show the loaded chunks' map tiles (printed as they change)
  .disconnect [REASON]                     leave the server (the program then ends)
  .quit                                    disconnect and end (so does the end of input)
When a reconnect dialog is shown: reconnect (connect now) or cancel (stop)."""

        /** The server's status as [StatusBot] reports it, or null when the server did not answer. */
        fun fetchStatus(host: String, port: Int, formatter: MessageFormatter?): ServerStatus? = try {
            // StatusBot also returns (with no ping time) when the connection fails.
            StatusBot.fetchData(host, port, ProtocolUtils.LATEST_VERSION.protocol, formatter)?.takeIf { it.pingTime >= 0 }
        } catch (e: Exception) {
            // Any exception is reported the same way as no answer.
            null
        }

        /**
         * The player names are appended only when the list is non-empty, as "players 2/20: Alex,
         * Steve"; the Forge line is added only for Forge servers.
         */
        fun statusText(host: String, port: Int, status: ServerStatus?): String =
            if (status == null) "* status of $host:$port: no answer" else
                "* status of $host:$port: ${status.description}\n" +
                    "*   players ${status.onlinePlayers}/${status.maxPlayers}" +
                    status.players.joinToString(", ", ": ") { it.name }.takeIf { status.players.isNotEmpty() }.orEmpty() + "\n" +
                    "*   version ${status.versionName} (protocol ${status.protocol}), ping ${status.pingTime} ms" +
                    (if (status.isForge) "\n*   forge, mods: ${modsText(status.mods.orEmpty())}" else "")

        /** Forge mods as "id version, …". */
        fun modsText(mods: List<Mod>): String =
            if (mods.isEmpty()) "none" else mods.joinToString(", ") { "${it.name} ${it.version}" }

        /** A version name (or alias) such as 1.12.2, or "auto": asked from the server. */
        suspend fun resolveVersion(name: String, host: String, port: Int): MinecraftVersions? =
            if (name.equals("auto", ignoreCase = true)) ProtocolUtils.detectServerVersion(host, port)
            else ProtocolUtils.versionNameToVersion(name)
    }
}
