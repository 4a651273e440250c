/*
 * Room entity for the chat_message table, indexed on chatId, that stores each message twice: as
 * serialized component text in message and as readable text in text. The two secondary
 * constructors build message by serializing a component.
 */
package alneto.chatcraft.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.github.steveice10.mc.common.DefaultComponentSerializer
import net.kyori.adventure.text.Component

@Entity(
    tableName = "chat_message",
    indices = [Index("chatId")]
)
data class ChatMessage(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var chatId: Int,
    var message: String,
    var text: String
) {
    /**
     * Wraps the plain text in a text component before serializing it, so message and text hold the
     * same content in two forms.
     */
    constructor(id: Long = 0, chatId: Int, plainText: String) : this(
        id,
        chatId,
        DefaultComponentSerializer.get().serialize(Component.text(plainText)) as String,
        plainText
    )

    /**
     * The serialized component and the given text are stored independently, so they can differ.
     */
    constructor(id: Long = 0, chatId: Int, message: Component, text: String) : this(
        id,
        chatId,
        DefaultComponentSerializer.get().serialize(message) as String,
        text
    )
}
