/*
 * Reads the rest of the Brigadier input, cursor to end, as one string and leaves the cursor at the
 * end.
 */
package alneto.chatcraft.client.protocolHandlers

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType

class SignableMessageArgumentType_v26_3 : ArgumentType<String> {
    override fun parse(reader: StringReader): String {
        val text = reader.string.substring(reader.cursor, reader.totalLength)
        reader.cursor = reader.totalLength
        return text
    }
}
