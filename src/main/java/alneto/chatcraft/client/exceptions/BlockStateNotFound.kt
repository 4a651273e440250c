/*
 * Exception whose message names the missing block state key and which keeps the underlying cause.
 */
package alneto.chatcraft.client.exceptions

class BlockStateNotFound(key: String, cause: Throwable): Exception("BlockState $key not found.", cause) {
}
