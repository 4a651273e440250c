/*
 * Turns an array of protocol command-graph entries into a Brigadier command tree whose nodes carry
 * BasePacketHandler as their source type. resolve builds the node for one entry index and follows
 * its redirect and child indices recursively. Each finished node is stored in a cache that has one
 * slot per entry, so every entry becomes at most one node even when several parents share it.
 * getArgumentType converts an entry's parser and properties into the Brigadier argument type that
 * a required-argument node uses to parse input.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.CommandNode
import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.CommandParser
import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.CommandType
import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.properties.CommandProperties
import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.properties.DoubleProperties
import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.properties.FloatProperties
import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.properties.IntegerProperties
import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.properties.LongProperties
import com.github.steveice10.mc.v1_19_4.protocol.data.game.command.properties.StringProperties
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

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

/**
 * Redirect and child indices inside each entry are positions in entries, and the same index
 * addresses the matching slot in nodes.
 */
class CommandResolver_v1_19_4(private val entries: Array<CommandNode>) {

    /**
     * Padded with nulls to entries.size, so any valid index can be read or set, and null marks an
     * entry that has not been resolved yet.
     */
    private val nodes = ObjectArrayList<com.mojang.brigadier.tree.CommandNode<BasePacketHandler>?>()
        .apply { size(entries.size) }

    /**
     * The parser chooses the branch, and properties must be the matching subclass, otherwise the
     * cast throws. For numeric parsers min and max become inclusive Brigadier bounds, so with min
     * 0 and max 10 the input "11" is rejected. A null parser falls through to the rejecting type
     * at the end.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?) : ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                val integerProperties = properties as IntegerProperties
                IntegerArgumentType.integer(
                    integerProperties.min,
                    integerProperties.max
                )
            }
            CommandParser.BOOL -> BoolArgumentType.bool()
            CommandParser.FLOAT -> {
                val floatProp = (properties as FloatProperties)
                FloatArgumentType.floatArg(
                    floatProp.min,
                    floatProp.max
                )
            }
            CommandParser.DOUBLE -> {
                val doubleProperties = (properties as DoubleProperties)
                DoubleArgumentType.doubleArg(
                    doubleProperties.min,
                    doubleProperties.max
                )
            }
            CommandParser.LONG -> {
                val longProperties = (properties as LongProperties)
                LongArgumentType.longArg(
                    longProperties.min,
                    longProperties.max
                )
            }
            CommandParser.STRING -> {
                val stringProp = properties as StringProperties
                // The when covers every StringProperties value, so its result is the argument
                // type.
                when(stringProp) {
                    // word() takes one unquoted word, greedyString() takes the rest of the input
                    // and string() takes a word or a quoted phrase.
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
            // The value is read up to the next space and not checked against any entity.
            CommandParser.ENTITY -> {
                spaceFreeWord()
            }
            CommandParser.GAME_PROFILE -> {
                spaceFreeWord()
            }
            CommandParser.BLOCK_POS, CommandParser.VEC3 -> {
                // Input starting with '^' is read as three doubles, anything else as three numbers
                // or '~' offsets, so "1 2 3" gives Vec3D(1, 2, 3).
                ArgumentType<Vec3D> { reader ->
                    if (reader.peek() == '^') {
                        // Skips the leading '^'. Each later component must start with its own '^'.
                        // expect(' ') needs at least one space, and skipWhitespace takes any extra
                        // spaces, so "^1  ^2 ^3" gives Vec3D(1, 2, 3).
                        reader.skip()
                        val x: Double = reader.readDouble()
                        reader.expect(' ')
                        reader.skipWhitespace() // ignore duplicate spaces
                        reader.expect('^')
                        val y: Double = reader.readDouble()
                        reader.expect(' ')
                        reader.skipWhitespace() // ignore duplicate spaces
                        reader.expect('^')
                        val z: Double = reader.readDouble()
                        Vec3D(x, y, z)
                    } else {
                        val x: Double = readCoordinate(reader)
                        reader.expect(' ')
                        reader.skipWhitespace() // ignore duplicate spaces
                        val y: Double = readCoordinate(reader)
                        reader.expect(' ')
                        reader.skipWhitespace() // ignore duplicate spaces
                        val z: Double = readCoordinate(reader)
                        Vec3D(
                            x,
                            y,
                            z
                        )
                    }
                }
            }
            CommandParser.COLUMN_POS -> {
                // Reads two integers with no '~' or '^' forms, so "4 -7" gives Pair(4, -7).
                ArgumentType<Pair<Int, Int>> { reader ->
                    val x: Int = reader.readInt()
                    reader.expect(' ')
                    reader.skipWhitespace() // ignore duplicate spaces
                    val y: Int = reader.readInt()

                    Pair(x, y)
                }

            }
            CommandParser.VEC2 -> {
                // Reads two plain doubles, so "1.5 2" gives Pair(1.5, 2.0).
                ArgumentType<Pair<Double, Double>> { reader ->
                    val x: Double = reader.readDouble()
                    reader.expect(' ')
                    reader.skipWhitespace() // ignore duplicate spaces
                    val y: Double = reader.readDouble()

                    Pair(x, y)
                }
            }
            // Team and game mode names are read as one unquoted word, without checking them
            // against known values.
            CommandParser.TEAM -> {
                StringArgumentType.word()
            }
            CommandParser.GAMEMODE -> {
                StringArgumentType.word()
            }
            CommandParser.DIMENSION -> {
                spaceFreeWord()
            }
            CommandParser.MESSAGE -> {
                SignableMessageArgumentType_v1_19_4()
            }
            else -> {
                // unsupported parsers reject any input
                ArgumentType<Any> { reader ->
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader)
                }
            }
        }
    }
    
    /**
     * Returns the cached node when there is one, otherwise builds it. Building can recurse into
     * the redirect target and the children, and each of them is cached in turn.
     */
    fun resolve(index: Int): com.mojang.brigadier.tree.CommandNode<BasePacketHandler> {
        var node = nodes.get(index)

        if (node == null) {
            val entry: CommandNode = entries.get(index)

            // A root entry gets a new empty RootCommandNode with no name, redirect or command.
            node = if (entry.type === CommandType.ROOT) {
                RootCommandNode<BasePacketHandler>()
            } else {

                // ARGUMENT entries become required arguments parsed by the mapped type, and every
                // other non-root entry becomes a literal that matches its name exactly.
                val argumentBuilder: ArgumentBuilder<BasePacketHandler, *> = if (entry.type === CommandType.ARGUMENT) {

                    val argumentType: ArgumentType<*> = getArgumentType(entry.parser, entry.properties)
                    RequiredArgumentBuilder.argument(entry.name, argumentType)


                } else {

                    if (entry.name == "msg")
                        println("here!")

                    LiteralArgumentBuilder.literal(entry.name)
                }

                // The redirect target has to exist before build(), because the builder holds the
                // node object itself and not an index.
                if (entry.getRedirectIndex().isPresent) {
                    argumentBuilder.redirect(resolve(entry.getRedirectIndex().getAsInt()))
                }

                // A constant command returning 0 lets Brigadier treat this node as a complete,
                // executable command.
                if (entry.isExecutable) {
                    argumentBuilder.executes { 0 }
                }
                argumentBuilder.build()
            }

            // Storing the node before its children are resolved means that a child path leading
            // back to this index gets this node and does not rebuild it.
            nodes.set(index, node)

            // Children are attached in the order listed. If Brigadier's addChild meets a name that
            // already exists, it merges the new child into the existing one.
            for (childIndex in entry.childIndices) {
                val child = resolve(childIndex)
                if (child !is RootCommandNode) { // root nodes are never attached as children
                    node.addChild(child)
                }
            }
        }

        return node
    }
}
