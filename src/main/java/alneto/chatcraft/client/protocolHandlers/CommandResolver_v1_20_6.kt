/*
 * Turns the server's flat, index-linked list of protocol command nodes into a Brigadier command
 * tree whose source type is BasePacketHandler, so client input can be parsed against the commands
 * the server declared. resolve builds each node on first request and caches it, resolving redirect
 * targets before building and children afterwards. getArgumentType supplies the parser for
 * argument nodes, and checkRedirectChain guards the redirect recursion. Every link between entries
 * is an array index, so the cache must stay aligned with entries.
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
import com.mojang.brigadier.tree.RootCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import kotlin.Pair

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_20_6.protocol.data.game.command.properties.StringProperties

class CommandResolver_v1_20_6(private val entries: Array<CommandNode>) {

    /**
     * Cache of built nodes with the same indices as entries; a null slot means that entry has not
     * been resolved yet.
     */
    private val nodes =
        ObjectArrayList<com.mojang.brigadier.tree.CommandNode<BasePacketHandler>>()

    init {
        @Suppress("UNCHECKED_CAST")
        nodes.size(entries.size)
    }

    /**
     * Each numeric or string branch casts the properties, so properties of another kind throw
     * ClassCastException. Bounded types keep the min and max sent: an integer argument with min 0
     * and max 10 rejects 11 while parsing. Any other parser, null included, falls to a type whose
     * parse always fails with an unknown-command error.
     */
    fun getArgumentType(
        parser: CommandParser?,
        properties: CommandProperties?
    ): ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                properties as IntegerProperties
                return IntegerArgumentType.integer(properties.min, properties.max)
            }

            CommandParser.BOOL -> return BoolArgumentType.bool()
            CommandParser.FLOAT -> {
                properties as FloatProperties
                return FloatArgumentType.floatArg(
                    properties.min,
                    properties.max
                )
            }

            CommandParser.DOUBLE -> {
                properties as DoubleProperties
                return DoubleArgumentType.doubleArg(properties.min, properties.max)
            }

            CommandParser.LONG -> {
                properties as LongProperties
                return LongArgumentType.longArg(
                    properties.min,
                    properties.max
                )
            }

            CommandParser.STRING -> {
                properties as StringProperties
                return when (properties) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                }
            }

            // A leading '^' selects local coordinates: all three axes need '^' and are read as
            // doubles ("^1 ^2 ^3"). Otherwise three numbers or '~' offsets are read ("1 ~ ~-3").
            CommandParser.BLOCK_POS, CommandParser.VEC3 -> ArgumentType<Any> { reader ->
                if (reader.peek() == '^') {
                    reader.skip()
                    val x = reader.readDouble()
                    reader.expect(' ')
                    reader.expect('^')
                    val y = reader.readDouble()
                    reader.expect(' ')
                    reader.expect('^')
                    val z = reader.readDouble()

                    // Both branches yield a Vec3D, so the result alone does not tell local
                    // coordinates from absolute or relative ones.
                    return@ArgumentType Vec3D(x, y, z)
                } else {
                    val x = readCoordinate(reader)
                    reader.expect(' ')
                    val y = readCoordinate(reader)
                    reader.expect(' ')
                    val z = readCoordinate(reader)
                    return@ArgumentType Vec3D(x, y, z)
                }
            }

            // Two integers separated by one space, returned as a Pair: "5 -3" gives Pair(5, -3).
            // VEC2 below reads doubles the same way.
            CommandParser.COLUMN_POS -> ArgumentType<Any> { reader ->
                val x = reader.readInt()
                reader.expect(' ')
                val y = reader.readInt()

                return@ArgumentType Pair(x, y)
            }

            CommandParser.VEC2 -> ArgumentType<Any> { reader ->
                val x = reader.readDouble()
                reader.expect(' ')
                val y = reader.readDouble()

                return@ArgumentType Pair(x, y)
            }


            // Entities, profiles and dimensions are read up to the next space, teams and modes
            // only as one unquoted word.
            CommandParser.ENTITY,
            CommandParser.GAME_PROFILE,
            CommandParser.DIMENSION -> spaceFreeWord()
            CommandParser.TEAM,
            CommandParser.GAMEMODE -> StringArgumentType.word()

            CommandParser.MESSAGE -> SignableMessageArgumentType_v1_20_6()
            else -> ArgumentType<Any> { reader ->
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    .createWithContext(reader)
            }
        }
    }

    /**
     * Follows the redirect chain from index and throws once it has taken more steps than there are
     * entries. It returns early at a root, at an entry without a redirect, or at an already built
     * node, whose redirect target was resolved before it was built. Example: with 10 entries where
     * 4 redirects to 7 and 7 to 4, neither built, the walk alternates 7, 4, 7 and throws on step
     * 11.
     */
    private fun checkRedirectChain(index: Int) {
        var current = index
        var steps = 0
        while (true) {
            val entry = entries[current]
            if (entry.type === CommandType.ROOT || !entry.redirectIndex.isPresent) return
            current = entry.redirectIndex.asInt
            require(current in entries.indices) { "Command node index out of range: $current" }
            if (nodes[current] != null) return
            if (++steps > entries.size) {
                throw IllegalStateException("Cyclic command node redirect at index $index")
            }
        }
    }

    /**
     * Returns the node for entry index. On first call it builds the node and, recursively, its
     * redirect target and children; later calls return the cached node.
     */
    fun resolve(index: Int): com.mojang.brigadier.tree.CommandNode<BasePacketHandler> {
        require(index in entries.indices) { "Command node index out of range: $index" }
        var node = nodes[index]
        if (node == null) {
            val entry = entries[index]
            node = if (entry.type === CommandType.ROOT) {
                RootCommandNode()
            } else {
                val argBuilder =
                    if (entry.type === CommandType.ARGUMENT) {
                        val type =
                            getArgumentType(entry.parser, entry.properties)
                        RequiredArgumentBuilder.argument<BasePacketHandler, Any>(
                            entry.name,
                            type as ArgumentType<Any>?
                        )
                    } else {
                        if(entry.name == "msg") {
                            println("here!")
                        }

                        LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
                    }

                if (entry.redirectIndex.isPresent) {
                    // The check must come before resolving the target, because nodes[index] is
                    // only filled after build, so a redirect loop would otherwise recurse without
                    // end.
                    checkRedirectChain(index)
                    argBuilder.redirect(resolve(entry.redirectIndex.asInt))
                }

                if (entry.isExecutable) {
                    // Gives the node a command so input ending here parses as a complete command;
                    // running it does nothing and returns 0.
                    argBuilder.executes { 0 }
                }

                argBuilder.build()
            }

            // Caching before the children are resolved lets a child index that points back to an
            // ancestor get this node instead of recursing again.
            nodes[index] = node

            // Add children
            for (childIndex in entry.childIndices) {
                val child = resolve(childIndex)
                // Root nodes are never attached as children, so a child index naming the root is
                // ignored.
                if (child !is RootCommandNode<*>) {
                    node.addChild(child)
                }
            }
        }
        return node
    }
}
