package alneto.chatcraft.jobs

import alneto.chatcraft.client.ClientServer
import alneto.chatcraft.client.ConnectionDialogState
import alneto.chatcraft.client.PremiumError
import alneto.chatcraft.client.ServerStatus
import alneto.chatcraft.console.ClassPathRawResources
import alneto.chatcraft.console.ConsoleClient
import alneto.chatcraft.console.EventKind
import alneto.chatcraft.data.event.DisconnectCause
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.rules.waitFor
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.PlainMessageFormatter
import alneto.chatcraft.util.ProtocolUtils
import kotlinx.coroutines.runBlocking
import net.kyori.adventure.text.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.server.StandInServer

// Jobs 1, 2, 4, 24-26, 31-33: sessions from creation to their end, status and version detection.
class SessionJobsTest : JobTest() {
    /**
     * The version is known before any connection. Connecting yields a fixed order: a Connecting
     * dialog, the chat entry for the server, the dialog cleared to None, then the join. Other
     * event kinds are filtered out, and take(4) limits the comparison to these first four.
     */
    @Test
    fun job1and2_anOfflineClientConnectsAndJoinsInOrder() {
        val server = server("26.3")
        val c = console(server, "Ada")
        assertEquals(MinecraftVersions.v26_3, c.client.version)
        assertFalse(c.client.isConnected())
        c.connect()
        c.await(EventKind.JOIN)
        val first = c.all().filter { it.kind in setOf(EventKind.DIALOG, EventKind.CHAT_ENTRY, EventKind.JOIN) }.take(4)
        assertEquals(listOf(EventKind.DIALOG, EventKind.CHAT_ENTRY, EventKind.DIALOG, EventKind.JOIN),
            first.map { it.kind })
        assertTrue(first[0].value is ConnectionDialogState.Connecting)
        assertEquals(ConnectionDialogState.None, first[2].value)
        val entry = first[1].value as ChatEntry
        assertEquals("v26_3" to "127.0.0.1:${server.port()}", entry.version to entry.serverName)
        assertTrue(c.client.isConnected())
        // The server logs an offline login carrying the protocol number, then the join; the
        // trailing $ stops a longer number from matching.
        server.expect("\\[Ada\\] login offline, protocol ${server.protocol()}$")
        server.expect("\\[Ada\\] joined")

        // Nothing listening: the session ends with the connection failure, no join.
        val refused = console(server, "Bob", port = closedPort())
        refused.connect()
        refused.await(EventKind.DISCONNECTED)
        // single() also asserts that exactly one DISCONNECT event came for the refused connection.
        assertTrue(refused.events(EventKind.DISCONNECT).single().value is DisconnectEvent)
        assertTrue(refused.events(EventKind.JOIN).isEmpty())
    }

    /**
     * On this 1.12.2 server, whose options differ from the online-mode ones in job25, a client
     * without Forge is refused with FORGE_REQUIRED and a line saying how to restart. The server is
     * still saved afterwards.
     */
    @Test
    fun job4_aForgeServerRefusesAPlainClientAndHandshakesWithAForgeOne() {
        val server = server("1.12.2", StandInServer.Options(false, true, null))
        val plain = console(server, "Plain")
        plain.connect()
        val refused = plain.await(EventKind.DISCONNECT)
        assertEquals(DisconnectCause.FORGE_REQUIRED, (refused.value as DisconnectEvent).cause)
        assertTrue(refused.line!!.endsWith("start again with --forge true"), refused.line)
        plain.await(EventKind.SAVE_SERVER)

        // Started with --forge true: the mods come from the status, the handshake sends them, then the join.
        val forge = console(server, "Smith", "forge" to true)
        forge.connect()
        // The saved server carries the mods read from the status. The server log must list the
        // same mods as name and version joined by commas, and Regex.escape keeps dots in versions
        // from acting as wildcards.
        val saved = forge.await(EventKind.SAVE_SERVER).value as ClientServer
        assertEquals(listOf("forge", "standin"), saved.mods.map { it.name })
        val sent = saved.mods.joinToString(", ") { "${it.name} ${it.version}" }
        server.expect("\\[Smith\\] forge client mods: ${Regex.escape(sent)}$")
        server.expect("\\[Smith\\] forge handshake complete")
        forge.await(EventKind.JOIN)
        server.expect("\\[Smith\\] joined")
    }

    /**
     * Even with auto-reconnect on and a one-second delay, .disconnect ends the session. The reason
     * is the command's text and the cause is OTHER, the player list is emptied, manualDisconnect
     * is set, and no Reconnecting dialog ever appears.
     */
    @Test
    fun job24_aManualDisconnectEndsTheSessionWithoutReconnecting() {
        val server = server("26.3")
        val c = join("26.3", "Leaver", "auto-reconnect" to true, "reconnect-delay" to 1)
        c.console.handle(".disconnect bye")
        val end = c.await(EventKind.DISCONNECT).value as DisconnectEvent
        // colorMessage renders the reason component to the string that is compared against "bye".
        assertEquals("bye" to DisconnectCause.OTHER, c.client.chatColors.colorMessage(end.reason()) to end.cause)
        c.await(EventKind.DISCONNECTED)
        assertTrue((c.events(EventKind.PLAYERS).last().value as Array<*>).isEmpty())
        assertTrue(c.client.manualDisconnect)
        assertFalse(c.client.isConnected())
        server.expect("\\[Leaver\\] left")
        assertTrue(c.events(EventKind.DIALOG).none { it.value is ConnectionDialogState.Reconnecting })
    }

    /**
     * Joining a second console under the same name kicks the first one, and the first console
     * classifies that kick as DUPLICATE_LOGIN.
     */
    @Test
    fun job25_aDuplicateLoginAndAnOfflineAccountOnAnOnlineServerAreClassified() {
        val first = join("26.3", "Twin")
        join("26.3", "Twin")
        val kicked = first.await(EventKind.DISCONNECT).value as DisconnectEvent
        assertEquals(DisconnectCause.DUPLICATE_LOGIN, kicked.cause)

        // An offline account on an online-mode server: refused with a cause, so it needs premium.
        val online = console(server("26.3", StandInServer.Options(true, false, null)), "Cracked")
        online.connect()
        val refused = online.await(EventKind.DISCONNECT).value as DisconnectEvent
        // The refusal carries both a premium error and an AUTHENTICATION cause, and the client
        // separately reports the server's online mode as true.
        assertEquals(PremiumError.PREMIUM_ERROR_REQUIRES_PREMIUM, refused.isPremiumError)
        assertEquals(DisconnectCause.AUTHENTICATION, refused.cause)
        assertEquals(true, online.await(EventKind.ONLINE_MODE).value)
    }

    /**
     * With auto-reconnect on, a /kick shows a Reconnecting dialog whose message combines the
     * reason and the delay. The client then logs in again and clears the dialog without emitting
     * any DISCONNECT, and a separator line marks the break in the chat log.
     */
    @Test
    fun job26_aKickedClientReconnectsAfterTheDialogUnlessCancelled() {
        val server = server("26.3")
        val c = join("26.3", "Phoenix", "auto-reconnect" to true, "reconnect-delay" to 1)
        // from limits the awaits below to events after this point. kicked is the current server
        // log length, so expect only searches lines written after the kick and not the first join.
        var from = c.mark()
        val kicked = server.log().size
        c.console.handle("/kick Back soon.")
        val dialog = c.await(EventKind.DIALOG, from) { it.value is ConnectionDialogState.Reconnecting }
        assertEquals("Disconnected: Back soon. (reconnecting in 1 seconds)",
            (dialog.value as ConnectionDialogState.Reconnecting).message())
        server.expect("\\[Phoenix\\] joined", kicked)
        c.await(EventKind.JOIN, from)
        c.await(EventKind.DIALOG, from) { it.value == ConnectionDialogState.None }
        // This covers every event of this console, so the kick-and-reconnect cycle must not have
        // produced a DISCONNECT at all.
        assertTrue(c.events(EventKind.DISCONNECT).isEmpty())
        assertTrue(c.chatLog().readText().contains("----------- Disconnected -----------"))

        // Cancelled in the dialog: the session ends and no third login follows.
        from = c.mark()
        val again = server.log().size
        c.console.handle("/kick")
        c.await(EventKind.DIALOG, from) { it.value is ConnectionDialogState.Reconnecting }
        c.console.handle("cancel")
        c.await(EventKind.DISCONNECT, from)
        c.await(EventKind.DIALOG, from) { it.value == ConnectionDialogState.None }
        // indexOf, started at the log length taken before the second kick, returns a negative
        // value when no login or join line follows it.
        assertTrue(server.indexOf("\\[Phoenix\\] (login|joined)", again) < 0)
    }

    /**
     * With save-logs false, the chat log file still collects system chat while connected, one
     * message per line, and is removed once the session ends.
     */
    @Test
    fun job31_theChatLogKeepsTheMessagesAndIsDeletedWhenNotSaved() {
        val server = server("26.3")
        val c = join("26.3", "Scribe", "save-logs" to false)
        val log = c.chatLog()
        server.systemChat("Scribe", Component.text("first line"))
        server.systemChat("Scribe", Component.text("second line"))
        // waitFor polls until the file exists and holds both lines in order, each ending with a
        // newline.
        assertTrue(waitFor { log.exists() && log.readText().contains("first line\nsecond line\n") })
        c.console.handle("/kick")
        c.await(EventKind.DISCONNECT)
        assertFalse(log.exists())
    }

    /**
     * fetchStatus pings outside any session and returns the parsed status, or null when nothing
     * listens on the port.
     */
    @Test
    fun job32_theStatusPingReportsTheServer() {
        val server = server("26.3")
        val formatter = PlainMessageFormatter(ClassPathRawResources(), ProtocolUtils.LATEST_VERSION)
        val status: ServerStatus = ConsoleClient.fetchStatus("127.0.0.1", server.port(), formatter)!!
        assertEquals(server.protocol() to "26.3", status.protocol to status.versionName)
        assertEquals("Stand-in server 26.3", status.description.toString())
        assertEquals(20, status.maxPlayers)
        // Alex must appear in the player sample, and the online count must equal the number of
        // listed players.
        assertTrue(status.players.any { it.name == "Alex" } && status.onlinePlayers == status.players.size)
        assertTrue(status.pingTime >= 0)
        assertFalse(status.isForge)
        assertNull(ConsoleClient.fetchStatus("127.0.0.1", closedPort(), formatter))
    }

    /**
     * With "auto", resolveVersion asks the server and returns the matching version constant for
     * both the newest and an old protocol. An unknown explicit name, given here with port 0,
     * yields null.
     */
    @Test
    fun job33_theVersionIsAskedFromTheServerOrNamed() = runBlocking {
        assertEquals(MinecraftVersions.v26_3, ConsoleClient.resolveVersion("auto", "127.0.0.1", server("26.3").port()))
        val old = server("1.12.2").port()
        assertEquals(MinecraftVersions.v1_12_2, ConsoleClient.resolveVersion("auto", "127.0.0.1", old))
        assertNull(ConsoleClient.resolveVersion("1.99.9", "127.0.0.1", 0))
    }
}
