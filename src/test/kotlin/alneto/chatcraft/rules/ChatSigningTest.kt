/*
 * Drives a v26_3 packet handler through a test client without any server and inspects the packets
 * it sends. signedClient supplies the signing inputs: a player UUID, a private key and a chat
 * session id. Incoming chat, player info and command tree packets go through getPacketWrapper and
 * build the state that outgoing chat and commands then use. checksum recomputes the last-seen
 * checksum on its own, so the sent value can be compared against it.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.protocolHandlers.PacketHandler_v26_3
import alneto.chatcraft.util.KeyUtils
import alneto.chatcraft.client.data.PlayerInfo
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.PlayerListEntry
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.PlayerListEntryAction
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.chat.MessageSignature
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket
import java.security.Signature
import java.util.EnumSet
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.Holder
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundCommandsPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatPacket
import net.kyori.adventure.text.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.Arrays
import java.util.BitSet
import java.util.UUID

// Signed chat and commands of a 1.21.5+ handler (26.3): what is signed, the last-seen acknowledgement and its
// checksum, and which command arguments are signed.
class ChatSigningTest {
    private val player = UUID(0x1234, 0x5678)
    private val chatSession = UUID(0x9abc, 0xdef0)

    private fun signedClient(): Pair<TestClient, PacketHandler_v26_3> {
        val t = TestClient(777, account = ClientAccount("Steve", player.toString(), true)) {
            PacketHandler_v26_3(it, emptyList(), ClasspathResources)
        }
        // The UUID and chat session set here are the values the signature check in
        // argumentsBehindARedirectAreSignedToo verifies against.
        t.client.uuid = player
        setPrivate(t.client, "privateKey", KeyUtils.getPrivateKey(TestKeys.privatePem))
        val h = t.handler as PacketHandler_v26_3
        h.chatSessionUUID = chatSession
        return t to h
    }

    /**
     * Folds each signature's content hash as c = 31 * c + hash starting from 1, keeps the low byte
     * and maps 0 to 1, so the result is never zero; an empty list leaves c at 1 and gives checksum
     * 1.
     */
    private fun checksum(lastSeen: List<ByteArray>): Byte {
        var c = 1
        lastSeen.forEach { c = 31 * c + Arrays.hashCode(it) }
        return c.toByte().let { if (it == 0.toByte()) 1 else it }
    }

    /**
     * One incoming signed chat becomes the only last-seen entry, so the next sent chat
     * acknowledges exactly that message.
     */
    @Test
    fun chatAcknowledgesTheLastSeenSignaturesWithTheirChecksum() {
        val (t, h) = signedClient()
        // 256 bytes computed from the index serve as the incoming message's signature.
        val seen = ByteArray(256) { (it * 37 + 200).toByte() }
        h.getPacketWrapper(ClientboundPlayerChatPacket(UUID(9, 9), 0, seen, "hey", 0L, 0L, listOf(), null,
            Holder(0, null), Component.text("Alex"), null))

        h.sendMessage("hello é")

        val p = t.session.sentOf<ServerboundChatPacket>().single()
        assertEquals(checksum(listOf(seen)), p.checksum.toByte())
        // offset 1 matches the one message seen, and chatSessionIndex moves from 0 to 1 with the
        // one message sent.
        assertEquals(1, p.offset)
        // The one message sits in the newest slot of the 20-slot window, iterated oldest first.
        assertEquals(BitSet().apply { set(19) }, p.acknowledgedMessages)
        assertEquals(1, h.chatSessionIndex)
    }

    /**
     * Alex's chat session and public key arrive first through an INITIALIZE_CHAT player info
     * update, so later messages from Alex can be checked against that key.
     */
    @Test
    fun lastSeenSignaturesGivenByIndexComeFromTheCacheOfEarlierMessages() {
        val (_, h) = signedClient()
        val alex = UUID(7, 7)
        val alexSession = UUID(8, 8)
        h.getPacketWrapper(ClientboundPlayerInfoUpdatePacket(EnumSet.of(PlayerListEntryAction.INITIALIZE_CHAT),
            arrayOf(PlayerListEntry(alex, null, null, alexSession, TestKeys.pair.public))))
        val sent = ArrayList<ByteArray>()
        // Each chat signs its body with index sent.size, numbering messages 0, 1 and 2, and
        // appends its signature to sent. lastSeen names earlier signatures only by
        // MessageSignature ids, while signedLastSeen holds the bytes those ids must resolve to.
        fun chat(text: String, lastSeen: List<MessageSignature>, signedLastSeen: List<ByteArray>) {
            val sig = Signature.getInstance("SHA256withRSA").run {
                initSign(TestKeys.pair.private)
                update(signedBody(alex, alexSession, sent.size, 0L, 0L, text, signedLastSeen)); sign()
            }
            h.getPacketWrapper(ClientboundPlayerChatPacket(alex, sent.size, sig, text, 0L, 0L, lastSeen, null,
                Holder(0, null), Component.text("Alex"), null))
            sent += sig
        }
        // Reads the handler's private players map by reflection to get hasChainIntegrity of Alex's
        // entry.
        @Suppress("UNCHECKED_CAST")
        fun intact() = (h.javaClass.getDeclaredField("players").apply { isAccessible = true }.get(h)
            as Map<UUID, PlayerInfo>).getValue(alex).hasChainIntegrity

        chat("one", listOf(), listOf())
        chat("two", listOf(MessageSignature(0, null)), listOf(sent[0]))
        assertTrue(intact())
        // The cache now holds the newest message first, then its last-seen ones.
        chat("three", listOf(MessageSignature(1, null), MessageSignature(0, null)), listOf(sent[0], sent[1]))
        assertTrue(intact())
    }

    /**
     * The root has children msg (node 1) and tell (node 4). tell has no children and redirects to
     * node 1, so /tell Bob hi parses as msg with targets Bob and message hi; message is the only
     * node using the MESSAGE parser.
     */
    private val msgTree = arrayOf(
        CommandNode(CommandType.ROOT, false, intArrayOf(1, 4), -1, "", null, null),
        CommandNode(CommandType.LITERAL, false, intArrayOf(2), -1, "msg", null, null),
        CommandNode(CommandType.ARGUMENT, false, intArrayOf(3), -1, "targets", CommandParser.ENTITY, null),
        CommandNode(CommandType.ARGUMENT, true, intArrayOf(), -1, "message", CommandParser.MESSAGE, null),
        CommandNode(CommandType.LITERAL, false, intArrayOf(), 1, "tell", null, null),
    )

    /**
     * Only the message argument is signed, under session index 0 with no last-seen messages, and
     * its signature verifies with TestKeys.pair.public for this player and chat session.
     */
    @Test
    fun argumentsBehindARedirectAreSignedToo() {
        val (t, h) = signedClient()
        h.getPacketWrapper(ClientboundCommandsPacket(msgTree, 0))

        h.sendMessage("/tell Bob hi")

        val p = t.session.sentOf<ServerboundChatCommandSignedPacket>().single()
        assertEquals(listOf("message"), p.signatures.map { it.name })
        assertTrue(verifies(TestKeys.pair.public, p.signatures[0].signature, player, chatSession, 0, p.salt, p.timeStamp, "hi", listOf()))
    }

    /**
     * Before any command tree arrives, a command produces no packet at all and does not advance
     * chatSessionIndex.
     */
    @Test
    fun aCommandBeforeTheCommandTreeIsNotSent() {
        val (t, h) = signedClient()
        h.sendMessage("/msg Bob hello")
        assertTrue(t.session.sent.isEmpty())
        assertEquals(0, h.chatSessionIndex)
    }
}
