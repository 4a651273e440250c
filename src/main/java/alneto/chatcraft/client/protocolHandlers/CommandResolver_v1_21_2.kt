/*
 * Builds a Brigadier command tree from a flat array of protocol command nodes, turning each
 * protocol parser into a Brigadier argument type. resolve(index) builds nodes on demand, memoizing
 * them by index in nodes, so each entry becomes at most one Brigadier node. A node's redirect
 * target is resolved before the node itself is built. The node is then cached, and only after that
 * are its children resolved, so a child index that points back to it reuses the cached node.
 * Executable nodes get a command that returns 0, so the tree can accept inputs without running
 * anything locally.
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
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.tree.RootCommandNode
import com.mojang.brigadier.tree.CommandNode as BrigadierCommandNode

import it.unimi.dsi.fastutil.objects.ObjectArrayList

import alneto.chatcraft.client.BasePacketHandler
import alneto.chatcraft.client.data.Vec3D

import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_21_2.protocol.data.game.command.properties.StringProperties

/**
 * Utility class for resolving command nodes.
 *
 * @param entries command nodes
 */
class CommandResolver_v1_21_2(private val entries: Array<CommandNode>) {
  /**
   * Presized so that every slot starts as null, which resolve reads as "not built yet" and which
   * lets it index by entry position.
   */
  private val nodes = ObjectArrayList<BrigadierCommandNode<BasePacketHandler>>().apply { size(entries.size) }

  /**
   * Returns brigadier [ArgumentType]s matching the MCPL [CommandParser].
   *
   * @param parser the command parser
   * @param properties the command properties
   * @return the argument type
   */
  fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> {
    // The casts assume that properties matches the parser's kind, so a null or mismatched value
    // makes the cast throw. Any parser not listed here falls to the final branch, whose type
    // rejects every input as an unknown command.
    return when (parser) {
      CommandParser.INTEGER -> {
        val integerProperties = properties as IntegerProperties
        // The protocol's min and max become Brigadier's range check, so integer(0, 10) rejects
        // "11" with a syntax error.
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
        val stringProp = properties as StringProperties
        // Covers every StringProperties constant, so the when needs no else.
        when (stringProp) {
          StringProperties.SINGLE_WORD -> StringArgumentType.word()
          StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
          StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
        }
      }

      // These are read up to the next space and are not checked further.
      CommandParser.ENTITY -> spaceFreeWord()
      CommandParser.GAME_PROFILE -> spaceFreeWord()

      CommandParser.BLOCK_POS, CommandParser.VEC3 -> {
        // A lambda becomes a Brigadier ArgumentType through SAM conversion, and the parsed value
        // is a Vec3D.
        ArgumentType<Any> { reader: StringReader ->
          val d: Vec3D
          // A leading '^' means every component carries '^' and is read as a double, so "^1 ^2.5
          // ^0" gives (1.0, 2.5, 0.0); any other input must be three numbers or '~' offsets, such as
          // "10 ~ -3.5".
          if (reader.peek() == '^') {
            // Only the first caret is consumed here, and the later two are consumed by
            // expect('^').
            reader.skip()
            val x = reader.readDouble()
            // expect throws CommandSyntaxException on any other character, so "^1 2 3" fails
            // before y is read.
            reader.expect(' ')
            reader.expect('^')
            val y = reader.readDouble()
            reader.expect(' ')
            reader.expect('^')
            val z = reader.readDouble()
            // Vec3D keeps only the numbers, so caret input and plain input give the same kind of
            // value.
            d = Vec3D(x, y, z)
          } else {
            val x = readCoordinate(reader)
            reader.expect(' ')
            val y = readCoordinate(reader)
            reader.expect(' ')
            val z = readCoordinate(reader)
            d = Vec3D(x, y, z)
          }
          d
        }
      }

      CommandParser.COLUMN_POS -> {
        ArgumentType<Any> { reader: StringReader ->
          val x = reader.readInt()
          reader.expect(' ')
          val y = reader.readInt()
          Pair(x, y)
        }
      }

      CommandParser.VEC2 -> {
        ArgumentType<Any> { reader: StringReader ->
          val x = reader.readDouble()
          reader.expect(' ')
          val y = reader.readDouble()
          Pair(x, y)
        }
      }

      // Brigadier's word() accepts only characters allowed in unquoted strings, such as letters,
      // digits, '_', '-', '.' and '+'.
      CommandParser.TEAM -> StringArgumentType.word()
      CommandParser.GAMEMODE -> StringArgumentType.word()
      CommandParser.DIMENSION -> spaceFreeWord()
      CommandParser.MESSAGE -> SignableMessageArgumentType_v1_21_2()
      else -> ArgumentType<Any> { reader: StringReader ->
        throw (CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
          .createWithContext(reader))
      }
    }
  }

  /**
   * Resolves the command node.
   *
   * @param index the index of the command node
   * @return the resolved command node
   */
  fun resolve(index: Int): BrigadierCommandNode<BasePacketHandler> {
    // Memoized lookup, so a second request for the same index returns the same node instance.
    val existing = nodes[index]
    if (existing != null) {
      return existing
    }

    val entry = entries[index]
    val node: BrigadierCommandNode<BasePacketHandler>
    // A root entry becomes a RootCommandNode, which has no name, argument or command.
    if (entry.type == CommandType.ROOT) {
      node = RootCommandNode()
    } else {
      val builder: ArgumentBuilder<BasePacketHandler, *>
      if (entry.type == CommandType.ARGUMENT) {
        val argumentType = getArgumentType(entry.parser, entry.properties)
        // The builder needs a concrete type parameter, so the wildcard type is cast to
        // ArgumentType<Any?>.
        @Suppress("UNCHECKED_CAST")
        builder = RequiredArgumentBuilder.argument<BasePacketHandler, Any?>(entry.name, argumentType as ArgumentType<Any?>)
      } else { // LITERAL
        builder = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
        if (entry.name == "msg") {
          println("here!")
        }
      }

      if (entry.redirectIndex.isPresent) {
        // The target is resolved recursively before this node is built, because Brigadier takes
        // the target node itself rather than an index.
        builder.redirect(resolve(entry.redirectIndex.asInt))
      }

      if (entry.isExecutable) {
        // A command that returns 0 marks this node as a valid end of input, so Brigadier parsing
        // accepts commands that stop here.
        builder.executes { _: CommandContext<BasePacketHandler> -> 0 }
      }

      node = builder.build()
    }

    // The node is cached before its children are visited, so a child that leads back to this index
    // returns this node instead of recursing again.
    nodes[index] = node
    for (childIndex in entry.childIndices) {
      val childBuilder: BrigadierCommandNode<BasePacketHandler> = resolve(childIndex)
      // Root nodes are never attached as children, so only named literal and argument nodes join
      // the tree.
      if (childBuilder !is RootCommandNode<*>) {
        node.addChild(childBuilder)
      }
    }

    return node
  }
}
