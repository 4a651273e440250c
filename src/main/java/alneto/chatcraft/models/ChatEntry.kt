package alneto.chatcraft.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(
    tableName = "chat_entry"
)
/**
 * Room entity; id 0 lets Room generate the key on insert.
 */
data class ChatEntry(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var serverName: String,
    var version: String,
    var date: Date = Date()
)
