/*
 * Maps a resource name to an InputStream that the implementer supplies.
 */
package alneto.chatcraft.client

import java.io.InputStream

interface RawResources {
    fun open(name: String): InputStream
}
