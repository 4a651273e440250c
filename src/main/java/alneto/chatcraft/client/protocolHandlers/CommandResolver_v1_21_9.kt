/*
 * Converts the flat array of protocol command entries for 1.21.9 into a linked brigadier command
 * tree whose source type is BasePacketHandler. resolve builds each entry the first time it is
 * asked for and caches it by index. It resolves redirect targets before building a node and
 * attaches children after the node is cached. getArgumentType turns an argument entry's parser and
 * properties into a brigadier ArgumentType that only has to parse input, so several parsers are
 * covered by plain words or small inline readers. The nodes cache and the building flags are
 * shared by every recursive call on one instance.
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
import com.mojang.brigadier.tree.CommandNode as BrigadierCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_21_9.protocol.data.game.command.properties.StringProperties

/**
 * Indices stored inside entries, such as child and redirect indices, refer to positions in this
 * same array.
 */
class CommandResolver_v1_21_9(private val entries: Array<CommandNode>) {
    // Lazily built brigadier nodes, one slot per protocol entry
    private val nodes = ObjectArrayList<BrigadierCommandNode<BasePacketHandler>>()

    // Entries whose node is currently being built (used to detect redirect loops)
    private val building = BooleanArray(entries.size)

    init {
        // Pads the list with nulls up to entries.size, so get and set work for every valid index
        // and null means the node has not been built yet.
        nodes.size(entries.size)
    }

    fun resolve(index: Int): BrigadierCommandNode<BasePacketHandler> {
        require(index in entries.indices) { "Command node index $index out of range" }
        var node = nodes[index]
        // A cached node is returned as is, so an entry shared by several parents is built only
        // once.
        if (node == null) {
            // building is true only while this entry's own node is being constructed, so this
            // fires when a redirect chain returns to it, e.g. entry 3 redirects to 5, which
            // redirects back to 3.
            check(!building[index]) { "Cyclic command redirect at index $index" }
            building[index] = true
            val entry: CommandNode = entries[index]

            node = if (entry.type == CommandType.ROOT) {
                RootCommandNode<BasePacketHandler>()
            } else {
                // ARGUMENT entries become required arguments and every other non-root type becomes
                // a literal matched by its name.
                val builder: ArgumentBuilder<BasePacketHandler, *> = if (entry.type == CommandType.ARGUMENT) {
                    // getArgumentType returns a star-projected type, but RequiredArgumentBuilder
                    // needs a concrete type parameter.
                    @Suppress("UNCHECKED_CAST")
                    val type = getArgumentType(entry.parser, entry.properties) as ArgumentType<Any>
                    RequiredArgumentBuilder.argument<BasePacketHandler, Any>(entry.name, type)
                } else {
                    val literalBuilder = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
                    if (entry.name == "msg") {
                        println("here!")
                    }
                    literalBuilder
                }

                // The redirect target is resolved before build because the builder takes an
                // already built node; this recursion is what the building flag guards.
                if (entry.redirectIndex.isPresent) {
                    builder.redirect(this.resolve(entry.redirectIndex.asInt))
                }

                // A command that does nothing and returns 0 is enough for brigadier to accept
                // input that ends at this node.
                if (entry.isExecutable) {
                    builder.executes { 0 }
                }

                builder.build()
            }


            // The node is cached and its flag cleared before children are resolved, so a child
            // that points back to an ancestor gets the cached node instead of recursing without
            // end.
            nodes.set(index, node)
            building[index] = false



            for (childIndex in entry.childIndices) {
                val child = this.resolve(childIndex)
                // Root nodes are never attached as children, so a child index that points at a
                // root entry is dropped.
                if(child !is RootCommandNode<*>) {
                    node.addChild(child)
                }
            }
        }

        return node
    }


    /**
     * A null parser falls through to the final branch. properties is cast unchecked to the class
     * each numeric or string parser expects, so a mismatched object throws ClassCastException.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                val integerProperties = properties as IntegerProperties
                // The properties' min and max become brigadier's range check, so with max 10 the
                // input 11 is rejected.
                IntegerArgumentType.integer(integerProperties.min, integerProperties.max)
            }

            CommandParser.BOOL -> {
                BoolArgumentType.bool()
            }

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
                val stringProp = properties as StringProperties
                // The when covers all three StringProperties constants, so it yields a value
                // without an else branch.
                when (stringProp) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                }
            }

            // These arguments are checked only as a single space-free token, not as their own type.
            CommandParser.ENTITY, CommandParser.GAME_PROFILE, CommandParser.DIMENSION -> {
                spaceFreeWord()
            }

            CommandParser.BLOCK_POS, CommandParser.VEC3 -> {
                // BLOCK_POS shares the VEC3 reader, so block positions are also read as doubles
                // into a Vec3D.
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
                        return@ArgumentType Vec3D(x, y, z)
                    } else {
                        // Otherwise three numbers or '~' offsets separated by single spaces are
                        // read, e.g. "10 ~ -3.5".
                        val x = readCoordinate(reader)
                        reader.expect(' ')
                        val y = readCoordinate(reader)
                        reader.expect(' ')
                        val z = readCoordinate(reader)
                        return@ArgumentType Vec3D(x, y, z)
                    }
                }
            }

            CommandParser.COLUMN_POS -> {
                // Takes two integers separated by exactly one space, e.g. "5 -7" gives Pair(5,
                // -7).
                ArgumentType<Pair<Int, Int>> { reader ->
                    val x = reader.readInt()
                    reader.expect(' ')
                    val y = reader.readInt()
                    return@ArgumentType Pair(x, y)
                }
            }

            CommandParser.VEC2 -> {
                // Takes two doubles separated by exactly one space, e.g. "1.5 -2" gives Pair(1.5,
                // -2.0).
                ArgumentType<Pair<Double, Double>> { reader ->
                    val x = reader.readDouble()
                    reader.expect(' ')
                    val y = reader.readDouble()
                    return@ArgumentType Pair(x, y)
                }
            }

            CommandParser.TEAM, CommandParser.GAMEMODE -> {
                // Team and game mode names are read as one unquoted word, without checking them
                // against known values.
                StringArgumentType.word()
            }

            CommandParser.MESSAGE -> {
                SignableMessageArgumentType_v1_21_9()
            }

            else -> {
                // Unsupported parsers reject any input
                ArgumentType<Any> { reader ->
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader)
                }
            }
        }
    }
}
