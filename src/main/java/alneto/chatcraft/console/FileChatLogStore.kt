package alneto.chatcraft.console

import alneto.chatcraft.client.ChatLogStore
import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Keeps each chat entry's messages (their plain text, one per line) in [folder]/<chatId>.txt.
 * A new entry takes the next number after the highest one in the folder.
 */
class FileChatLogStore(val folder: File) : ChatLogStore {
    private val lock = Any()

    fun file(chatId: Int) = File(folder, "$chatId.txt")

    override suspend fun insertChatEntry(entry: ChatEntry): Long = withContext(Dispatchers.IO) {
        synchronized(lock) {
            folder.mkdirs()
            var id = (folder.list().orEmpty()
                .mapNotNull { it.removeSuffix(".txt").takeIf { n -> n != it }?.toIntOrNull() }
                .maxOrNull() ?: 0) + 1
            // Another process may take the same number meanwhile: move on to the next free one.
            while (!file(id).createNewFile()) id++
            id.toLong()
        }
    }

    // Written on the caller's thread: messages launched one after another keep their order in the file.
    override suspend fun addChat(message: ChatMessage) {
        synchronized(lock) {
            folder.mkdirs()
            file(message.chatId).appendText(message.text + "\n")
        }
    }

    override suspend fun deleteLogs(entry: ChatEntry) {
        withContext(Dispatchers.IO) {
            synchronized(lock) { file(entry.id).delete() }
        }
    }
}
