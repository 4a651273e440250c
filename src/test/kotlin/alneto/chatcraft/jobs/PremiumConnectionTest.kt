/*
 * Runs the console's premium path end to end. Microsoft sign-in goes through signInMicrosoft
 * against a SignInService, then a ConsoleClient joins a 26.3 StandInServer in online mode, and the
 * test checks that chat and command arguments are signed with the account certificate's key.
 * Console lines and client events go into blocking queues that poll waits on. Packets the server
 * receives go into a third queue so their signatures can be verified afterwards. A second test
 * supplies an already expired Minecraft token and expects the disconnect to be classed as a
 * Microsoft premium error.
 */
package alneto.chatcraft.jobs

import alneto.chatcraft.auth.UrlConnectionTransport
import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.PremiumError
import alneto.chatcraft.console.ConsoleClient
import alneto.chatcraft.console.ConsoleEvent
import alneto.chatcraft.console.ConsoleOptions
import alneto.chatcraft.console.EventKind
import alneto.chatcraft.console.PremiumProtocols
import alneto.chatcraft.console.signInMicrosoft
import alneto.chatcraft.data.event.DisconnectEvent
import alneto.chatcraft.rules.verifies
import alneto.chatcraft.util.KeyUtils
import alneto.chatcraft.util.MinecraftVersions
import com.github.steveice10.mc.auth.util.UUIDSerializer
import kotlinx.coroutines.runBlocking
import org.geysermc.mcprotocollib.network.packet.Packet
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.server.StandInServer
import standin.signin.SignInService
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS

// Job 3: a premium connection. The console's Microsoft sign-in against the sign-in stand-in, then the stand-in
// server for 26.3 in online mode, which checks the access token at the sign-in stand-in's profile endpoint.
class PremiumConnectionTest {
    /**
     * JUnit supplies a fresh temporary directory for the console's files, including the saved
     * refresh token.
     */
    @TempDir
    lateinit var dir: File
    private val lines = LinkedBlockingQueue<String>()
    /**
     * A stream that discards all output except println of a String, which it queues so the test
     * can read the sign-in prompt.
     */
    private val out = object : PrintStream(OutputStream.nullOutputStream()) {
        override fun println(x: String?) = lines.put(x.orEmpty())
    }
    private val events = LinkedBlockingQueue<ConsoleEvent>()

    /**
     * Console settings shared by both tests: version 26.3, Microsoft sign-in with a client id and
     * the sign-in base URL, files under the temporary directory, and no saved logs.
     */
    private fun options(authUrl: String, port: Int) = ConsoleOptions.fromMap(mapOf(
        "port" to "$port", "version" to "26.3", "microsoft" to "true", "client-id" to "console-client",
        "auth-url" to authUrl, "dir" to dir.path, "save-logs" to "false"
    ))

    /**
     * Takes items until one matches, discarding the rest. The 10 s deadline covers the whole call,
     * not each item. Once it has passed, poll is given 0 ms, returns null at once, and the
     * AssertionError names what was awaited.
     */
    private fun <T> poll(queue: LinkedBlockingQueue<T>, what: String, match: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            val left = deadline - System.currentTimeMillis()
            val item = queue.poll(maxOf(left, 0), MILLISECONDS) ?: throw AssertionError("no $what")
            if (match(item)) return item
        }
    }

    @Test
    fun job3SignedInAccountJoinsAnOnlineServerAndSignsChatAndCommandArguments() {
        val signIn = SignInService.start(0)
        val server = StandInServer.start(0, "26.3",
            StandInServer.Options(true, false, signIn.baseUrl() + SignInService.MINECRAFT_PROFILE))
        val packets = LinkedBlockingQueue<Packet>()
        // Queues every packet the server receives, in arrival order, for the signature checks
        // further down.
        server.onPacket = java.util.function.Consumer { packets.put(it) }
        try {
            val options = options(signIn.baseUrl(), server.port())
            // signInMicrosoft does not return until the code is confirmed, so it runs on another
            // thread while this thread reads its prompt.
            val signingIn = CompletableFuture.supplyAsync { signInMicrosoft(options, out) }
            // Extracts the verification address and the user code from the printed prompt line.
            val (uri, code) = Regex("open (\\S+) and enter the code (\\w+)")
                .find(poll(lines, "device code") { "enter the code" in it })!!.destructured
            // The user opens the page and enters the code; the flow polls every 5 s.
            assertEquals(200, UrlConnectionTransport().send("GET", "$uri?code=$code&name=Steve").status)
            val premium = signingIn.get(20, SECONDS)
            val account = premium.account
            assertEquals("Steve", account.username)
            // Sign-in must leave the account premium and must write the refresh token file that
            // the second sign-in below relies on.
            assertTrue(account.isPremium && options.refreshTokenFile.isFile)
            val key = KeyUtils.getPublicKey(account.certificates!!.publicKey)

            // The sign-in result serves as the ProtocolFactory, and the account carries the
            // certificates whose public key was read above.
            ConsoleClient(options, MinecraftVersions.v26_3, out, { events.put(it) }, premium, account = account).use { console ->
                runBlocking { console.connect() }
                assertNotNull(server.awaitLine("\\[Steve\\] login with access token, protocol \\d+, profile key", 10_000))
                assertNotNull(server.awaitLine("\\[Steve\\] chat session \\S+ key RSA", 10_000))
                console.handle("hello world")
                assertNotNull(server.awaitLine("\\[Steve\\] chat signed \"hello world\"", 5000))
                // The server's echo is a signed message too: the command below signs over it (last seen).
                poll(events, "chat echo") { it.kind == EventKind.CHAT && it.line.orEmpty().contains("hello world") }
                console.handle("/msg Alex hello there")
                assertNotNull(server.awaitLine("\\[Steve\\] command \"msg Alex hello there\" signed \\[message\\]", 5000))

                val chatSession = poll(packets, "chat session") { it is ServerboundChatSessionUpdatePacket } as ServerboundChatSessionUpdatePacket
                // The session update must carry the same public key as the account's certificates.
                assertArrayEquals(key.encoded, chatSession.publicKey.encoded)
                val chat = poll(packets, "chat") { it is ServerboundChatPacket } as ServerboundChatPacket
                val command = poll(packets, "command") { it is ServerboundChatCommandSignedPacket } as ServerboundChatCommandSignedPacket
                val player = UUIDSerializer.fromString(account.uuid)
                // The chat signature must verify with message index 0, the session id and an empty
                // last-seen list.
                assertTrue(verifies(key, chat.signature, player, chatSession.sessionId, 0, chat.salt, chat.timeStamp,
                    "hello world", listOf()))
                // The command's single argument signature uses index 1, covers only the argument
                // text, and lists the chat's signature as last seen.
                assertTrue(verifies(key, command.signatures.single().signature, player, chatSession.sessionId, 1,
                    command.salt, command.timeStamp, "hello there", listOf(chat.signature)))
                console.quit()
            }
            // The next start signs in with the saved refresh token, without a device code.
            lines.clear()
            // Same options, so this start reads the refresh token file written above; the check
            // below then finds no device-code prompt among the new lines.
            assertEquals("Steve", signInMicrosoft(options, out).account.username)
            assertTrue(lines.none { "enter the code" in it }, lines.toString())
        } finally {
            // In finally, so a failed assertion still closes the server and stops the sign-in
            // service.
            server.close()
            signIn.stop()
        }
    }

    @Test
    fun job3AnExpiredMinecraftTokenEndsAsAMicrosoftError() {
        // A premium account with no certificates, given a Minecraft token whose expiry lies one
        // second in the past.
        val account = ClientAccount("Steve", "0123456789abcdef0123456789abcdef", isPremium = true)
        val expired = PremiumProtocols(account, "token", Instant.now().minusSeconds(1))
        // Nothing listens on the port: the connection must end before any connect.
        ConsoleClient(options("http://127.0.0.1:9", 9), MinecraftVersions.v26_3, out, { events.put(it) }, expired,
            account = account).use { console ->
            runBlocking { console.connect() }
            // finished must complete within 5 s; the last DISCONNECT event must then carry the
            // Microsoft premium error.
            assertTrue(console.listener.finished.await(5, SECONDS))
            val disconnect = console.listener.last[EventKind.DISCONNECT]!!.value as DisconnectEvent
            assertEquals(PremiumError.PREMIUM_ERROR_MICROSOFT, disconnect.isPremiumError)
        }
    }
}
