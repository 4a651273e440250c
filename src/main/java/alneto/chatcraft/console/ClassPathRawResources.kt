package alneto.chatcraft.console

import alneto.chatcraft.client.RawResources
import java.io.FileNotFoundException
import java.io.InputStream

/** The raw tables (blocks, collisions, items, translations) from the class path, under /raw/<name>. */
class ClassPathRawResources : RawResources {
    override fun open(name: String): InputStream =
        ClassPathRawResources::class.java.getResourceAsStream("/raw/$name")
            ?: throw FileNotFoundException("No raw resource $name")
}
