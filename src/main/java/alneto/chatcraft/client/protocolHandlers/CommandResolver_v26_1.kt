/*
 * Turns a flat array of protocol command nodes into a linked Brigadier command tree, where each
 * node points to others by index into that array. Calls to resolve build one node at a time and
 * cache the result, so each index is built only once. A node's redirect target is resolved before
 * the node is built, and its children are resolved after it is cached. getArgumentType maps each
 * protocol parser and its properties to a Brigadier argument type; position and pair parsers are
 * small inline lambdas. The cache is sized in init so that every index starts out null.
 */
package alneto.chatcraft.client.protocolHandlers

import com.mojang.brigadier.StringReader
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

import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v26_1.protocol.data.game.command.properties.StringProperties

/**
 * The childIndices and redirectIndex values in entries are positions in this same array, so the
 * array order has to stay fixed once the resolver is built.
 */
class CommandResolver_v26_1(
    private val entries: Array<CommandNode>
) {
    /**
     * Runs parallel to entries: slot i holds the built node for entries[i], and null means that
     * entry is not built yet.
     */
    private val nodes = ObjectArrayList<BrigadierCommandNode<BasePacketHandler>>()

    /**
     * Each branch casts properties to the subclass for its parser, so properties that don't match
     * the parser throw ClassCastException; a null parser falls through to the else branch.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                properties as IntegerProperties
                // For example, min -5 and max 5 accept "3" but reject "9" with a Brigadier range
                // error.
                IntegerArgumentType.integer(properties.min,properties.max)
            }
            CommandParser.BOOL -> {
                BoolArgumentType.bool()
            }
            CommandParser.FLOAT -> {
                properties as FloatProperties
                FloatArgumentType.floatArg(properties.min,properties.max)
            }
            CommandParser.DOUBLE -> {
                properties as DoubleProperties
                DoubleArgumentType.doubleArg(properties.min,properties.max)
            }
            CommandParser.LONG -> {
                properties as LongProperties
                LongArgumentType.longArg(properties.min,properties.max)
            }
            CommandParser.STRING -> {
                properties as StringProperties
                // Every StringProperties constant has a branch here, so this inner when needs no
                // else.
                when (properties) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                }
            }
            CommandParser.ENTITY -> {
                // entity selectors are read up to the next space
                spaceFreeWord()
            }
            // Uses the same parser as ENTITY.
            CommandParser.GAME_PROFILE -> {
                spaceFreeWord()
            }
            // Both parsers return a Vec3D of doubles, so a block position comes back as doubles
            // too. For example, "^1 ^2 ^3" skips the first caret, reads 1.0, then expects a space
            // and a caret before each of 2.0 and 3.0.
            CommandParser.BLOCK_POS, CommandParser.VEC3 -> {
                // The caret branch reads three doubles; the other three numbers or '~' offsets.
                // Both return a Vec3D.
                ArgumentType { reader ->
                    if(reader.peek() == '^') {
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
            // Reads two integers split by one space, e.g. "10 -4" gives Pair(10, -4); anything but
            // a single space between them fails in expect.
            CommandParser.COLUMN_POS -> {
                ArgumentType { reader: StringReader ->
                    val x = reader.readInt()
                    reader.expect(' ')
                    val y = reader.readInt()

                    Pair(x, y)
                }
            }
            // Reads two doubles, e.g. "1.5 2" gives Pair(1.5, 2.0).
            CommandParser.VEC2 -> {
                ArgumentType { reader: StringReader ->
                    val x = reader.readDouble()
                    reader.expect(' ')
                    val y = reader.readDouble()
                    Pair(x, y)
                }
            }
            // Brigadier's word() stops at the first character that is not allowed in an unquoted
            // string.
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
                SignableMessageArgumentType_v26_1()
            }
            else -> {
                // Any other parser gets a type that fails on every input, reporting an
                // unknown-command error at the reader's cursor; this means nothing below such an
                // argument can ever be parsed.
                ArgumentType {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                        .createWithContext(it)
                }
            }
        }
    }

    /**
     * Returns the cached node for this index if there is one; otherwise it builds the node, caches
     * it, and resolves its children by calling itself recursively.
     */
    fun resolve(index: Int): BrigadierCommandNode<BasePacketHandler> {
        val existing = nodes[index]
        if (existing != null) {
            return existing
        } else {
            val entry = entries[index]
            
            // A root node is made directly without a builder, so redirect and executable flags are
            // never applied to a root entry.
            val node = if (entry.type == CommandType.ROOT) {
                RootCommandNode<BasePacketHandler>()
            } else {
                val builder: ArgumentBuilder<BasePacketHandler, *> = 
                if(entry.type == CommandType.ARGUMENT) {
                    val argumentType = getArgumentType(entry.parser, entry.properties)
                    RequiredArgumentBuilder.argument<BasePacketHandler, Any>(entry.name, argumentType as? ArgumentType<Any>)
                } else {
                    val literal = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
                    if(entry.name == "msg") { 
                        println("here!")   
                    }
                    literal
                }
                // A redirect is set on the builder, so its target has to be resolved before
                // build() is called.
                if (entry.redirectIndex.isPresent) {
                    builder.redirect(this.resolve(entry.redirectIndex.asInt))
                }

                // Attaching a command lets Brigadier accept input that ends at this node; the
                // command itself returns 0.
                if (entry.isExecutable) {
                    builder.executes { ctx ->
                        0
                    }
                }

                builder.build()
            }

            // stored before its children are resolved so that cyclic references find it
            nodes[index] = node

            // Children are resolved depth-first, and each one lands in the cache before its own
            // children are resolved.
            node.loadChildren(this, entry.childIndices)

            return node
        }
    }

    /**
     * A child that resolves to a root node is skipped, because Brigadier's addChild throws for a
     * root child. If a child has the same name as an existing one, Brigadier merges it into that
     * node.
     */
    private fun BrigadierCommandNode<BasePacketHandler>.loadChildren(resolver: CommandResolver_v26_1, children: IntArray) {
        for (i in children) {
            val child = resolver.resolve(i)
            if (child !is RootCommandNode<*>) {
                this.addChild(child)
            }
        }
    }

    /**
     * fastutil's size(n) fills the list with nulls; without it, nodes[index] in resolve would
     * throw IndexOutOfBoundsException.
     */
    init {
        nodes.size(entries.size)
    }
}
