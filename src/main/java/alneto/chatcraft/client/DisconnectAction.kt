/*
 * Ends a client's connection: closes its open session with the given message, or, when there is no
 * session, reports the disconnection to listeners directly.
 */
package alneto.chatcraft.client

import net.kyori.adventure.text.Component

fun disconnectAction(client: MinecraftClient, message: String?) {
    val tcpClient = client.tcpClient
    if (tcpClient != null) {
        tcpClient.disconnect(message ?: "Disconnected")
    } else {
        client.onDisconnection({ Component.text(message ?: client.env.text(ClientText.DISCONNECTED)) })
    }
}
