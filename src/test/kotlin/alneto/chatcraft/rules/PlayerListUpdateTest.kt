/*
 * Checks that a display-name update reaches the right player-list entries: an ADD packet creates
 * them, an UPDATE_DISPLAY_NAME packet renames them, and the list the client exposes is read back
 * as plain strings.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.packetWrappers.Entry
import alneto.chatcraft.client.packetWrappers.WrappedServerPlayerListEntryPacket
import net.kyori.adventure.text.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.UUID

// Player-list display-name updates in MinecraftClient.
class PlayerListUpdateTest {
    @Test
    fun entriesAreRenamedByUuidOrByName() {
        val t = TestClient(340)
        val alex = UUID(1, 1)
        // A set, so the check ignores list order.
        fun shown() = t.client.players.getList().map { it.spannableString.toString() }.toSet()

        t.client.onServerPlayerListEntry(WrappedServerPlayerListEntryPacket(WrappedServerPlayerListEntryPacket.ADD,
            listOf(Entry(alex, "Alex", null), Entry(null, "§aBob", null))))
        // An entry with a uuid is found by it, one without by its name.
        t.client.onServerPlayerListEntry(WrappedServerPlayerListEntryPacket(WrappedServerPlayerListEntryPacket.UPDATE_DISPLAY_NAME,
            listOf(Entry(alex, "Alex", Component.text("King Alex")), Entry(null, "§aBob", Component.text("Sir §cBob")))))
        // The §c in Bob's new name does not survive into the shown text.
        assertEquals(setOf("King Alex", "Sir Bob"), shown())
    }

}
