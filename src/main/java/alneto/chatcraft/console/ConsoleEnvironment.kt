/*
 * Implements ClientEnvironment for a console run: texts are read from a properties resource loaded
 * once, logs, exception reports and crash keys are printed to err, chat logs go to files in the
 * log folder, and protocols come from the given factory.
 */
package alneto.chatcraft.console

import alneto.chatcraft.client.ChatLogStore
import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.ClientEnvironment
import alneto.chatcraft.client.ClientText
import alneto.chatcraft.client.MessageFormatter
import alneto.chatcraft.client.RawResources
import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.PlainMessageFormatter
import com.github.steveice10.mc.common.MinecraftPacketProtocol
import java.io.File
import java.io.PrintStream
import java.util.Properties

/**
 * What the app supplies to the client core, for a console: texts from /strings.properties,
 * logs and exception reports to [err], chat logs as text files in [logFolder], the raw tables
 * from the class path, and protocols from [protocols].
 */
class ConsoleEnvironment(
    logFolder: File,
    private val protocols: ProtocolFactory = OfflineProtocols,
    private val err: PrintStream = System.err
) : ClientEnvironment {
    override val rawResources: RawResources = ClassPathRawResources()
    override val chatLog: ChatLogStore = FileChatLogStore(logFolder)

    /**
     * A missing key falls back to its own name. Formatting is done only when arguments are given,
     * so a pattern containing % is returned unchanged when called without them; the pattern
     * "Connecting to %s" with "host" gives "Connecting to host".
     */
    override fun text(key: ClientText, vararg args: Any?): String {
        val pattern = STRINGS.getProperty(key.name) ?: key.name
        return if (args.isEmpty()) pattern else String.format(pattern, *args)
    }

    override fun messageFormatter(version: MinecraftVersions): MessageFormatter =
        PlainMessageFormatter(rawResources, version)

    override fun log(tag: String, message: String) = err.println("[$tag] $message")

    override fun createProtocol(version: MinecraftVersions, account: ClientAccount): MinecraftPacketProtocol =
        protocols.create(version, account)

    override fun recordException(e: Throwable) = err.println("[exception] $e")

    override fun setCrashKey(key: String, value: String) = err.println("[crash key] $key=$value")

    companion object {
        // Loaded once for the class. If the resource is absent, STRINGS stays empty and every text
        // is its key name; use closes the reader after loading.
        private val STRINGS = Properties().apply {
            ConsoleEnvironment::class.java.getResourceAsStream("/strings.properties")
                ?.reader(Charsets.UTF_8)?.use { load(it) }
        }
    }
}
