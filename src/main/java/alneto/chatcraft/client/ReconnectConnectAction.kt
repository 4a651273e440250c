/*
 * Starts a fresh connection for the client, with the Connecting dialog shown by default.
 */
package alneto.chatcraft.client

suspend fun reconnectConnectAction(client: MinecraftClient) {
    client.connect()
}
