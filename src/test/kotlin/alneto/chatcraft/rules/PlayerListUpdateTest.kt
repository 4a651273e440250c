package alneto.chatcraft.rules

import alneto.chatcraft.client.packetWrappers.Entry
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerListEntryPacket
import net.kyori.adventure.text.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.UUID

// Player-list updates in MinecraftClient: add, display-name update, remove.
class PlayerListUpdateTest {
    @Test
    fun addRenameAndRemoveEntries() {
        val t = TestClient(340)
        val alex = UUID(1, 1)
        fun shown() = t.client.players.getList().map { it.spannableString.toString() }.toSet()

        t.client.onServerPlayerListEntry(WrappedServerPlayerListEntryPacket(WrappedServerPlayerListEntryPacket.ADD,
            listOf(Entry(alex, "Alex", null), Entry(null, "§aBob", null), Entry(null, null, null))))
        assertEquals(setOf("Alex", "Bob"), shown())

        // Only an entry without a uuid is renamed (looked up by name).
        t.client.onServerPlayerListEntry(WrappedServerPlayerListEntryPacket(WrappedServerPlayerListEntryPacket.UPDATE_DISPLAY_NAME,
            listOf(Entry(alex, "Alex", Component.text("King Alex")), Entry(null, "§aBob", Component.text("Sir §cBob")))))
        assertEquals(setOf("Alex", "Sir Bob"), shown())

        t.client.onServerPlayerListEntry(WrappedServerPlayerListEntryPacket(WrappedServerPlayerListEntryPacket.REMOVE,
            listOf(Entry(alex, null, null), Entry(null, "§aBob", null))))
        assertEquals(emptySet<String>(), shown())
        assertEquals(listOf(2, 2, 0), t.listener.of("players").map { (it as List<*>).size })
    }

}
