/*
 * Turns a flat array of protocol command entries into a Brigadier command tree whose source type
 * is BasePacketHandler. Callers ask resolve for an index, and it builds that entry's node on first
 * use, then builds its redirect target and children by recursing on their indices. Built nodes are
 * cached in the nodes list, so each entry becomes one shared node no matter how many parents point
 * to it. getArgumentType turns each argument entry's parser id and properties into the Brigadier
 * argument type for that node.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.CommandNode
import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.CommandParser
import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.CommandType
import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.properties.CommandProperties
import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.properties.DoubleProperties
import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.properties.FloatProperties
import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.properties.IntegerProperties
import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.properties.LongProperties
import com.github.steveice10.mc.v1_20_4.protocol.data.game.command.properties.StringProperties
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
import com.mojang.brigadier.tree.CommandNode as BrigadierCommandNode
import com.mojang.brigadier.tree.RootCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

class CommandResolver_v1_20_4(private val entries: Array<CommandNode>) {
    /**
     * Slot i caches the built node for entries[i], and it holds null until resolve first builds
     * that entry.
     */
    private val nodes: ObjectArrayList<BrigadierCommandNode<BasePacketHandler>> = ObjectArrayList<BrigadierCommandNode<BasePacketHandler>>()
    init {
        // size(n) on a fastutil ObjectArrayList pads the list with nulls, so nodes[index] returns
        // null for an unbuilt entry instead of throwing IndexOutOfBoundsException.
        nodes.size(entries.size)
    }

    /**
     * A null parser falls through to the else branch, like any parser not listed. Each listed
     * numeric or string parser casts properties to its own properties class, so a mismatched or
     * null properties object throws ClassCastException or NullPointerException here.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        return when (parser) {
            CommandParser.INTEGER -> {
                properties as IntegerProperties
                IntegerArgumentType.integer(properties.getMin(), properties.getMax())
            }
            CommandParser.BOOL -> {
                BoolArgumentType.bool()
            }
            CommandParser.FLOAT -> {
                properties as FloatProperties
                FloatArgumentType.floatArg(properties.getMin(), properties.getMax())
            }
            CommandParser.DOUBLE -> {
                properties as DoubleProperties
                DoubleArgumentType.doubleArg(properties.getMin(), properties.getMax())
            }
            CommandParser.LONG -> {
                properties as LongProperties
                LongArgumentType.longArg(properties.getMin(), properties.getMax())
            }
            CommandParser.STRING -> {
                properties as StringProperties
                // Matching every StringProperties constant makes this when exhaustive, so it can
                // stand as the branch's value with no else.
                when (properties) {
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
            // A single space-free token is accepted, so input containing spaces stops at the
            // first space.
            CommandParser.ENTITY -> {
                spaceFreeWord()
            }
            CommandParser.GAME_PROFILE -> {
                spaceFreeWord()
            }
            CommandParser.BLOCK_POS -> {
                // Takes either three caret-prefixed doubles or three readCoordinate values, with
                // one space between each. For example, "^1.5 ^0 ^-2" yields Vec3D(1.5, 0.0, -2.0).
                // The carets are dropped, so the result is plain numbers.
                ArgumentType<Vec3D> { reader ->
                    if (reader.peek() == '^') {
                        // Only the first caret is consumed here. The second and third carets are
                        // each required by expect right after their separating space.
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
                        // Whether the caret form is used depends only on the first character, so
                        // "^1 2 3" fails when expect('^') meets '2'.
                        val x = readCoordinate(reader)
                        reader.expect(' ')
                        val y = readCoordinate(reader)
                        reader.expect(' ')
                        val z = readCoordinate(reader)

                        Vec3D(x, y, z)
                    }
                }
            }
            // Parses the same way as BLOCK_POS and also yields a Vec3D.
            CommandParser.VEC3 -> {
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
            CommandParser.TEAM -> {
                StringArgumentType.word()
            }
            CommandParser.COLUMN_POS -> {
                // Reads two integers separated by exactly one space. For example, "10 -4" yields
                // Pair(10, -4), and "10  -4" fails at the second space.
                ArgumentType<Pair<Int, Int>> { reader ->
                    val x = reader.readInt()
                    reader.expect(' ')
                    val y = reader.readInt()

                    Pair(x, y)
                }
            }
            CommandParser.VEC2 -> {
                // Same layout as COLUMN_POS but with doubles. For example, "1.5 2" yields
                // Pair(1.5, 2.0).
                ArgumentType<Pair<Double, Double>> { reader ->
                    val x = reader.readDouble()
                    reader.expect(' ')
                    val y = reader.readDouble()

                    Pair(x, y)
                }
            }
            CommandParser.MESSAGE -> {
                SignableMessageArgumentType_v1_20_4()
            }
            CommandParser.GAMEMODE -> {
                StringArgumentType.word()
            }
            CommandParser.DIMENSION -> {
                spaceFreeWord()
            }
            else -> {
                // Unsupported parsers reject any input
                ArgumentType<Nothing> { reader ->  throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader) }
            }
        }
    }

    /**
     * Gives back the cached node when one exists. Otherwise it builds a RootCommandNode, an
     * argument node or a literal node from the entry, stores it, then resolves and attaches the
     * children.
     */
    fun resolve(index: Int): BrigadierCommandNode<BasePacketHandler> {
        var node = nodes[index]
        if (node == null) {
            val entry = entries[index]

            node = if (entry.getType() == CommandType.ROOT) {
                RootCommandNode<BasePacketHandler>()
            } else {
               val argumentBuilder = if (entry.getType() == CommandType.ARGUMENT) {
                   val argumentType = getArgumentType(entry.getParser(), entry.getProperties())
                   // getArgumentType returns ArgumentType<*>, so the unchecked cast is needed
                   // before RequiredArgumentBuilder.argument will take it.
                   RequiredArgumentBuilder.argument<BasePacketHandler, Any>(entry.getName(), argumentType as ArgumentType<Any>)
                } else {
                    LiteralArgumentBuilder.literal<BasePacketHandler>(entry.getName()).apply {
                        if (entry.getName() == "msg") {
                            println("here!")
                        }
                    }
                }

                // The redirect target is resolved before build(), because the builder must hold a
                // finished node.
                if (entry.getRedirectIndex().isPresent()) {
                    argumentBuilder.redirect(resolve(entry.getRedirectIndex().asInt))
                }

                if (entry.isExecutable()) {
                    // The command returns 0 and does nothing else. It only marks the node as
                    // executable, so Brigadier treats input that ends at this node as complete.
                    argumentBuilder.executes {
                        0
                    }
                }

                argumentBuilder.build()
            }

            // The node is cached before the children are resolved, so any later resolve of this
            // index, including one reached through the children, returns this node instead of
            // building it again.
            nodes[index] = node

            for (childIndex in entry.getChildIndices()) {
                val child = resolve(childIndex)

                // Children that resolve to root nodes are skipped, so a root entry listed as a
                // child is never attached under another node.
                if (child !is RootCommandNode<*>) {
                    node.addChild(child)
                }
            }
        }
        return node
    }
}
