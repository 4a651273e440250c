/*
 * Turns the server's flat array of command entries into a linked brigadier command tree that can
 * parse typed input. Entries refer to each other by index, through child lists and redirects.
 * resolve builds each node on first request, caches it in the index-aligned nodes list, then links
 * its children by resolving them recursively. getArgumentType maps each argument entry's parser
 * and properties to the brigadier argument type that parses that argument's text.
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
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.RootCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.properties.StringProperties

/**
 * Builds a brigadier command tree from the command nodes declared by the server.
 */
class CommandResolver_v1_21_4(private val entries: Array<org.geysermc.mcprotocollib.v1_21_4.protocol.data.game.command.CommandNode>) {
    /**
     * Built nodes by entry index; a null slot means that entry has not been resolved yet.
     */
    private val nodes = ObjectArrayList<CommandNode<BasePacketHandler>>()

    init {
        // Grows the list to one null slot per entry, so nodes[index] can be read and written for
        // any valid entry index.
        nodes.size(entries.size)
    }

    /**
     * The properties object is cast to the class matching the parser, so a mismatched pair throws
     * ClassCastException; for example, INTEGER with min 0 and max 10 accepts only 0 through 10.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                val integerProperties = properties as IntegerProperties
                IntegerArgumentType.integer(integerProperties.min, integerProperties.max)
            }
            CommandParser.BOOL -> BoolArgumentType.bool()
            CommandParser.FLOAT -> {
                val floatProp = properties as FloatProperties
                FloatArgumentType.floatArg(floatProp.min, floatProp.max)
            }
            CommandParser.DOUBLE -> {
                val doubleProperties = properties as DoubleProperties
                DoubleArgumentType.doubleArg(doubleProperties.min, doubleProperties.max)
            }
            CommandParser.LONG -> {
                val longProperties = properties as LongProperties
                LongArgumentType.longArg(longProperties.min, longProperties.max)
            }
            CommandParser.STRING -> {
                // The three string modes map one to one onto brigadier's word, greedy and quotable
                // string types.
                when (val stringProp = properties as StringProperties) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                }
            }
            // Entities, profiles and dimensions are read up to the next space, teams and modes as a
            // single unquoted word; the value is not checked against real entities, teams, modes or
            // dimensions.
            CommandParser.ENTITY,
            CommandParser.GAME_PROFILE,
            CommandParser.DIMENSION -> spaceFreeWord()
            CommandParser.TEAM,
            CommandParser.GAMEMODE -> StringArgumentType.word()
            CommandParser.BLOCK_POS,
            CommandParser.VEC3 -> ArgumentType<Vec3D> {
                val d: Vec3D
                // A leading '^' selects the double-valued branch; otherwise all three components
                // are read as numbers or '~' offsets.
                if (it.peek() == '^') {
                    // Only the first '^' is consumed by skip; the next two must appear after
                    // single spaces, so "^1 ^2 ^3" gives Vec3D(1.0, 2.0, 3.0).
                    it.skip()
                    val x = it.readDouble()
                    it.expect(' ')
                    it.expect('^')
                    val y = it.readDouble()
                    it.expect(' ')
                    it.expect('^')
                    val z = it.readDouble()
                    d = Vec3D(x, y, z)
                } else {
                    // Components must be separated by exactly one space, which expect enforces.
                    val x = readCoordinate(it)
                    it.expect(' ')
                    val y = readCoordinate(it)
                    it.expect(' ')
                    val z = readCoordinate(it)
                    d = Vec3D(x, y, z)
                }
                d
            }
            // Reads two integers separated by one space, so "10 -4" gives Pair(10, -4).
            CommandParser.COLUMN_POS -> ArgumentType<Pair<Int, Int>> {
                val x = it.readInt()
                it.expect(' ')
                val y = it.readInt()
                Pair(x, y)
            }
            // Like the column form but with doubles, so "1.5 2" gives Pair(1.5, 2.0).
            CommandParser.VEC2 -> ArgumentType<Pair<Double, Double>> {
                val x = it.readDouble()
                it.expect(' ')
                val y = it.readDouble()
                Pair(x, y)
            }
            CommandParser.MESSAGE -> SignableMessageArgumentType_v1_21_4()
            else -> ArgumentType<Any> {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(it)
            }
        }
    }


    /**
     * Returns the node for an entry, building it on first call; later calls, including those
     * reached through other nodes' children or redirects, reuse the cached node.
     */
    fun resolve(index: Int): CommandNode<BasePacketHandler> {
        var node = nodes[index]

        if (node == null) {
            val entry = entries[index]

            // Root entries become a RootCommandNode with no name, argument type or executor.
            val commandNode = if (entry.type == CommandType.ROOT) { //Is root
                RootCommandNode<BasePacketHandler>()
            } else {
                val argumentBuilder: ArgumentBuilder<BasePacketHandler, *> = if (entry.type == CommandType.ARGUMENT) {
                    val argumentType = getArgumentType(entry.parser, entry.properties)

                    RequiredArgumentBuilder.argument(entry.name, argumentType)
                } else {
                    val builder = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)

                    if (entry.name == "msg") {
                        println("here!")
                    }
                    builder
                }

                // The redirect target is resolved first, because the builder needs the target node
                // before build() creates this one.
                if (entry.redirectIndex.isPresent) {
                    argumentBuilder.redirect(resolve(entry.redirectIndex.asInt))
                }

                if (entry.isExecutable) {
                    // Executable entries get a command that does nothing and returns 0, so
                    // brigadier treats input ending at this node as complete.
                    argumentBuilder.executes { 0 }
                }

                argumentBuilder.build()
            }

            // The node is cached before its children are resolved, so a child list that leads back
            // to this index receives this node instead of building it again.
            nodes[index] = commandNode
            node = commandNode

            for (childIndex in entry.childIndices) {
                val child = resolve(childIndex)
                // Root nodes are never added as children, even when listed among another entry's
                // children.
                if (child is RootCommandNode<*>) continue

                node.addChild(child)
            }
        }

        return node
    }
}
