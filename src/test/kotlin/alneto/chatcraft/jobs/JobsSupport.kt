package alneto.chatcraft.jobs

import alneto.chatcraft.client.ClientPreferences
import alneto.chatcraft.console.ConsoleClient
import alneto.chatcraft.console.ConsoleEvent
import alneto.chatcraft.console.ConsoleOptions
import alneto.chatcraft.console.EventKind
import alneto.chatcraft.console.FileChatLogStore
import alneto.chatcraft.console.OfflineProtocols
import alneto.chatcraft.console.ProtocolFactory
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.ProtocolUtils
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.TestInstance
import standin.server.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.nio.file.Files

// Shared by the job tests: stand-in servers on loopback ports, console clients built as the start builds them
// (ConsoleOptions → ConsoleClient → MinecraftClient with ConsoleEnvironment and ConsoleListener), and bounded
// waits on their events and on the server's log.

const val WAIT_MS = 10_000L

/** Servers started on first use and closed after the class; clients closed after each test. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class JobTest {
    private val servers = HashMap<Any, StandInServer>()
    private val consoles = ArrayList<Console>()

    /** The class's server of that version ("1.12.2" or "26.3"); other options give another server. */
    fun server(version: String, options: StandInServer.Options = StandInServer.Options.OFFLINE): StandInServer =
        servers.getOrPut(version to options) { StandInServer.start(0, version, options) }

    /** A client of [user] for [server], as the start makes it from `--KEY VALUE` settings. */
    fun console(
        server: StandInServer, user: String, vararg settings: Pair<String, Any>,
        port: Int = server.port(), protocols: ProtocolFactory = OfflineProtocols,
        preferences: (ClientPreferences) -> ClientPreferences = { it },
    ): Console {
        val dir = Files.createTempDirectory("jobs").toFile()
        val values = mapOf("port" to "$port", "user" to user, "dir" to dir.path) +
            settings.associate { (k, v) -> k to "$v" }
        val options = ConsoleOptions.fromMap(values).let { it.copy(preferences = preferences(it.preferences)) }
        val version = ProtocolUtils.versionCodeToVersion(server.protocol())!!
        return Console(options, version, dir, protocols).also { consoles += it }
    }

    /**
     * A client of [user] that has connected to the class's server of [version] and joined: it has the command
     * tree, inventory, health and map, and the server has sent all of its join (the "joined the game" line last).
     */
    fun join(version: String, user: String, vararg settings: Pair<String, Any>,
             preferences: (ClientPreferences) -> ClientPreferences = { it }): Console =
        console(server(version), user, *settings, preferences = preferences).apply {
            connect()
            await(EventKind.JOIN)
            await(EventKind.CHAT) { it.line == "$user joined the game" }
            await(EventKind.INVENTORY)
        }

    @AfterEach
    fun closeConsoles() {
        consoles.forEach { it.close() }
        consoles.clear()
    }

    @AfterAll
    fun closeServers() = servers.values.forEach { it.close() }
}

/** One console session: its events (kept in order, waited on) and what it wrote to its error stream. */
class Console(
    private val options: ConsoleOptions, version: MinecraftVersions, private val dir: File, protocols: ProtocolFactory,
) : AutoCloseable {
    private val events = ArrayList<ConsoleEvent>()
    private val errBytes = ByteArrayOutputStream()
    private var connected = false

    /** Called on the client's thread with each event, after it is recorded. */
    @Volatile
    var hook: ((ConsoleEvent) -> Unit)? = null

    private fun record(event: ConsoleEvent) {
        synchronized(events) {
            events += event
            (events as Object).notifyAll()
        }
        hook?.invoke(event)
    }

    val console = ConsoleClient(options, version, quiet(), ::record, protocols, PrintStream(errBytes, true))
    val client = console.client

    fun connect() {
        connected = true
        runBlocking { client.connect() }
    }

    /** The number of events so far (an index for [await]'s from). */
    fun mark(): Int = synchronized(events) { events.size }

    fun all(): List<ConsoleEvent> = synchronized(events) { events.toList() }

    fun events(kind: EventKind, from: Int = 0): List<ConsoleEvent> = all().drop(from).filter { it.kind == kind }

    /** The first event of [kind] from index [from] on that passes [test]; fails after [WAIT_MS]. */
    fun await(kind: EventKind, from: Int = 0, test: (ConsoleEvent) -> Boolean = { true }): ConsoleEvent {
        val deadline = System.currentTimeMillis() + WAIT_MS
        synchronized(events) {
            var seen = from
            while (true) {
                while (seen < events.size) {
                    val e = events[seen++]
                    if (e.kind == kind && test(e)) return e
                }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) fail<Unit>("no $kind event in $WAIT_MS ms; events: ${events.drop(from).map { it.kind }}")
                (events as Object).wait(left)
            }
        }
    }

    fun errText(): String = synchronized(errBytes) { errBytes.toString() }

    /** The chat log file of the session's chat entry. */
    fun chatLog(): File = (console.env.chatLog as FileChatLogStore).file(client.chatEntry!!.id)

    override fun close() {
        if (connected) console.quit(3000)
        console.close()
        dir.deleteRecursively()
    }
}

/** Waits for a line of this server's log matching [regex] from line [from] on; its index. Fails after [WAIT_MS]. */
fun StandInServer.expect(regex: String, from: Int = 0): Int {
    awaitLine(from, regex, WAIT_MS) ?: fail<Unit>("the server never logged /$regex/; last lines: ${log().takeLast(15)}")
    return indexOf(regex, from)
}

/** The index of the first log line from [from] on that matches [regex], or -1. */
fun StandInServer.indexOf(regex: String, from: Int = 0): Int =
    log().withIndex().drop(from).firstOrNull { Regex(regex).containsMatchIn(it.value) }?.index ?: -1

private fun quiet() = PrintStream(OutputStream.nullOutputStream())

/** A loopback port nothing listens on. */
fun closedPort(): Int = ServerSocket(0).use { it.localPort }
