/*
 * Builds a Brigadier command tree from the flat array of protocol command nodes, so that typed
 * command text can be parsed against the server's command layout. resolve turns an array index
 * into a Brigadier node and calls itself for redirect targets and child indices. It caches each
 * result in nodes, so an entry reached from several parents becomes one shared instance. For
 * argument entries, getArgumentType maps the protocol parser and its properties to a Brigadier
 * ArgumentType. The constructor sizes the cache to the entry count, so resolve can be called with
 * any valid index.
 */
package alneto.chatcraft.client.protocolHandlers

import com.github.steveice10.mc.v1_20.protocol.data.game.command.CommandNode
import com.github.steveice10.mc.v1_20.protocol.data.game.command.CommandParser
import com.github.steveice10.mc.v1_20.protocol.data.game.command.CommandType
import com.github.steveice10.mc.v1_20.protocol.data.game.command.properties.CommandProperties
import com.github.steveice10.mc.v1_20.protocol.data.game.command.properties.DoubleProperties
import com.github.steveice10.mc.v1_20.protocol.data.game.command.properties.FloatProperties
import com.github.steveice10.mc.v1_20.protocol.data.game.command.properties.IntegerProperties
import com.github.steveice10.mc.v1_20.protocol.data.game.command.properties.LongProperties
import com.github.steveice10.mc.v1_20.protocol.data.game.command.properties.StringProperties
import com.mojang.brigadier.ImmutableStringReader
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

/**
 * Child and redirect indices inside each entry are positions in entries, which resolve follows
 * recursively.
 */
class CommandResolver_v1_20(private val entries: Array<CommandNode>) {
    /**
     * Holds one slot per entry, and a slot stays null until resolve builds that entry.
     */
    private val nodes: ObjectArrayList<BrigadierCommandNode<BasePacketHandler>> = ObjectArrayList<BrigadierCommandNode<BasePacketHandler>>()

    init {
        // Growing the list with size() fills it with nulls, so get(index) in resolve returns null
        // for entries not yet built instead of throwing.
        this.nodes.size(entries.size)
    }

    /**
     * Numeric and string parsers need properties of the matching properties class, because the
     * cast fails for any other value, null included; other parsers ignore properties.
     */
    fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
        when (parser) {
            CommandParser.INTEGER -> {
                val integerProperties = properties as IntegerProperties
                return IntegerArgumentType.integer(integerProperties.min, integerProperties.max)
            }

            CommandParser.BOOL -> {
                return BoolArgumentType.bool()
            }

            CommandParser.FLOAT -> {
                val floatProp = properties as FloatProperties
                return FloatArgumentType.floatArg(floatProp.min, floatProp.max)
            }

            CommandParser.DOUBLE -> {
                val doubleProperties = properties as DoubleProperties
                return DoubleArgumentType.doubleArg(doubleProperties.min, doubleProperties.max)
            }

            CommandParser.LONG -> {
                val longProperties = properties as LongProperties
                return LongArgumentType.longArg(longProperties.min, longProperties.max)
            }

            CommandParser.STRING -> {
                val stringProp = properties as StringProperties

                // The when covers every StringProperties constant: word() stops at the first
                // space, greedyString() takes the rest of the input, and string() also accepts a
                // quoted phrase.
                return when (stringProp) {
                    StringProperties.SINGLE_WORD -> StringArgumentType.word()
                    StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
                    StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
                }
            }

            // These arguments are taken up to the next space with no further checks.
            CommandParser.ENTITY -> return spaceFreeWord()
            CommandParser.GAME_PROFILE -> return spaceFreeWord()
            // Caret input reads doubles, so "^1 ^2 ^3" gives Vec3D(1.0, 2.0, 3.0). Any other input
            // reads three numbers or '~' offsets.
            CommandParser.BLOCK_POS, CommandParser.VEC3 -> return ArgumentType<Vec3D> { stringReader ->
                val d: Vec3D
                // '^' prefix: three caret-prefixed doubles, otherwise three plain or '~' numbers
                if (stringReader.peek() == '^') {
                    // Only the first '^' is consumed here; the later ones must be matched by
                    // expect, so "^1 2 ^3" throws a CommandSyntaxException at the second
                    // component.
                    stringReader.skip()
                    val x = stringReader.readDouble()
                    stringReader.expect(' ')
                    stringReader.expect('^')
                    val y = stringReader.readDouble()
                    stringReader.expect(' ')
                    stringReader.expect('^')
                    val z = stringReader.readDouble()
                    d = Vec3D(x, y, z)
                } else {
                    // Each component is read by readCoordinate, and the components are separated
                    // by exactly one space.
                    val x = readCoordinate(stringReader)
                    stringReader.expect(' ')
                    val y = readCoordinate(stringReader)
                    stringReader.expect(' ')
                    val z = readCoordinate(stringReader)
                    d = Vec3D(x, y, z)
                }
                d
            }

            // Reads two integers separated by one space, so "10 -5" gives Pair(10, -5).
            CommandParser.COLUMN_POS -> return ArgumentType<Pair<Int, Int>> { stringReader ->
                val x = stringReader.readInt()
                stringReader.expect(' ')
                val y = stringReader.readInt()
                Pair(x, y)
            }

            // Same layout as COLUMN_POS but with doubles, so "1.5 -2" gives Pair(1.5, -2.0).
            CommandParser.VEC2 -> return ArgumentType<Pair<Double, Double>> { stringReader ->
                val x = stringReader.readDouble()
                stringReader.expect(' ')
                val y = stringReader.readDouble()
                Pair(x, y)
            }


            // Brigadier's word() accepts only unquoted-safe characters, so a team name containing
            // other symbols fails to parse.
            CommandParser.TEAM, CommandParser.GAMEMODE -> return StringArgumentType.word()
            CommandParser.DIMENSION -> return spaceFreeWord()
            CommandParser.MESSAGE -> return SignableMessageArgumentType_v1_20()
            // Unsupported parsers always fail to parse
            else -> return object : ArgumentType<Any?> {
                override fun parse(stringReader: StringReader?): Any? {
                    // The reader is passed as context, so the error points at the current cursor
                    // position; a node using such a parser can never match input.
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(stringReader as ImmutableStringReader?)
                }
            }
        }
    }

    /**
     * Returns the cached node when one exists; otherwise it builds the node, caches it and
     * attaches its children.
     */
    fun resolve(index: Int): BrigadierCommandNode<BasePacketHandler> {
        var node = this.nodes.get(index)

        if (node == null) {
            val entry: CommandNode = this.entries.get(index)

            // A root entry becomes a bare RootCommandNode, which has no name, parser or executor.
            if (entry.getType() === CommandType.ROOT) {
                node = RootCommandNode<BasePacketHandler>()
            } else {
                val argumentBuilder: ArgumentBuilder<BasePacketHandler, *>

                if (entry.getType() === CommandType.ARGUMENT) {
                    // The cast is needed because getArgumentType returns a star-projected type
                    // that the builder cannot accept directly.
                    argumentBuilder = RequiredArgumentBuilder.argument<BasePacketHandler, Any?>(
                        entry.getName(),
                        getArgumentType(entry.getParser(), entry.getProperties()) as ArgumentType<Any?>?
                    )
                } else {
                    argumentBuilder = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.getName())

                    if(entry.name == "msg"){
                        println("here!")
                    }
                }

                if (entry.getRedirectIndex().isPresent) {
                    // The redirect target is resolved before this node is cached, so a redirect
                    // chain leading back to this same entry would recurse without end.
                    argumentBuilder.redirect(this.resolve(entry.getRedirectIndex().asInt))
                }

                if (entry.isExecutable) {
                    // The no-op command returning 0 marks this node as a point where a complete
                    // command may end, and running it does nothing.
                    argumentBuilder.executes { context -> 0 }
                }

                node = argumentBuilder.build() as BrigadierCommandNode<BasePacketHandler>
            }

            // Caching before the children are resolved means that a child list leading back to
            // this entry gets this instance instead of recursing again.
            this.nodes.set(index, node)

            for (childIndex in entry.getChildIndices()) {
                val child = resolve(childIndex)
                // A root entry listed as a child is skipped, because a root node cannot be
                // attached under another node.
                if (child !is RootCommandNode<*>) {
                    node.addChild(child)
                }
            }
        }

        return node
    }
}
