/*
 * Turns the flat command-node array sent by a server into a Brigadier command tree whose nodes use
 * BasePacketHandler as their source type. The array is given once to the constructor, and resolve
 * is then called with an index. Resolve builds each entry the first time it is asked for, caches
 * it in nodes, and recurses into its redirect target and its children. getArgumentType supplies
 * the Brigadier argument type for each argument entry from its parser and properties. Executable
 * nodes get a callback that only returns 0, so the tree parses and checks input without acting on
 * it.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.CommandNode
import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.CommandParser
import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.CommandType
import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.properties.CommandProperties
import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.properties.DoubleProperties
import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.properties.FloatProperties
import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.properties.IntegerProperties
import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.properties.LongProperties
import com.github.steveice10.mc.v1_19_3.protocol.data.game.command.properties.StringProperties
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
 * Entries are indexed by the same integers that they use for their child and redirect references.
 */
class CommandResolver_v1_19_3(private val entries: Array<CommandNode>) {
    /**
     * Holds one slot per entry, filled with null by size(); a null slot means that entry has not
     * been resolved yet.
     */
    private val nodes = ObjectArrayList<com.mojang.brigadier.tree.CommandNode<BasePacketHandler>>().apply { size(entries.size) }

    /**
     * Picks the Brigadier type that matches the wire parser. Any parser not listed, including a
     * null parser, gets a type whose parse always throws an unknown-command error, so input can
     * never match that argument. Each numeric branch casts properties to its own subclass, so
     * properties must be the matching kind or the cast throws ClassCastException.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> = when (parser) {
        CommandParser.INTEGER -> {
            properties as IntegerProperties
            // The server's bounds pass straight through, so with min 1 and max 64 the input 65
            // fails parsing.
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
        // The when covers all three StringProperties values, so it needs no else branch.
        CommandParser.STRING -> when(properties as StringProperties) {
            StringProperties.SINGLE_WORD -> StringArgumentType.word()
            StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
            StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
        }
        // Entity and game profile selectors are read up to the next space.
        CommandParser.ENTITY -> spaceFreeWord()
        CommandParser.GAME_PROFILE -> spaceFreeWord()
        // Three local '^' coordinates or three numbers, '~' relative ones too.
        CommandParser.BLOCK_POS -> { ArgumentType<Vec3D> VEC3@{ reader ->
            val x: Double
            val y: Double
            val z: Double
            // With a leading '^', every axis must carry its own '^'. For example, "^1 ^0 ^-2"
            // gives Vec3D(1.0, 0.0, -2.0), with the values kept as plain offsets, while "^1 ~0 5"
            // fails at the second expect('^').
            if(reader.peek() == '^') {
                reader.skip()
                x = reader.readDouble()
                reader.expect(' ')
                reader.expect('^')
                y = reader.readDouble()
                reader.expect(' ')
                reader.expect('^')
                z = reader.readDouble()
                return@VEC3 Vec3D(x, y, z)
            }else {
                // Without a leading '^', each axis goes through readCoordinate, and the axes must
                // be separated by exactly one space because expect(' ') checks a single character.
                x = readCoordinate(reader)
                reader.expect(' ')
                y = readCoordinate(reader)
                reader.expect(' ')
                z = readCoordinate(reader)
                return@VEC3 Vec3D(x, y, z)
            } }
        }
        // Accepts the same syntax as BLOCK_POS and produces a Vec3D the same way, returning once
        // after the branch.
        CommandParser.VEC3 -> { ArgumentType<Vec3D> VEC3@{ reader ->
            val x: Double
            val y: Double
            val z: Double
            if(reader.peek() == '^') {
                reader.skip()
                x = reader.readDouble()
                reader.expect(' ')
                reader.expect('^')
                y = reader.readDouble()
                reader.expect(' ')
                reader.expect('^')
                z = reader.readDouble()
            }else {
                x = readCoordinate(reader)
                reader.expect(' ')
                y = readCoordinate(reader)
                reader.expect(' ')
                z = readCoordinate(reader)
            }

            return@VEC3 Vec3D(x, y, z)
            } }
        // Reads two integers separated by one space, so "10 -4" becomes Pair(10, -4); a decimal
        // such as "1.5" fails in readInt.
        CommandParser.COLUMN_POS -> {
            ArgumentType<Pair<Int, Int>> COLUMN@{ reader ->
                val x = reader.readInt()
                reader.expect(' ')
                val y = reader.readInt()
                return@COLUMN Pair(x, y)
            }
        }
        // Uses the same layout with doubles, so "1.5 -2" becomes Pair(1.5, -2.0).
        CommandParser.VEC2 -> {
            ArgumentType<Pair<Double, Double>> VEC2@{reader ->
                val x = reader.readDouble()
                reader.expect(' ')
                val y = reader.readDouble()
                return@VEC2 Pair(x, y)
            }
        }
        // Teams and modes are read as one word, dimensions up to the next space; the value is not
        // checked against any known teams, modes or dimensions.
        CommandParser.TEAM, CommandParser.GAMEMODE -> StringArgumentType.word()
        CommandParser.DIMENSION -> spaceFreeWord()
        CommandParser.MESSAGE -> SignableMessageArgumentType_v1_19_3()
        else -> ArgumentType<Any> { reader ->
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader)
        }
    }

    /**
     * Resolve a node into a command node.
     */
    fun resolve(index: Int): com.mojang.brigadier.tree.CommandNode<BasePacketHandler> {
        var node = nodes[index]

        if(node == null) {
            val entry = entries[index]
            // A ROOT entry becomes a fresh RootCommandNode with no name, argument type or
            // callback.
            val commandNode = if (entry.type == CommandType.ROOT) {
                RootCommandNode<BasePacketHandler>()
            } else {
                val argumentBuilder: ArgumentBuilder<BasePacketHandler, *> =
                    if (entry.type == CommandType.ARGUMENT) {
                        val argumentType = getArgumentType(entry.parser, entry.properties)
                        RequiredArgumentBuilder.argument(entry.name, argumentType)
                    } else {
                        val builder = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
                        if(entry.name == "msg") {
                            println("here!")
                        }
                        builder
                    }

                // A redirectIndex of 0 is read as no redirect, so entry 0 is never used as a
                // redirect target.
                if (entry.redirectIndex != 0) {
                    argumentBuilder.redirect(resolve(entry.redirectIndex))
                }
                if (entry.isExecutable) {
                    // Giving the node a command lets Brigadier accept input that ends here as a
                    // complete command.
                    argumentBuilder.executes { _ -> 0 }
                }
                argumentBuilder.build()
            }

            // The node is cached before its children are resolved, so a child list that leads back
            // to this index gets this node instead of building it again.
            nodes[index] = commandNode
            node = commandNode

            // Children are attached in the order they appear in childIndices.
            for (childIndex in entry.childIndices) {
                val child = resolve(childIndex)

                //Prevents from adding the root node to the children.
                if (child !is RootCommandNode) {
                    node.addChild(child)
                }
            }
        }

        return node
    }
}
