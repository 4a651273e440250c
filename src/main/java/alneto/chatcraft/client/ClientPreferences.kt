package alneto.chatcraft.client

/** Client preferences for a session. */
data class ClientPreferences(
    val autoReconnect: Boolean,
    val antiBotKick: Boolean,
    val recurrentCommands: Array<String>,
    val commandsDelay: Int,
    val recurrentCommandsDelay: Int,
    val isSendJoinedWithChatCraftMessage: Boolean,
    val isAutoTpInSafePlaceActivated: Boolean,
    val loginCommands: List<String>,
    val saveLogs: Boolean,
    val reconnectDelay: Int,
    var notificationKeywords: Array<String>,
    var notificationHealth: Boolean,
    val isKeepAliveNotificationActive: Boolean,
    val viewDistance: Int,
    /** Called after the join message is sent. */
    val onJoinedMessageSent: () -> Unit = {},
    // Default off.
    val autoRespawn: Boolean = false,
    val disconnectBelowHearts: Int = 0
)
