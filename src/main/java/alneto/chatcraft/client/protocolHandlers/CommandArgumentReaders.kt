// Argument readers shared by the CommandResolver_v* classes.
package alneto.chatcraft.client.protocolHandlers

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType

/** Reads every character up to the next space, so "@a[distance=..5]" and "minecraft:overworld" are accepted. */
internal fun spaceFreeWord(): ArgumentType<String> = ArgumentType { reader ->
    val start = reader.cursor
    while (reader.canRead() && reader.peek() != ' ') reader.skip()
    reader.string.substring(start, reader.cursor)
}

/** Reads one coordinate as a double; "~" and "~<number>" are relative, a bare "~" gives 0.0. */
internal fun readCoordinate(reader: StringReader): Double {
    if (reader.canRead() && reader.peek() == '~') {
        reader.skip()
        return if (reader.canRead() && reader.peek() != ' ') reader.readDouble() else 0.0
    }
    return reader.readDouble()
}
