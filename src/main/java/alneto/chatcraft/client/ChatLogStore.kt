/*
 * Suspending storage operations that insert chat entries, add messages, and delete an entry's
 * logs.
 */
package alneto.chatcraft.client

import alneto.chatcraft.models.ChatEntry
import alneto.chatcraft.models.ChatMessage

interface ChatLogStore {
    suspend fun insertChatEntry(entry: ChatEntry): Long
    suspend fun addChat(message: ChatMessage)
    suspend fun deleteLogs(entry: ChatEntry)
}
