/*
 * Feeds CommandResolver_v26_3 a flat array of CommandNode entries, each naming its children and
 * redirect by array index. It checks the brigadier tree that resolve(0) builds, starting from
 * entry 0. One array covers a literal chain with entity and message arguments, a redirect, a child
 * index that points back at the root, and a bounded integer argument. getArgumentType is also
 * called directly to parse block positions.
 */
package alneto.chatcraft.rules

import alneto.chatcraft.client.data.Vec3D
import alneto.chatcraft.client.protocolHandlers.CommandResolver_v26_3
import alneto.chatcraft.client.protocolHandlers.SignableMessageArgumentType_v26_3
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.RootCommandNode
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.IntegerProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// The brigadier tree CommandResolver_v26_3 builds from the server's flat node list.
class CommandResolverTest {
    @Test
    fun nodesGetTheirArgumentTypesRedirectsAndExecutors() {
        // Indices: 0 is the root with children 1, 4 and 5. 1 'msg' leads to 2 'targets', which
        // leads to 3 'message'. 4 'tell' redirects to 1. 5 'time' lists children 6 and 0. 6
        // 'ticks' is an integer argument from 0 to 24000.
        val nodes = arrayOf(
            CommandNode(CommandType.ROOT, false, intArrayOf(1, 4, 5), -1, "", null, null),
            CommandNode(CommandType.LITERAL, false, intArrayOf(2), -1, "msg", null, null),
            CommandNode(CommandType.ARGUMENT, false, intArrayOf(3), -1, "targets", CommandParser.ENTITY, null),
            CommandNode(CommandType.ARGUMENT, true, intArrayOf(), -1, "message", CommandParser.MESSAGE, null),
            CommandNode(CommandType.LITERAL, false, intArrayOf(), 1, "tell", null, null),
            // A child pointing back at the root is not attached.
            CommandNode(CommandType.LITERAL, true, intArrayOf(6, 0), -1, "time", null, null),
            CommandNode(CommandType.ARGUMENT, true, intArrayOf(), -1, "ticks", CommandParser.INTEGER, IntegerProperties(0, 24000)),
        )
        val root = CommandResolver_v26_3(nodes).resolve(0)
        assertTrue(root is RootCommandNode)

        val msg = root.getChild("msg")
        val targets = msg.getChild("targets") as ArgumentCommandNode<*, *>
        val targetsReader = StringReader("@p hello")
        // The entity argument reads only the selector token. '@p' comes back and the cursor stops
        // at index 2, before the space, leaving ' hello' for the next argument.
        assertEquals("@p", targets.type.parse(targetsReader))
        assertEquals(2, targetsReader.cursor)
        val pos = CommandResolver_v26_3(nodes).getArgumentType(CommandParser.BLOCK_POS, null)
        // The relative markers are dropped and only the numbers kept. A bare '~' gives 0, '~1.5'
        // gives 1.5 and '-3' stays -3. '^1 ^2 ^3' gives (1, 2, 3) the same way.
        assertEquals(Vec3D(0.0, 1.5, -3.0), pos.parse(StringReader("~ ~1.5 -3")))
        assertEquals(Vec3D(1.0, 2.0, 3.0), pos.parse(StringReader("^1 ^2 ^3")))
        // The boolean in each CommandNode decides whether an executor is attached: false on
        // 'targets' leaves it null, while true on 'message' gives one.
        assertNull(targets.command)
        val message = targets.getChild("message") as ArgumentCommandNode<*, *>
        assertTrue(message.type is SignableMessageArgumentType_v26_3)
        assertNotNull(message.command)
        // The redirect index 1 on 'tell' resolves to the very node built for 'msg'; assertSame
        // checks identity, not equality.
        assertSame(msg, root.getChild("tell").redirect)

        val time = root.getChild("time")
        // Of the child indices 6 and 0 listed for 'time', only 6 is attached; index 0, the root,
        // is left out.
        assertEquals(listOf("ticks"), time.children.map { it.name })
        val ticks = (time.getChild("ticks") as ArgumentCommandNode<*, *>).type as IntegerArgumentType
        // The IntegerProperties bounds (0, 24000) become the integer argument type's minimum and
        // maximum.
        assertEquals(0 to 24000, ticks.minimum to ticks.maximum)
    }
}
