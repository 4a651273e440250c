/*
 * Returns all input from the reader's cursor to its end, spaces and quotes included, and moves the
 * cursor to the end; if already there, it returns an empty string.
 */
package alneto.chatcraft.client.protocolHandlers

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.exceptions.CommandSyntaxException

class SignableMessageArgumentType_v1_20 : ArgumentType<String> {
    @Throws(CommandSyntaxException::class)
    override fun parse(reader: StringReader): String {
        val text = reader.string.substring(reader.cursor, reader.totalLength)
        reader.cursor = reader.totalLength
        return text
    }
}
