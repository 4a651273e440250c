/*
 * Rebuilds a Brigadier command tree, typed on BasePacketHandler, from the flat array of protocol
 * command node entries, so command text can be parsed locally. resolve turns an entry index into a
 * Brigadier node: it caches each result in nodes, uses pending to detect redirect loops, and
 * recurses into redirect targets and then children. getArgumentType maps each protocol parser and
 * its properties to the ArgumentType that argument nodes use. Calling resolve on an index builds
 * that node and every node reachable from it.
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

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_21_7.protocol.data.game.command.properties.StringProperties

/**
 * Redirect and child indices stored in the entries are positions in this same array, and resolve
 * checks each index against its bounds.
 */
class CommandResolver_v1_21_7(private val entries: Array<CommandNode>) {
    /**
     * Cache with one slot per entry; a slot stays null until resolve builds that entry, after
     * which the same node object is returned.
     */
    private val nodes = ObjectArrayList<com.mojang.brigadier.tree.CommandNode<BasePacketHandler>>()
    /**
     * True only while an entry's builder is being prepared, which is the window in which its
     * redirect target is resolved.
     */
    private val pending = BooleanArray(entries.size)

    init {
        // Grows the list to the entry count and fills it with nulls, so any index can be read or
        // set in any order.
        nodes.size(entries.size)
    }

    /**
     * The properties are cast to the class that matches the parser, so a mismatched pair throws
     * ClassCastException; a null or unlisted parser falls to the else branch.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> = when (parser) {
        CommandParser.STRING -> when (properties as StringProperties) {
            StringProperties.SINGLE_WORD -> StringArgumentType.word()
            StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
            StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
        }

        CommandParser.BOOL -> BoolArgumentType.bool()

        CommandParser.DOUBLE -> with(properties as DoubleProperties) {
            DoubleArgumentType.doubleArg(min, max)
        }

        CommandParser.FLOAT -> with(properties as FloatProperties) {
            FloatArgumentType.floatArg(min, max)
        }

        CommandParser.INTEGER -> with(properties as IntegerProperties) {
            IntegerArgumentType.integer(min, max)
        }

        CommandParser.LONG -> with(properties as LongProperties) {
            LongArgumentType.longArg(min, max)
        }

        // Reads one word without checking it against known teams or game modes.
        CommandParser.TEAM, CommandParser.GAMEMODE -> StringArgumentType.word()

        CommandParser.ENTITY, CommandParser.GAME_PROFILE, CommandParser.DIMENSION -> spaceFreeWord()

        // Local coordinates (prefixed with '^') are read as doubles, absolute or '~' ones too
        CommandParser.BLOCK_POS, CommandParser.VEC3 -> ArgumentType { reader: StringReader ->
            val x: Double
            val y: Double
            val z: Double
            // With this branch, "^1 ^2 ^3" gives Vec3D(1.0, 2.0, 3.0); once x starts with '^', y
            // and z must too or expect('^') throws.
            if (reader.peek() == '^') {
                reader.skip()
                x = reader.readDouble()
                reader.expect(' ')
                reader.expect('^')
                y = reader.readDouble()
                reader.expect(' ')
                reader.expect('^')
                z = reader.readDouble()
            } else {
                x = readCoordinate(reader)
                reader.expect(' ')
                y = readCoordinate(reader)
                reader.expect(' ')
                z = readCoordinate(reader)
            }
            Vec3D(x, y, z)
        }

        // "4 -7" gives the Pair (4, -7); readInt rejects '~' or a decimal point, so only plain
        // integers parse.
        CommandParser.COLUMN_POS -> ArgumentType { reader: StringReader ->
            val x = reader.readInt()
            reader.expect(' ')
            val y = reader.readInt()
            x to y
        }

        CommandParser.VEC2 -> ArgumentType { reader: StringReader ->
            val x = reader.readDouble()
            reader.expect(' ')
            val y = reader.readDouble()
            x to y
        }

        CommandParser.MESSAGE -> SignableMessageArgumentType_v1_21_7()

        else -> ArgumentType { reader: StringReader -> throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader) }
    }

    fun resolve(index: Int): com.mojang.brigadier.tree.CommandNode<BasePacketHandler> {
        require(index in entries.indices) { "Invalid command node index: $index" }
        var resolved = nodes[index]
        if (resolved == null) {
            // Reaching an index that is still pending means a redirect chain has led back to a
            // node under construction, which would otherwise recurse forever.
            check(!pending[index]) { "Cyclic command node redirect at index $index" }
            pending[index] = true
            val data = entries[index]
            val type = data.type
            val built: com.mojang.brigadier.tree.CommandNode<BasePacketHandler>
            if (type == CommandType.ROOT) {
                built = RootCommandNode()
            } else {
                val argumentBuilder: ArgumentBuilder<BasePacketHandler, *> =
                    if (type == CommandType.ARGUMENT) {
                        val argumentType = this.getArgumentType(data.parser, data.properties)
                        RequiredArgumentBuilder.argument(data.name, argumentType)
                    } else {
                        if (data.name == "msg") {
                            println("here!")
                        }
                        LiteralArgumentBuilder.literal(data.name)
                    }
                if (data.redirectIndex.isPresent) {
                    // The target has to be a built node before this builder is built, so it is
                    // resolved first; any cycle here trips the pending check.
                    argumentBuilder.redirect(this.resolve(data.redirectIndex.asInt))
                }
                if (data.isExecutable) {
                    // The command does nothing and returns 0; this only marks the node as a valid
                    // end of input for the dispatcher.
                    argumentBuilder.executes { _ -> 0 }
                }
                built = argumentBuilder.build()
            }
            // Caching before the children are visited lets a child that points back to this entry
            // get the cached node instead of recursing again.
            nodes[index] = built
            pending[index] = false
            resolved = built
            val childIndices = data.childIndices
            childIndices.forEach { childIndex ->
                val child = resolve(childIndex)
                // A root node is never attached as a child
                if (child !is RootCommandNode<*>) {
                    resolved.addChild(child)
                }
            }
        }
        return resolved

    }
}
