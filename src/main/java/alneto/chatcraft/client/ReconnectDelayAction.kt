/*
 * Waits out the reconnect delay, connects unless a button or a disconnect cancelled it, then sets
 * every listener's dialog to None.
 */
package alneto.chatcraft.client

import kotlinx.coroutines.delay

suspend fun reconnectDelayAction(actualDelay: Long, keepReconnecting: () -> Boolean, client: MinecraftClient) {
    delay(actualDelay)
    if (keepReconnecting() && !client.forceDisconnect)
        client.connect()

    for (listener in client.listeners)
        listener.onConnectionDialog(ConnectionDialogState.None)
}
