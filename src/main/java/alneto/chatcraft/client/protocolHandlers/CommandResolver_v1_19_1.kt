/*
 * Turns the packet's flat array of command nodes, which point at each other by index, into a
 * Brigadier command tree. resolve builds each node the first time its index is asked for and
 * stores it in the nodes cache, so later requests get the same object. It calls itself for
 * redirect targets and child indices. getArgumentType turns each argument node's parser and
 * properties into a Brigadier argument type. Calling resolve on the root's index builds the whole
 * tree reachable from it.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.CommandNode
import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.CommandParser
import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.CommandType
import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.properties.CommandProperties
import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.properties.DoubleProperties
import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.properties.FloatProperties
import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.properties.IntegerProperties
import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.properties.LongProperties
import com.github.steveice10.mc.v1_19_1.protocol.data.game.command.properties.StringProperties
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.LongArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.tree.CommandNode as BrigadierCommandNode
import com.mojang.brigadier.tree.RootCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import kotlin.Pair

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

class CommandResolver_v1_19_1(private val entries: Array<CommandNode>) {
    /**
     * Cache with the same indices as entries. A slot is null until resolve has built that node.
     */
    private val nodes: ObjectArrayList<BrigadierCommandNode<BasePacketHandler>> = ObjectArrayList()

    init {
        // size(n) on ObjectArrayList pads the list with null slots, so nodes.get(index) returns
        // null instead of throwing for a node not yet built. For example, 5 entries give 5 null
        // slots.
        this.nodes.size(entries.size)
    }

    /**
     * Picks the Brigadier argument type from the parser. For the numeric parsers, the bounds come
     * from the matching properties object.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                // The cast throws if properties is not an IntegerProperties, null included. After
                // it, properties is smart-cast, so min and max can be read. The FLOAT, DOUBLE and
                // LONG branches work the same way with their own property classes.
                properties as IntegerProperties
                IntegerArgumentType.integer(properties.min, properties.max)
            }
            CommandParser.BOOL -> {
                BoolArgumentType.bool()
            }
            CommandParser.FLOAT -> {
                properties as FloatProperties
                FloatArgumentType.floatArg(properties.min, properties.max)
            }
            CommandParser.DOUBLE -> {
                properties as DoubleProperties
                DoubleArgumentType.doubleArg(properties.min, properties.max)
            }
            CommandParser.LONG -> {
                properties as LongProperties
                LongArgumentType.longArg(properties.min, properties.max)
            }
            CommandParser.STRING -> {
                properties as StringProperties
                // No else is needed because these three cases cover all the StringProperties
                // constants.
                when (properties) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                }
            }

            CommandParser.ENTITY -> {
                // todo fix me
                spaceFreeWord()
            }

            CommandParser.GAME_PROFILE -> {
                // todo fix me
                spaceFreeWord()
            }

            CommandParser.BLOCK_POS -> {
               // todo fix me
                ArgumentType<Vec3D> { reader ->
                    if (reader.peek() == '^') {
                        reader.skip()
                        val x = reader.readDouble()
                        reader.expect(' ')
                        reader.expect('^')
                        val y = reader.readDouble()
                        reader.expect(' ')
                        reader.expect('^')
                        val z = reader.readDouble()

                        Vec3D(x, y, z)
                    } else {
                        // Without a leading '^', each of the three parts is read by
                        // readCoordinate, with exactly one space between them.
                        val x = readCoordinate(reader)
                        reader.expect(' ')
                        val y = readCoordinate(reader)
                        reader.expect(' ')
                        val z = readCoordinate(reader)

                        Vec3D(x, y, z)
                    }
                }
            }

            CommandParser.COLUMN_POS -> {
               // todo fix me
                ArgumentType<Pair<Int, Int>> { reader ->
                    val x = reader.readInt()
                    reader.expect(' ')
                    val y = reader.readInt()

                    Pair(x, y)
                }
            }

            CommandParser.VEC2 -> {
               // todo fix me
                ArgumentType<Pair<Double, Double>> { reader ->
                    val x = reader.readDouble()
                    reader.expect(' ')
                    val y = reader.readDouble()

                    Pair(x, y)
                }
            }

            CommandParser.VEC3 -> {
               // todo fix me
                ArgumentType<Vec3D> { reader ->
                    if (reader.peek() == '^') {
                        reader.skip()
                        val x = reader.readDouble()
                        reader.expect(' ')
                        reader.expect('^')
                        val y = reader.readDouble()
                        reader.expect(' ')
                        reader.expect('^')
                        val z = reader.readDouble()

                        Vec3D(x, y, z)
                    } else {
                        val x = readCoordinate(reader)
                        reader.expect(' ')
                        val y = readCoordinate(reader)
                        reader.expect(' ')
                        val z = readCoordinate(reader)

                        Vec3D(x, y, z)
                    }
                }
            }

            CommandParser.TEAM -> {
                // todo fix me
                StringArgumentType.word()
            }

            CommandParser.DIMENSION -> {
                // todo fix me
                spaceFreeWord()
            }

            CommandParser.MESSAGE -> {
                // todo fix me
                SignableMessageArgumentType_v1_19_3()
            }
            CommandParser.COMPONENT -> {
               // todo fix me
                StringArgumentType.greedyString()
            }
            else -> StringArgumentType.word()
        }
    }

    /**
     * Returns the Brigadier node for entries[index], building it on first use. The index must be
     * within entries; otherwise the array access throws.
     */
    fun resolve(index: Int): BrigadierCommandNode<BasePacketHandler> {
        var node: BrigadierCommandNode<BasePacketHandler>? = nodes.get(index)
        if (node == null) {
            val packetNode = entries[index]
            // A ROOT entry becomes an empty RootCommandNode. It gets no name, redirect or
            // executor.
            node = if (packetNode.type == CommandType.ROOT) {
                RootCommandNode()
            } else {
                // Non-root entries are built from a builder. ARGUMENT entries become required
                // arguments with a parsed type, and all other types become literals named after
                // the entry.
                val builder: ArgumentBuilder<BasePacketHandler, *> =
                    if (packetNode.type == CommandType.ARGUMENT) {
                        val type: ArgumentType<*> =
                            getArgumentType(packetNode.parser, packetNode.properties)
                        RequiredArgumentBuilder.argument(
                            packetNode.name,
                            type
                        )
                    } else {
                        val literal: LiteralArgumentBuilder<BasePacketHandler> =
                            LiteralArgumentBuilder.literal(packetNode.name)
                        if(packetNode.name == "msg") {
                            println("here!")
                        }
                        literal
                    }
                // -1 means there is no redirect. The target is resolved first because
                // builder.redirect needs the finished node before build is called.
                if (packetNode.redirectIndex != -1) {
                    val redirect: BrigadierCommandNode<BasePacketHandler> = resolve(packetNode.redirectIndex)
                    builder.redirect(redirect)
                }
                if (packetNode.isExecutable) {
                    // Executable nodes get a command that always returns 0, so Brigadier treats
                    // the node as a place where a command can end.
                    builder.executes { context: CommandContext<BasePacketHandler?>? -> 0 } // TODO
                }
                builder.build()
            }
            // The node is stored before its children are resolved. If a child list points back to
            // this index, the cached node is returned instead of building it again.
            nodes[index] = node
            // Children are resolved and added in the order the packet lists them.
            for (childIndex in packetNode.childIndices) {
                val child: BrigadierCommandNode<BasePacketHandler> = resolve(childIndex)

                // Nested root nodes are not added as children
                if (child is RootCommandNode<*>) continue
                // addChild is called on the built node. Brigadier adds each child to the node's
                // own child map.
                node.addChild(child)
            }
        }
        // Later calls with the same index return this cached instance.
        return node
    }

}
