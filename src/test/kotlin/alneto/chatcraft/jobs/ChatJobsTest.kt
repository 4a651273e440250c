/*
 * Runs the console client end to end against StandInServer instances from JobTest. The tests check
 * what the client shows and logs, and what the server logs as received. Each test takes the
 * class's server for a version, creates or joins a client with key/value settings, marks the event
 * index, makes the server act, then waits on client events or server log lines. Server lines are
 * matched by regex. Ordering is checked by passing an earlier line index as the start of the next
 * expect.
 */
package alneto.chatcraft.jobs

import alneto.chatcraft.client.MinecraftClient
import alneto.chatcraft.client.packetWrappers.WrappedServerTabCompletePacket
import alneto.chatcraft.console.EventKind
import alneto.chatcraft.console.ProtocolFactory
import alneto.chatcraft.models.InventoryItem
import alneto.chatcraft.rules.waitFor
import com.github.steveice10.mc.auth.data.GameProfile
import net.kyori.adventure.text.Component
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.Holder
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.server.StandInServer
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

// Jobs 5-8 and 27-30: chat in and out, commands, tab completion, login and recurrent commands, the join message,
// keyword notifications.
class ChatJobsTest : JobTest() {
    /**
     * The name-based UUID Minecraft gives an offline player of that name.
     */
    private val alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".toByteArray())

    /**
     * Builds a player chat packet from that sender with the given content, chat type id and
     * signature (null for an unsigned message). The other fields are zero, empty or null.
     */
    private fun playerChat(text: String, chatType: Int, signature: ByteArray?) = ClientboundPlayerChatPacket(alex, 0,
        signature, text, System.currentTimeMillis(), 0L, listOf(), null, Holder(chatType, null), Component.text("Alex"),
        null)

    @Test
    fun job5_chatIsFormattedLoggedAndSignedChatAcknowledged() {
        val server = server("26.3")
        val c = join("26.3", "Reader")
        val from = c.mark()
        server.systemChat("Reader", Component.text("hello §aworld"))
        // A one-byte signature makes this a signed message, which the client counts toward
        // acknowledgement.
        server.send("Reader", playerChat("hi", 0, byteArrayOf(0)))
        // A chat type the registry does not hold: the bare content.
        server.send("Reader", playerChat("bare", 7, null))
        c.await(EventKind.CHAT, from) { it.line == "bare" }
        assertEquals(listOf("hello world", "<Alex> hi", "bare"), c.events(EventKind.CHAT, from).map { it.line })
        // The chat log is polled with waitFor until it ends with the three lines in order; the
        // colour code is removed there as well.
        assertTrue(waitFor { c.chatLog().readText().endsWith("hello world\n<Alex> hi\nbare\n") })

        // More than 64 signed messages not yet acknowledged: the client acknowledges them.
        val unacknowledged = server.log().size
        // Together with the signed message above, these 64 make 65 unacknowledged. The server must
        // log an acknowledgement of 65 after the log position noted before the loop.
        for (i in 1..64) server.send("Reader", playerChat("m$i", 0, byteArrayOf(i.toByte())))
        server.expect("\\[Reader\\] chat ack 65", unacknowledged)
    }

    @Test
    fun job6_chatIsSentOnceConnected() {
        val server = server("26.3")
        val c = console(server, "Writer")
        // Handled before connect; the final assertion requires that this text never reaches the
        // server.
        c.console.handle("too early")
        c.connect()
        c.await(EventKind.JOIN)
        c.console.handle("hello all")
        server.expect("\\[Writer\\] chat \"hello all\"$")
        c.await(EventKind.CHAT) { it.line == "<Writer> hello all" }
        // indexOf returns -1 when no line matches, so a negative index means the early text never
        // arrived.
        assertTrue(server.indexOf("too early") < 0)
    }

    @Test
    fun job7_aCommandGoesOutOnceTheCommandTreeIsKnown() {
        val server = server("26.3")
        val c = console(server, "Commander")
        // Sent while the join is handled, before the server's command tree: dropped.
        c.hook = { if (it.kind == EventKind.JOIN) c.client.sendMessage("/hurt") }
        c.connect()
        // JobTest treats this line as the last of the server's join, so the command tree has
        // arrived before the next command is typed.
        c.await(EventKind.CHAT) { it.line == "Commander joined the game" }
        c.console.handle("/msg Alex hi there")
        server.expect("\\[Commander\\] command \"msg Alex hi there\"$")
        c.await(EventKind.CHAT) { it.line == "No player was found" }
        // The /hurt sent from the join hook must not appear in the server log, and nothing marked
        // as an exception may be written to the error stream.
        assertTrue(server.indexOf("\\[Commander\\] command \"hurt\"") < 0)
        assertFalse(c.errText().contains("[exception]"))
    }

    @Test
    fun job8_tabCompletionAnswersLocallyThenFromTheServer() {
        val server = server("26.3")
        val c = join("26.3", "Tabby")
        var from = c.mark()
        c.console.handle(".tab /tp al")
        // The first TAB event after the mark is the client's own answer, given before the server
        // is asked.
        val local = c.await(EventKind.TAB, from).value as WrappedServerTabCompletePacket
        // The local answer starts at 4, after "/tp ", with length 6, the length of the whole text.
        assertEquals(Triple(listOf("Alex"), 4, 6), Triple(local.matches.toList(), local.start, local.length))
        server.expect("\\[Tabby\\] tab complete \"/tp al\"")
        // The identity check skips the local event already seen, so this returns the next TAB
        // event, the server's.
        val answer = c.await(EventKind.TAB, from) { it.value !== local }.value as WrappedServerTabCompletePacket
        // The server's answer covers only the partial word: in "/tp al", start 4 and length 2
        // select "al".
        assertEquals(Triple(listOf("Alex"), 4, 2), Triple(answer.matches.toList(), answer.start, answer.length))

        // Text without '/' is not asked from a 1.13+ server; the next request is.
        from = c.mark()
        c.console.handle(".tab al")
        c.await(EventKind.TAB, from)
        c.console.handle(".tab /ki")
        server.expect("\\[Tabby\\] tab complete \"/ki\"")
        assertTrue(server.indexOf("\\[Tabby\\] tab complete \"al\"") < 0)
        // Requiring start 1, the position after the slash in "/ki", passes over TAB events whose
        // matches begin anywhere else.
        val commands = c.await(EventKind.TAB, from) { (it.value as WrappedServerTabCompletePacket).start == 1 }
        assertEquals(setOf("kick", "kill"), (commands.value as WrappedServerTabCompletePacket).matches.toSet())
    }

    @Test
    fun job27_loginCommandsFollowTheJoinInOrder() {
        val server = server("26.3")
        val c = join("26.3", "Logger", "password" to "pw", "login-commands" to "/give bread 2", "commands-delay" to 1)
        val login = server.expect("\\[Logger\\] command \"login pw\"")
        // Searching from the login line's index requires the give command to be logged after the
        // login command.
        server.expect("\\[Logger\\] command \"give bread 2\"", login)
        c.await(EventKind.CHAT) { it.line == "Logged in." }
        // The given bread must appear in inventory slot 39 with amount 2.
        c.await(EventKind.INVENTORY) { e ->
            val slot39 = (e.value as Array<*>).map { it as InventoryItem }.find { it.slot == 39 }?.item
            slot39?.name == "Bread" && slot39.amount == 2
        }

        // A cracked password is not sent to an online-mode server (one that asks for encryption).
        val online = server("26.3", StandInServer.Options(true, false, null))
        // Replaces OfflinePlayer protocols with ones built from a random-UUID profile and an
        // access token, as a premium account connects.
        val premium = ProtocolFactory { version, account ->
            version.createProtocol(GameProfile(UUID.randomUUID(), account.username), "token")
        }
        console(online, "Onliner", "password" to "pw", "login-commands" to "/give bread 2", "commands-delay" to 1,
            protocols = premium).apply { connect() }.await(EventKind.ONLINE_MODE)
        online.expect("\\[Onliner\\] command \"give bread 2\"")
        // The login commands still go out to this server, but no line may show a command beginning
        // with login.
        assertTrue(online.indexOf("\\[Onliner\\] command \"login") < 0)
    }

    @Test
    fun job28_recurrentCommandsRepeat() {
        val server = server("1.12.2")
        join("1.12.2", "Pinger", "recurrent-commands" to "/ping", "commands-delay" to 0,
            "recurrent-commands-delay" to 1)
        val first = server.expect("\\[Pinger\\] command \"ping\"")
        // Searching from first + 1 requires a second, later ping line, so the command must repeat.
        server.expect("\\[Pinger\\] command \"ping\"", first + 1)
    }

    @Test
    fun job29_theJoinMessageIsSentOnceAcrossReconnects() {
        val server = server("1.12.2")
        val announced = AtomicInteger()
        // The preferences lambda hooks onJoinedMessageSent to count announcements. The login
        // command lets each join be seen in the server log.
        val c = join("1.12.2", "Joiner", "join-message" to true, "login-commands" to "/ping", "commands-delay" to 0,
            "auto-reconnect" to true, "reconnect-delay" to 1) { it.copy(onJoinedMessageSent = { announced.incrementAndGet() }) }
        val joined = "\\[Joiner\\] chat \"${Regex.escape(MinecraftClient.JOINED_WITH_CHATCRAFT_MESSAGE)}\""
        val message = server.expect(joined)
        server.expect("\\[Joiner\\] command \"ping\"", message)
        val from = server.log().size
        c.console.handle("/kick")
        // The inner expect finds a new join after the kick; the outer one then requires the login
        // command again after that join.
        server.expect("\\[Joiner\\] command \"ping\"", server.expect("\\[Joiner\\] joined", from))
        // The join message line occurs once in the whole log and the callback ran once, though the
        // login command followed both joins.
        assertEquals(1, server.log().count { Regex(joined).containsMatchIn(it) })
        assertEquals(1, announced.get())
    }

    @Test
    fun job30_theFirstMatchingKeywordIsReported() {
        val server = server("26.3")
        // Keywords are split on ';' and tried in the listed order. "zzz" never matches, so "Alex"
        // wins even though "hi" occurs in the same line.
        val c = join("26.3", "Watcher", "keywords" to "zzz;Alex;hi")
        val from = c.mark()
        server.systemChat("Watcher", Component.text("<§aAlex§r> hi"))
        // Keywords are case-sensitive: no match.
        server.systemChat("Watcher", Component.text("ALEX SAYS HI"))
        server.systemChat("Watcher", Component.text("end"))
        c.await(EventKind.CHAT, from) { it.line == "end" }
        // Exactly one KEYWORD event: the matching keyword paired with the line stripped of colour
        // codes. The all-capitals line produced none.
        assertEquals(listOf("Alex" to "<Alex> hi"), c.events(EventKind.KEYWORD, from).map { it.value })
    }
}
