/*
 * Turns `--KEY VALUE` arguments and an optional properties file into one immutable options value.
 * parse collects the pairs and lays the file's values underneath them, then hands the merged map
 * to fromMap. fromMap rejects unknown keys, converts each value with its default, and builds the
 * ClientPreferences. The finished object derives the log folder, refresh-token file, sign-in
 * endpoints, account and server from its fields. Every validation failure is an
 * IllegalArgumentException whose message is meant for the user, shown together with USAGE.
 */
package alneto.chatcraft.console

import alneto.chatcraft.auth.MicrosoftEndpoints
import alneto.chatcraft.client.ClientAccount
import alneto.chatcraft.client.ClientPreferences
import alneto.chatcraft.client.ClientServer
import alneto.chatcraft.util.MinecraftVersions
import java.io.File
import java.util.Properties

/**
 * The server, account and preferences of one console session, from `--KEY VALUE` arguments
 * and/or a properties file (`--settings FILE`, same keys; the arguments win). [version] is a
 * version name (e.g. 1.12.2) or "auto"; chat logs go to [dir]/logs. With [microsoft] the account
 * comes from a Microsoft sign-in ([signInMicrosoft]) with [clientId] at [endpoints], and [user] may
 * be empty. With [forge] the server is a Forge one: the client takes its mods from its status and
 * answers its handshake.
 */
data class ConsoleOptions(
    val host: String,
    val port: Int,
    val version: String,
    val user: String,
    val password: String?,
    val serverName: String,
    val dir: File,
    val preferences: ClientPreferences,
    val forge: Boolean = false,
    val microsoft: Boolean = false,
    val clientId: String? = null,
    val authUrl: String? = null
) {
    /**
     * A new File is built on each read, and nothing is created on disk here.
     */
    val logFolder: File get() = File(dir, "logs")

    /** Where the Microsoft refresh token is kept between runs. */
    val refreshTokenFile: File get() = File(dir, "microsoft-refresh-token")

    /** The public sign-in services, or all seven at [authUrl] under the sign-in stand-in's paths. */
    fun endpoints(): MicrosoftEndpoints = authUrl?.trimEnd('/')?.let { b ->
        MicrosoftEndpoints(
            "$b/devicecode", "$b/token", "$b/xbox/user", "$b/xsts", "$b/minecraft/login", "$b/minecraft/profile",
            "$b/minecraft/certificates"
        )
    } ?: MicrosoftEndpoints()

    /**
     * Uses user as given, which is empty when microsoft is set; runConsole then takes the
     * signed-in account instead.
     */
    fun account() = ClientAccount(user)

    /**
     * The protocol number comes from the resolved version passed in, not from the version field,
     * which may still be "auto"; the last two constructor arguments are fixed.
     */
    fun server(version: MinecraftVersions) =
        ClientServer(serverName, host, port, version.protocol, forge, arrayOf(), false)

    companion object {
        // Printed for --help and after every parse error, so it has to be kept in step with KEYS
        // and the defaults in fromMap when an option is added.
        const val USAGE = """usage: alneto.chatcraft.console.MainKt [--settings FILE] [--KEY VALUE]...
KEY (also KEY=VALUE lines in the settings file; lists are separated by ';'), default in brackets:
  host [127.0.0.1]  port [25565]  version [auto] (or a name, e.g. 1.12.2)  user (required unless microsoft)
  forge [false] (true: a Forge server, up to 1.12.2; the client joins with the mods its status lists)
  microsoft [false] (true: sign in with Microsoft, a premium account; needs client-id, the app's client id)
  auth-url (sign-in services at this address, e.g. the stand-in's http://127.0.0.1:PORT; default: Microsoft's)
  password (sent as /login on offline-mode servers)  name [host:port]  dir [~/.mc-chat-client] (logs in DIR/logs)
  auto-reconnect [false]  reconnect-delay [10] (s)  anti-bot-kick [false]  login-commands
  commands-delay [1] (s)  recurrent-commands  recurrent-commands-delay [60] (s)  join-message [false]
  auto-tp [false]  save-logs [true]  keywords  notification-health [false]
  view-distance [8]  auto-respawn [false]  disconnect-below-hearts [0]"""

        // Every key that fromMap reads; any other key, from the arguments or the file, is
        // rejected. "settings" is absent because parse removes it first.
        private val KEYS = setOf(
            "host", "port", "version", "user", "password", "microsoft", "client-id", "auth-url", "name", "dir", "forge",
            "auto-reconnect", "reconnect-delay",
            "anti-bot-kick", "login-commands", "commands-delay", "recurrent-commands", "recurrent-commands-delay",
            "join-message", "auto-tp", "save-logs", "keywords", "notification-health",
            "view-distance", "auto-respawn", "disconnect-below-hearts"
        )

        /** @throws IllegalArgumentException with a message for the user */
        fun parse(args: Array<String>): ConsoleOptions {
            // Keeps argument order; a key given twice keeps its last value, e.g. `--port 1 --port
            // 2` gives 2.
            val cli = LinkedHashMap<String, String>()
            var i = 0
            while (i < args.size) {
                // Options must come in pairs: a trailing `--host` with no value, or a word without
                // the "--" prefix, fails here.
                require(args[i].startsWith("--") && i + 1 < args.size) { "expected --KEY VALUE at '${args[i]}'" }
                cli[args[i].removePrefix("--")] = args[i + 1]
                i += 2
            }
            val values = HashMap<String, String>()
            // Removing "settings" keeps the file path out of the map that fromMap checks against
            // KEYS.
            cli.remove("settings")?.let { path ->
                val file = File(path)
                require(file.isFile) { "no settings file $path" }
                // Loading through a UTF-8 reader lets the file hold non-Latin text; Properties
                // also accepts `KEY:VALUE` lines and `#` comments.
                Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
                    .forEach { (k, v) -> values[k.toString()] = v.toString() }
            }
            // Put last, so a key given on the command line overrides the same key from the file.
            values.putAll(cli)
            return fromMap(values)
        }

        // Checks unknown keys before anything else, so a misspelled key is reported ahead of
        // missing or malformed values.
        fun fromMap(values: Map<String, String>): ConsoleOptions {
            val unknown = values.keys - KEYS
            require(unknown.isEmpty()) { "unknown option(s): ${unknown.joinToString()}" }
            // Blank values count as absent, so `--port " "` falls back to 25565 rather than
            // failing.
            fun str(key: String) = values[key]?.trim()?.takeIf { it.isNotEmpty() }
            fun int(key: String, default: Int) =
                str(key)?.let { requireNotNull(it.toIntOrNull()) { "$key: not a number: $it" } } ?: default
            fun bool(key: String, default: Boolean) = str(key)?.let {
                // Only true or false in any case: "TRUE" passes, "yes" or "1" fails.
                requireNotNull(it.lowercase().toBooleanStrictOrNull()) { "$key: true or false, not $it" }
            } ?: default
            // Splits on ';', trims, and drops empty parts: "a; ;b;" gives [a, b]; an absent key
            // gives an empty list.
            fun list(key: String) = str(key)?.split(';')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

            val host = str("host") ?: "127.0.0.1"
            val port = int("port", 25565)
            val microsoft = bool("microsoft", false)
            // client-id is only required when microsoft is true.
            require(!microsoft || str("client-id") != null) { "microsoft needs client-id (--client-id ID)" }
            return ConsoleOptions(
                host = host,
                port = port,
                version = str("version") ?: "auto",
                user = str("user") ?: if (microsoft) "" else throw IllegalArgumentException("missing user (--user NAME)"),
                password = str("password"),
                serverName = str("name") ?: "$host:$port",
                dir = File(str("dir") ?: File(System.getProperty("user.home"), ".mc-chat-client").path),
                preferences = ClientPreferences(
                    autoReconnect = bool("auto-reconnect", false),
                    antiBotKick = bool("anti-bot-kick", false),
                    recurrentCommands = list("recurrent-commands").toTypedArray(),
                    commandsDelay = int("commands-delay", 1),
                    // At least 1 s: with 0 the client's recurrent-command loop never suspends.
                    recurrentCommandsDelay = int("recurrent-commands-delay", 60).coerceAtLeast(1),
                    isSendJoinedWithChatCraftMessage = bool("join-message", false),
                    isAutoTpInSafePlaceActivated = bool("auto-tp", false),
                    loginCommands = list("login-commands"),
                    saveLogs = bool("save-logs", true),
                    reconnectDelay = int("reconnect-delay", 10),
                    notificationKeywords = list("keywords").toTypedArray(),
                    notificationHealth = bool("notification-health", false),
                    isKeepAliveNotificationActive = false,
                    viewDistance = int("view-distance", 8),
                    autoRespawn = bool("auto-respawn", false),
                    disconnectBelowHearts = int("disconnect-below-hearts", 0)
                ),
                forge = bool("forge", false),
                microsoft = microsoft,
                clientId = str("client-id"),
                authUrl = str("auth-url")
            )
        }
    }
}
