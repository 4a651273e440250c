/*
 * Rebuilds a Brigadier command tree from a flat array of protocol command nodes, where each entry
 * points to its children and its redirect target by array index. resolve turns an index into a
 * Brigadier node, builds its redirect target and children recursively, and stores each result in a
 * parallel list so that a later reference to the same index gets the same node. getArgumentType
 * maps each protocol parser and its properties to a Brigadier ArgumentType, using small lambdas
 * for coordinate and pair inputs. Executable entries get a command that just returns 0, so input
 * can be parsed against the tree without running real logic.
 */
package alneto.chatcraft.client.protocolHandlers

import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.arguments.BoolArgumentType
import com.mojang.brigadier.arguments.DoubleArgumentType
import com.mojang.brigadier.arguments.FloatArgumentType
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.LongArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.RootCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v26_2.protocol.data.game.command.properties.StringProperties

class CommandResolver_v26_2(private val entries: Array<CommandNode>) {
    /**
     * One slot per entry, null until resolve builds that node; resolve checks this list before
     * building anything.
     */
    private val nodes: ObjectArrayList<com.mojang.brigadier.tree.CommandNode<BasePacketHandler>> = ObjectArrayList()

    init {
        // Setting the size pads the list with nulls, so get(index) on an unbuilt slot returns null
        // instead of throwing.
        nodes.size(entries.size)
    }

    /**
     * The properties are cast to the class that matches the parser, so an INTEGER parser with min
     * 1 and max 10 gives integer(1, 10). Properties of any other class make the cast throw.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when(parser) {
            CommandParser.STRING -> when(properties as StringProperties) {
                StringProperties.SINGLE_WORD -> StringArgumentType.word()
                StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                else -> throw NoWhenBranchMatchedException()
            }
            CommandParser.INTEGER -> {
                val intProperties = properties as IntegerProperties
                IntegerArgumentType.integer(intProperties.min, intProperties.max)
            }
            CommandParser.BOOL -> BoolArgumentType.bool()
            CommandParser.FLOAT -> {
                val floatProperties = properties as FloatProperties
                FloatArgumentType.floatArg(floatProperties.min, floatProperties.max)
            }
            CommandParser.DOUBLE -> {
                val doubleProperties = properties as DoubleProperties
                DoubleArgumentType.doubleArg(doubleProperties.min, doubleProperties.max)
            }
            CommandParser.LONG -> {
                val longProperties = properties as LongProperties
                LongArgumentType.longArg(longProperties.min, longProperties.max)
            }
            // Only the token boundary matters here, so everything up to the next space is read.
            CommandParser.ENTITY -> spaceFreeWord()
            CommandParser.GAME_PROFILE -> spaceFreeWord()
            // "^1.5 ^0 ^-2" gives Vec3D(1.5, 0.0, -2.0); "10 64 -5" gives Vec3D(10, 64, -5). Mixing
            // '^' with other forms is rejected.
            CommandParser.BLOCK_POS, CommandParser.VEC3 -> ArgumentType<Vec3D> { reader ->
                // Caret prefix: local coordinates as doubles, otherwise three numbers or '~' offsets
                if(reader.peek() == '^') {
                    reader.skip()
                    // The first caret has already been skipped, so each later component needs
                    // exactly one space and then '^'. Input like "^1 ~2 ^3" fails at expect('^').
                    val x = reader.readDouble()
                    reader.expect(' ')
                    reader.expect('^')
                    val y = reader.readDouble()
                    reader.expect(' ')
                    reader.expect('^')
                    val z = reader.readDouble()
                    Vec3D(x, y, z)
                } else {
                    // Components must be separated by exactly one space; two spaces make expect
                    // fail.
                    val x = readCoordinate(reader)
                    reader.expect(' ')
                    val y = readCoordinate(reader)
                    reader.expect(' ')
                    val z = readCoordinate(reader)
                    Vec3D(x, y, z)
                }
            }
            // Reads two integers separated by one space, so "3 -7" gives Pair(3, -7).
            CommandParser.COLUMN_POS -> ArgumentType<Pair<Int, Int>> {
                val x = it.readInt()
                it.expect(' ')
                val y = it.readInt()
                Pair(x, y)
            }
            // Same shape as COLUMN_POS but with doubles, so "1.5 -2" gives Pair(1.5, -2.0).
            CommandParser.VEC2 -> ArgumentType<Pair<Double, Double>> {
                val x = it.readDouble()
                it.expect(' ')
                val y = it.readDouble()
                Pair(x, y)
            }
            // word() takes only unquoted word characters.
            CommandParser.GAMEMODE, CommandParser.TEAM -> StringArgumentType.word()
            CommandParser.DIMENSION -> spaceFreeWord()
            CommandParser.MESSAGE -> SignableMessageArgumentType_v26_2()
            else -> ArgumentType<Any> {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(it)
            }
        }
    }

    /**
     * Builds the node at index, or returns it from the cache, after first building its redirect
     * target and then its children.
     */
    fun resolve(index: Int): com.mojang.brigadier.tree.CommandNode<BasePacketHandler> {
        return nodes.get(index)?:run {
            val entry = entries[index]
            // A root entry becomes a new RootCommandNode and gets no redirect and no executes.
            val node: com.mojang.brigadier.tree.CommandNode<BasePacketHandler> = if(entry.type == CommandType.ROOT) {
                RootCommandNode<BasePacketHandler>()
            } else {
                val b = if(entry.type == CommandType.ARGUMENT) {
                    val type = getArgumentType(entry.parser, entry.properties)
                    @Suppress("UNCHECKED_CAST")
                    RequiredArgumentBuilder.argument<BasePacketHandler, Any?>(entry.name, type as ArgumentType<Any?>)
                } else {
                    val b = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
                    if(entry.name == "msg") println("here!")
                    b
                }
                // The redirect target is built here, before this node is stored in nodes.
                if(entry.redirectIndex.isPresent) {
                    b.redirect(resolve(entry.redirectIndex.asInt))
                }
                if(entry.isExecutable) {
                    // A command that returns 0 marks this node as a valid place for a command to
                    // end.
                    b.executes { 0 }
                }
                b.build()
            }
            // The node is cached before its children are built, so a child that leads back to this
            // index gets this node instead of building it again.
            nodes.set(index, node)
            for(child in entry.childIndices) {
                val childNode = resolve(child)
                // Root nodes are never attached as children, so a child index that points to the
                // root is skipped.
                if(childNode is RootCommandNode<*>) continue
                node.addChild(childNode)
            }
            node
        }
    }
}
