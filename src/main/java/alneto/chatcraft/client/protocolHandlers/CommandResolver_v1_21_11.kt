/*
 * Converts the flat array of protocol command nodes sent by a server into a linked Brigadier
 * command tree typed on BasePacketHandler. resolve builds the node at an index on first request
 * and caches it in nodes, then recursively resolves the node's redirect target and children and
 * links them in. getArgumentType maps each argument entry's parser id and properties to a
 * Brigadier ArgumentType. Executable nodes receive a stub executor that returns 0, so the tree
 * serves for parsing input and telling complete commands apart rather than for running them.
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

import kotlin.Pair

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_21_11.protocol.data.game.command.properties.StringProperties

class CommandResolver_v1_21_11(private val entries: Array<CommandNode>) {
    /**
     * Cache aligned index for index with entries; a null slot means that entry has not been built
     * yet.
     */
    private val nodes = ObjectArrayList<com.mojang.brigadier.tree.CommandNode<BasePacketHandler>?>()

    init {
        // One slot per entry, filled lazily by resolve
        nodes.size(entries.size)
    }
    
    /**
     * Each properties cast assumes the server sent properties matching the parser; a mismatch
     * throws ClassCastException. A null or unlisted parser falls through to the else branch.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                properties as IntegerProperties
                // Bounds come straight from the packet, so Brigadier rejects values outside
                // min..max while parsing.
                IntegerArgumentType.integer(properties.min, properties.max)
            }
            CommandParser.BOOL -> BoolArgumentType.bool()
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
                (properties as StringProperties).let {
                    // Covers the three StringProperties values: word stops at a space,
                    // greedyString consumes the rest of the input, and string accepts either a
                    // bare word or a quoted phrase.
                    when (it) {
                        StringProperties.SINGLE_WORD -> {
                            StringArgumentType.word()
                        }
                        StringProperties.GREEDY_PHRASE -> {
                            StringArgumentType.greedyString()
                        }
                        StringProperties.QUOTABLE_PHRASE -> {
                            StringArgumentType.string()
                        }
                    }
                }
            }
            // Entity and profile arguments are read up to the next space without checking.
            CommandParser.ENTITY -> spaceFreeWord()
            CommandParser.GAME_PROFILE -> spaceFreeWord()
            // Block positions and vectors share one parser that yields a Vec3D of doubles.
            CommandParser.BLOCK_POS, CommandParser.VEC3 -> ArgumentType<Vec3D> { reader ->
                // "^x ^y ^z" is read as doubles, otherwise "x y z" as doubles or '~' offsets
                if (reader.peek() == '^') {
                    // Only the first caret is consumed here; each later caret must follow a single
                    // space, e.g. "^1 ^2.5 ^0" gives Vec3D(1.0, 2.5, 0.0).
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
            // Reads two space separated ints, e.g. "10 -4" gives Pair(10, -4).
            CommandParser.COLUMN_POS -> ArgumentType<Pair<Int, Int>> { reader ->
                val x = reader.readInt()
                reader.expect(' ')
                val y = reader.readInt()
                Pair(x, y)
            }
            CommandParser.VEC2 -> ArgumentType<Pair<Double, Double>> { reader ->
                val x = reader.readDouble()
                reader.expect(' ')
                val y = reader.readDouble()
                Pair(x, y)
            }


            CommandParser.MESSAGE -> SignableMessageArgumentType_v1_21_11()

            CommandParser.TEAM -> StringArgumentType.word()
            CommandParser.GAMEMODE -> StringArgumentType.word()
            CommandParser.DIMENSION -> spaceFreeWord()
            else -> ArgumentType<Any> {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    .createWithContext(it)
            }
        }
    }

    fun resolve(index: Int): com.mojang.brigadier.tree.CommandNode<BasePacketHandler> {
        var commandNode = nodes[index]
        if (commandNode == null) {
            val entry = entries[index]
            // A ROOT entry becomes an empty RootCommandNode; its children are attached below like
            // any other node's.
            commandNode = if (entry.type == CommandType.ROOT) {
                RootCommandNode<BasePacketHandler>()
            } else {
                val argumentBuilder = if (entry.type == CommandType.ARGUMENT) {
                    @Suppress("UNCHECKED_CAST")
                    val argumentType = getArgumentType(entry.parser, entry.properties) as ArgumentType<Any>
                    RequiredArgumentBuilder.argument<BasePacketHandler, Any>(entry.name,
                        argumentType)
                } else {
                    if (entry.name == "msg") {
                        println("here!")
                    }
                    LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
                }

                // The redirect target is resolved before this builder is built, because redirect
                // needs the finished target node.
                if (entry.redirectIndex.isPresent) {
                    argumentBuilder.redirect(resolve(entry.redirectIndex.asInt))
                }

                if (entry.isExecutable) {
                    // Without an executor Brigadier does not treat input ending at this node as a
                    // complete command.
                    argumentBuilder.executes { 0 } //Stub executor, always returns 0
                }

                argumentBuilder.build()
            }
            // Caching happens before children are resolved, so a child list that leads back to
            // this index gets this same node instead of recursing again.
            nodes[index] = commandNode!!
            for (childIndex in entry.childIndices) {
                val child: com.mojang.brigadier.tree.CommandNode<BasePacketHandler> = resolve(childIndex)

                // Root nodes are not added as children, so a child index pointing at a root entry
                // adds no edge.
                if (child !is RootCommandNode<*>) {
                    commandNode.addChild(child)
                }
            }
        }
        // Later calls with the same index return this same cached instance, so nodes shared by
        // several parents are built only once.
        return commandNode
    }
}
