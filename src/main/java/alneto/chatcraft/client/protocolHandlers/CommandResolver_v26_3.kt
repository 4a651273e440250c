/*
 * Rebuilds a Brigadier command tree from a flat command node array in which entries refer to each
 * other by index, turning each entry into a root, literal or argument node. resolve(index) builds
 * a node on first request and caches it in a list that mirrors the entries array. It then resolves
 * and attaches the node's children and any redirect target by index through the same cache.
 * getArgumentType turns each argument's parser and properties into a Brigadier ArgumentType, with
 * inline parsers for coordinates, column positions and 2D vectors. Parsers without a mapping still
 * yield a type, but it rejects all input.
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
import com.mojang.brigadier.tree.CommandNode as Node

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.StringProperties

class CommandResolver_v26_3(private val entries: Array<CommandNode>) {
    /**
     * Cache parallel to entries: slot i holds the built node for entries[i], and size(n) fills
     * every slot with null, which resolve reads as not yet built.
     */
    private val nodes = ObjectArrayList<Node<BasePacketHandler>>().also { it.size(entries.size) }

    /**
     * For the numeric and string parsers, properties must be the matching properties class, or the
     * cast in that branch throws ClassCastException.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                properties as IntegerProperties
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
                properties as StringProperties
                when (properties) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                }
            }
            // Entity selectors and game profiles are read up to the next space
            CommandParser.ENTITY -> spaceFreeWord()
            CommandParser.GAME_PROFILE -> spaceFreeWord()
            // BLOCK_POS shares the VEC3 parser, so block positions also parse to a Vec3D of
            // doubles.
            CommandParser.BLOCK_POS,
            CommandParser.VEC3 -> ArgumentType {
                var x: Double
                val y: Double
                val z: Double
                // The caret form "^1 ^0.5 ^2" reads three doubles. The other form "10 ~ -5" reads
                // numbers or '~' offsets and gives Vec3D(10.0, 0.0, -5.0). Values are separated by
                // exactly one space.
                if (it.peek() == '^') {
                    // Only the first caret is skipped here; the second and third are consumed by
                    // expect('^') after each separating space.
                    it.skip()
                    x = it.readDouble()
                    it.expect(' ')
                    it.expect('^')
                    y = it.readDouble()
                    it.expect(' ')
                    it.expect('^')
                    z = it.readDouble()
                    Vec3D(x, y, z)
                } else {
                    x = readCoordinate(it)
                    it.expect(' ')
                    y = readCoordinate(it)
                    it.expect(' ')
                    z = readCoordinate(it)
                    Vec3D(x, y, z)
                }
            }
            // Column positions read two integers, so "3 -7" gives the pair (3, -7); VEC2 below
            // does the same with doubles.
            CommandParser.COLUMN_POS -> ArgumentType {
                val x: Int = it.readInt()
                it.expect(' ')
                val z: Int = it.readInt()
                x to z
            }
            CommandParser.VEC2 -> ArgumentType {
                val x = it.readDouble()
                it.expect(' ')
                val z = it.readDouble()
                x to z
            }
            CommandParser.TEAM,
            CommandParser.GAMEMODE -> StringArgumentType.word()
            CommandParser.DIMENSION -> spaceFreeWord()
            CommandParser.MESSAGE -> SignableMessageArgumentType_v26_3()
            else -> ArgumentType<Any> {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(it)
            }
        }
    }

    /**
     * Returns the cached node for entries[index], building it on the first call; redirect targets
     * and children are resolved by index through the same cache.
     */
    fun resolve(index: Int): Node<BasePacketHandler> {
        var node = nodes[index]
        if (node == null) {
            val entry = entries[index]
            node = if (entry.type == CommandType.ROOT) {
                RootCommandNode()
            } else {
                @Suppress("UNCHECKED_CAST")
                val builder = if (entry.type == CommandType.ARGUMENT) {
                    RequiredArgumentBuilder.argument<BasePacketHandler, Any?>(entry.name, getArgumentType(entry.parser, entry.properties) as ArgumentType<Any?>)
                } else {
                    val builder = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
                    if (entry.name == "msg") {
                        println("here!")
                    }
                    builder
                }
                // The redirect target is resolved, and built if needed, before this node is built,
                // because build() takes the target from the builder.
                if (entry.redirectIndex.isPresent) {
                    builder.redirect(resolve(entry.redirectIndex.asInt))
                }
                if (entry.isExecutable) {
                    // Marks the node executable so input may end here; the command body only
                    // returns 0.
                    builder.executes { 0 }
                }
                builder.build()
            }
            // Caching before the children loop means a child list that leads back to this index
            // gets this node instead of recursing again.
            nodes[index] = node
            for (childIndex in entry.childIndices) {
                val child = resolve(childIndex)
                // A child that resolves to a root node is skipped rather than attached.
                if (child !is RootCommandNode) {
                    node.addChild(child)
                }
            }
        }
        return node
    }
}
