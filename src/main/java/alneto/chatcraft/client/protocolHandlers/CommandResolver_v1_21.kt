/*
 * Turns the flat, index-linked list of command nodes that a server sends into a Brigadier command
 * tree whose source type is BasePacketHandler. resolve builds the node for an index on first
 * request, using getArgumentType to choose a parser for argument entries, and reaches redirect
 * targets and children by recursing on their indices. Built nodes are kept in a list the size of
 * the entry array, so each index yields one shared node object however many parents refer to it.
 * Calling resolve with the root entry's index yields the whole tree.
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
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.RootCommandNode
import com.mojang.brigadier.tree.CommandNode as BrigadierCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import kotlin.Pair

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_21.protocol.data.game.command.properties.StringProperties

class CommandResolver_v1_21(private val entries: Array<CommandNode>) {
    /**
     * Cache parallel to entries: slot i holds the built node for entries[i], or null until resolve
     * builds it.
     */
    private val nodes: ObjectArrayList<BrigadierCommandNode<BasePacketHandler>> =
        ObjectArrayList()

    init {
        // Grows the fresh list to entries.size null slots; without this, the indexed read and
        // write in resolve would throw IndexOutOfBoundsException.
        nodes.size(entries.size)
    }

    /**
     * Maps a protocol parser and its properties to a Brigadier argument type. The numeric and
     * string branches cast properties to the matching class, so a null or mismatched value throws
     * there. Numeric bounds pass straight through, so integer min 0 and max 10 give a type that
     * rejects 11.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        when (parser) {
            CommandParser.INTEGER -> {
                val integerProperties =
                    properties as IntegerProperties
                return IntegerArgumentType.integer(integerProperties.min, integerProperties.max)
            }

            CommandParser.BOOL -> {
                return BoolArgumentType.bool()
            }

            CommandParser.FLOAT -> {
                val floatProp =
                    properties as FloatProperties
                return FloatArgumentType.floatArg(floatProp.min, floatProp.max)
            }

            CommandParser.DOUBLE -> {
                val doubleProperties =
                    properties as DoubleProperties
                return DoubleArgumentType.doubleArg(doubleProperties.min, doubleProperties.max)
            }

            CommandParser.LONG -> {
                val longProperties =
                    properties as LongProperties
                return LongArgumentType.longArg(longProperties.min, longProperties.max)
            }

            CommandParser.STRING -> {
                val stringProp =
                    properties as StringProperties
                return when (stringProp) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                }
            }

            // These are read up to the next space here, with no checking of entity, profile or
            // dimension syntax.
            CommandParser.ENTITY, CommandParser.GAME_PROFILE, CommandParser.DIMENSION -> {
                return spaceFreeWord()
            }

            // Block positions share this parser, so they accept fractional values just as vectors
            // do.
            CommandParser.BLOCK_POS, CommandParser.VEC3 -> {
                // Accepts either "^x ^y ^z" (doubles) or "x y z" (doubles or '~' offsets)
                return ArgumentType<Vec3D> { reader ->
                    if (reader.peek() == '^') {
                        // Caret form: every component must start with '^', and components are
                        // separated by exactly one space. For example, "^1 ^0 ^-2.5" gives
                        // Vec3D(1.0, 0.0, -2.5), while "^1 0 ^2" fails at the second expect('^').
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
                        // The plain form reads numbers or '~' offsets, so "10 64 -3", "10.5 64 0"
                        // and "~ ~1 ~-2.5" parse.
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
                // Reads two integers separated by a single space, so "10 -4" gives Pair(10, -4); a
                // decimal or '~' fails inside readInt.
                return ArgumentType<Pair<Int, Int>> { reader ->
                    val x = reader.readInt()
                    reader.expect(' ')
                    val y = reader.readInt()
                    Pair(x, y)
                }
            }

            CommandParser.VEC2 -> {
                // Same shape as COLUMN_POS but with doubles, so "1.5 -2" gives Pair(1.5, -2.0).
                return ArgumentType<Pair<Double, Double>> { reader ->
                    val x = reader.readDouble()
                    reader.expect(' ')
                    val y = reader.readDouble()
                    Pair(x, y)
                }
            }

            // Read as one unquoted word, with no check against known game modes or team names.
            CommandParser.GAMEMODE, CommandParser.TEAM -> {
                return StringArgumentType.word()
            }

            CommandParser.MESSAGE -> {
                return SignableMessageArgumentType_v1_21()
            }

            else -> {
                // Fallback for any parser not mapped above: the type fails on every parse with the
                // unknown-command error, so an argument node using it never matches input.
                return ArgumentType<Any> { reader ->
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                        .createWithContext(reader)
                }
            }
        }
    }

    /**
     * Returns the node for entries[index], building and caching it on first call. The node is
     * stored before its children are resolved, so a child list that leads back to an index already
     * being built gets the cached node instead of recursing again.
     */
    fun resolve(index: Int): BrigadierCommandNode<BasePacketHandler> {
        var node = nodes[index]

        if (node == null) {
            val entry = entries[index]

            // Root entries become a fresh RootCommandNode without a builder, so their redirect and
            // executable flags are not applied.
            if (entry.type == CommandType.ROOT) {
                node = RootCommandNode()
            } else {
                val argumentBuilder: ArgumentBuilder<BasePacketHandler, *>

                if (entry.type == CommandType.ARGUMENT) {
                    val argumentType = getArgumentType(entry.parser, entry.properties)
                    // The unchecked cast lets a single builder call accept whatever argument type
                    // getArgumentType returns.
                    val builder: RequiredArgumentBuilder<BasePacketHandler, *> =
                        RequiredArgumentBuilder.argument<BasePacketHandler, Any>(
                            entry.name,
                            argumentType as ArgumentType<Any?>
                        )

                    argumentBuilder = builder
                } else {
                    val builder: LiteralArgumentBuilder<BasePacketHandler> =
                        LiteralArgumentBuilder.literal(entry.name)
                    argumentBuilder = builder
                    if (entry.name == "msg") {
                        println("here!")
                    }
                }

                if (entry.redirectIndex.isPresent) {
                    // The redirect target is resolved here, before build and before this node is
                    // cached, because the builder takes the finished target node.
                    argumentBuilder.redirect(resolve(entry.redirectIndex.asInt))
                }

                if (entry.isExecutable) {
                    // Marks the node as a valid end of a command; the attached command does
                    // nothing and returns 0.
                    argumentBuilder.executes { _: CommandContext<BasePacketHandler> -> 0 }
                }

                node = argumentBuilder.build()
            }

            nodes[index] = node

            // Children are attached in the order of childIndices, and each is resolved through the
            // same cache, so an index shared by several parents yields one node object.
            for (childIndex in entry.childIndices) {
                val childNode = resolve(childIndex)
                // Root cannot be added to tree
                if (childNode !is RootCommandNode<*>) {
                    node.addChild(childNode)
                }
            }
        }

        return node
    }
}
