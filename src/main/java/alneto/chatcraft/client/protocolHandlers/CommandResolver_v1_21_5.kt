/*
 * Builds a Brigadier command tree from a flat array of protocol command nodes, in which nodes
 * point to each other by array index. `resolve` builds one node on demand and caches it in
 * `nodes`, so each index is built only once. It resolves the node's redirect target first, then
 * its children. `checkRedirectChain` walks the redirect links before any recursion so that a
 * redirect loop ends in an error rather than endless recursion. `getArgumentType` turns each
 * argument node's parser and properties into the Brigadier argument type that parses it.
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

import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.CommandNode
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.CommandParser
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.CommandType
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.properties.CommandProperties
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.properties.DoubleProperties
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.properties.FloatProperties
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.properties.IntegerProperties
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.properties.LongProperties
import org.geysermc.mcprotocollib.v1_21_5.protocol.data.game.command.properties.StringProperties

/**
 * Child and redirect indices inside each entry point into this same array.
 */
class CommandResolver_v1_21_5(private val entries: Array<CommandNode>) {
	/**
	 * Holds the node built for each index of entries, or null while that index is still unbuilt.
	 */
	private val nodes = ObjectArrayList<BrigadierCommandNode<BasePacketHandler>?>()

	init {
		// Grows the list to entries.size with null elements, so any index checked by checkIndex
		// can be read and set directly.
		nodes.size(entries.size)
	}

	/**
	 * Each properties object must be the type its parser expects, or the cast throws
	 * ClassCastException. Any parser not listed gives a type that always fails with an
	 * unknown-command syntax error.
	 */
	fun getArgumentType(parser: CommandParser?, properties: CommandProperties?): ArgumentType<*> = when(parser) {
		CommandParser.INTEGER -> IntegerArgumentType.integer(
			(properties as IntegerProperties).min,
			(properties as IntegerProperties).max
		)
		CommandParser.BOOL -> BoolArgumentType.bool()
		CommandParser.FLOAT -> {
			val prop: FloatProperties = properties as FloatProperties
			FloatArgumentType.floatArg(prop.min, prop.max)
		}
		CommandParser.DOUBLE -> DoubleArgumentType.doubleArg(
			(properties as DoubleProperties).min,
			(properties as DoubleProperties).max
		)
		CommandParser.LONG ->
			LongArgumentType.longArg(
				(properties as LongProperties).min,
				(properties as LongProperties).max
			)
		CommandParser.STRING -> {
			val stringProp = properties as StringProperties
			when (stringProp) {
				StringProperties.SINGLE_WORD -> StringArgumentType.word()
				StringProperties.GREEDY_PHRASE -> StringArgumentType.greedyString()
				StringProperties.QUOTABLE_PHRASE -> StringArgumentType.string()
			}
		}
		CommandParser.ENTITY -> spaceFreeWord()
		CommandParser.GAME_PROFILE -> spaceFreeWord()
		CommandParser.BLOCK_POS,
		CommandParser.VEC3 -> ArgumentType<Vec3D> { reader ->
			if (reader.peek() == '^') {
				reader.skip()
				val x: Double = reader.readDouble()
				reader.expect(' ')

				reader.expect('^')

				val y = reader.readDouble()
				reader.expect(' ')

				reader.expect('^')

				val z = reader.readDouble()
				Vec3D(x, y, z)
			} else {
				// BLOCK_POS also goes through this branch, so block positions are read as Vec3D
				// values rather than integer triples.
				val x = readCoordinate(reader)
				reader.expect(' ')

				val y = readCoordinate(reader)
				reader.expect(' ')

				val z = readCoordinate(reader)

				Vec3D(x, y, z)
			}
		}
		// Reads exactly two integers separated by a single space, for example "10 -4" gives
		// Pair(10, -4).
		CommandParser.COLUMN_POS -> ArgumentType<Pair<Int, Int>> { reader ->
			val x = reader.readInt()
			reader.expect(' ')

			val y = reader.readInt()

			Pair(x, y)
		}
		CommandParser.VEC2 -> ArgumentType<Pair<Double, Double>> { reader ->
			val x = reader.readDouble()
			reader.expect(' ')

			val y = reader.readDouble()

			Pair(x, y)
		}
		CommandParser.TEAM -> StringArgumentType.word()
		CommandParser.GAMEMODE -> StringArgumentType.word()
		CommandParser.DIMENSION -> spaceFreeWord()
		CommandParser.MESSAGE -> SignableMessageArgumentType_v1_21_5()
		else -> ArgumentType<Any?> { reader ->
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader)
		}
	}

	private fun checkIndex(index: Int): Int {
		if (index < 0 || index >= entries.size) {
			throw IllegalArgumentException("Command node index out of range: $index")
		}
		return index
	}

	/**
	 * The redirect chain is followed only while nodes are unbuilt, and it stops at a built node or
	 * at a node with no redirect. With redirects 3→5→3 it throws at index 3. Without this check,
	 * resolve would recurse forever, because it resolves a redirect before caching the node.
	 */
	private fun checkRedirectChain(start: Int) {
		val seen = HashSet<Int>()
		var current = start
		while (nodes.get(current) == null) {
			if (!seen.add(current)) {
				throw IllegalArgumentException("Cyclic command node redirect at index $current")
			}
			val redirect = entries[current].redirectIndex
			if (!redirect.isPresent) {
				return
			}
			current = checkIndex(redirect.asInt)
		}
	}

	fun resolve(index: Int): BrigadierCommandNode<BasePacketHandler> {
		checkIndex(index)
		// A cached node is returned as is, so any later call for this index returns the same
		// instance.
		nodes.get(index)?.apply {
			return this
		}

		checkRedirectChain(index)

		val entry = entries[index]
		val out: BrigadierCommandNode<BasePacketHandler> = if (entry.type == CommandType.ROOT) {
			RootCommandNode()
		} else {
			val out: ArgumentBuilder<BasePacketHandler, *> = if (entry.type == CommandType.ARGUMENT) {
				val argumentType = getArgumentType(entry.parser, entry.properties)
				RequiredArgumentBuilder.argument<BasePacketHandler, Any>(entry.name, argumentType as ArgumentType<Any>)
			} else {
				val result = LiteralArgumentBuilder.literal<BasePacketHandler>(entry.name)
				if (entry.name == "msg") {
					println("here!")
				}
				result
			}
			// The target is resolved before this node is cached, since the builder needs the
			// finished node.
			if (entry.redirectIndex.isPresent) {
				out.redirect(resolve(entry.redirectIndex.asInt))
			}

			// A placeholder command marks the node as executable, so Brigadier accepts input that
			// ends here.
			if (entry.isExecutable) {
				out.executes { 0 }
			}

			out.build()
		}

		// The node is cached before its children are built, so a child index pointing back to an
		// ancestor gets the cached node instead of recursing.
		nodes[index] = out

		for (i in entry.childIndices) {
			val child = resolve(i)
			// root nodes are never attached as children
			if (child !is RootCommandNode<*>) {
				out.addChild(child)
			}
		}

		return out
	}
}
