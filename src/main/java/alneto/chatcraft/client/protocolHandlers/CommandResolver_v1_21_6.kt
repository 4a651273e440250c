/*
 * Rebuilds a Brigadier command tree from the flat node array a server sends, so the client can
 * parse typed commands locally. resolve builds each entry lazily by its index, caches the result,
 * and recursively resolves the entry's redirect target and children. Child and redirect indices
 * point into the same entries array. For argument nodes, getArgumentType turns the protocol parser
 * and its properties into a Brigadier ArgumentType. Executable nodes get a command that does
 * nothing and returns 0.
 */
package alneto.chatcraft.client.protocolHandlers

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
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.CommandNode as Node
import com.mojang.brigadier.tree.RootCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import kotlin.Pair

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_21_6.protocol.data.game.command.properties.StringProperties

class CommandResolver_v1_21_6(private val entries: Array<CommandNode>) {
    /**
     * Cache of built nodes, indexed like entries. size() pads the list with nulls so that any
     * index can be read or set at once, and null marks an entry not yet resolved.
     */
    private val nodes = ObjectArrayList<Node<BasePacketHandler>>().apply {
        size(entries.size)
    }

    /**
     * The properties object must be the subtype that matches the parser, because each branch casts
     * it directly. A null or mismatched value makes the cast throw ClassCastException.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when (parser) {

            CommandParser.INTEGER -> {
                // The min and max bounds come from the packet, so values out of range fail with
                // Brigadier's own too-low or too-high errors.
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
                DoubleArgumentType.doubleArg(
                    properties.min,
                    properties.max
                )
            }

            CommandParser.LONG -> {
                properties as LongProperties
                LongArgumentType.longArg(properties.min, properties.max)
            }

            CommandParser.STRING -> {
                properties as StringProperties
                // Each of the three StringProperties constants maps to one Brigadier string mode,
                // so this when needs no else branch.
                when (properties) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                }
            }

            // These three parsers share one argument type.
            CommandParser.ENTITY,
            CommandParser.GAME_PROFILE,
            CommandParser.DIMENSION,
                -> {
                spaceFreeWord()
            }

            CommandParser.BLOCK_POS,
            CommandParser.VEC3 -> {
                // "^x ^y ^z" is read as doubles, anything else as three numbers or '~' offsets
                ArgumentType<Vec3D> { reader ->
                    return@ArgumentType if (reader.peek() == '^') {
                        // Only the first '^' is consumed here, and each later component must be
                        // preceded by " ^". For example, "^1 ^0.5 ^-2" gives Vec3D(1.0, 0.5,
                        // -2.0).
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
                        // Plain or '~' relative numbers, e.g. "4 ~ ~-2.5"; any other form throws
                        // a syntax error.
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
                // Reads two integers separated by exactly one space. For example, "3 -7" gives
                // Pair(3, -7). No '~' form is accepted here.
                ArgumentType<Pair<Int, Int>> { reader ->
                    val x = reader.readInt()
                    reader.expect(' ')
                    val y = reader.readInt()
                    Pair(x, y)
                }

            }

            CommandParser.VEC2 -> {
                // Same layout as COLUMN_POS but with doubles. For example, "1.5 -2" gives
                // Pair(1.5, -2.0).
                ArgumentType<Pair<Double, Double>> { reader ->
                    val x = reader.readDouble()
                    reader.expect(' ')
                    val y = reader.readDouble()
                    Pair(x, y)
                }
            }

            CommandParser.TEAM,
            CommandParser.GAMEMODE,
                -> {
                // Team names and game modes are both read as one unquoted word.
                StringArgumentType.word()
            }

            CommandParser.MESSAGE -> {
                SignableMessageArgumentType_v1_21_6()
            }

            else -> {
                // Any parser without a case above, including a null parser, gets a type that
                // always throws an unknown-command error at the reader's cursor. Commands that
                // need such an argument therefore never parse.
                ArgumentType<Any> { reader ->
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(
                        reader
                    )
                }
            }
        }
    }

    /**
     * Returns the cached node if there is one. Otherwise it builds the node, caches it, and
     * attaches its children. The index must lie within entries.
     */
    fun resolve(index: Int): Node<BasePacketHandler> {
        var node = nodes[index]
        if (node == null) {
            val entry = entries[index]
            // A ROOT entry becomes a fresh RootCommandNode and takes no name, redirect or command.
            node = if (entry.type == CommandType.ROOT) {
                RootCommandNode()
            } else {
                val argumentBuilder: ArgumentBuilder<BasePacketHandler, *> =
                    if (entry.type == CommandType.ARGUMENT) {
                        RequiredArgumentBuilder.argument(
                            entry.name,
                            getArgumentType(entry.parser, entry.properties),
                        )
                    } else LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name).apply {
                        if (entry.name == "msg") {
                            println("here!")
                        }
                    }
                // The redirect target is resolved before build(), because the builder must hold
                // the target node itself.
                if (entry.redirectIndex.isPresent) {
                    argumentBuilder.redirect(resolve(entry.redirectIndex.asInt))
                }
                if (entry.isExecutable) {
                    // This marks the node as a complete command for parsing. The attached command
                    // does nothing and returns 0.
                    argumentBuilder.executes { 0 }
                }

                argumentBuilder.build()
            }
            // The node is cached before its children are resolved. A child that redirects back to
            // this node, such as a redirect to the root, then finds it here instead of recursing
            // without end.
            nodes[index] = node

            entry.childIndices.forEach { childIndex ->
                val child: Node<BasePacketHandler> = resolve(childIndex)
                // Root entries are never added as children, so each resolve call returns at most
                // one root at the top.
                if (child !is RootCommandNode<*>)
                    node.addChild(child)
            }
        }

        return node
    }
}
