/*
 * Open exception carrying only a message, subclassed by FailedToRecognizeException and
 * UnsupportedMinecraftVersion.
 */
package alneto.chatcraft.client.exceptions

open class ConnectionError(message: String): Exception(message) {
}
