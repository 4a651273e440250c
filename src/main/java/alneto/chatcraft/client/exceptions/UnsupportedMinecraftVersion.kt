/*
 * Message-only ConnectionError subtype, so handlers that catch ConnectionError also catch it.
 */
package alneto.chatcraft.client.exceptions

class UnsupportedMinecraftVersion(message: String): ConnectionError(message) {
}
