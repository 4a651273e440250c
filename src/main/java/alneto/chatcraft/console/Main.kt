/*
 * main hands the process streams to runConsole and exits with its code. runConsole works through
 * fixed stages in order: parse the options, query the server status, resolve the version, sign in
 * if asked, then connect and feed typed lines to the client. Each stage that fails prints to err
 * and returns at once. The exit code is 2 for bad options or an unknown version and 1 for runtime
 * failures or a session that never joined. It is 0 for --help or a session that reached the game.
 */
package alneto.chatcraft.console

import alneto.chatcraft.auth.AuthException
import alneto.chatcraft.util.PlainMessageFormatter
import alneto.chatcraft.util.ProtocolUtils
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.io.InputStream
import java.io.PrintStream
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    exitProcess(runConsole(args, System.`in`, System.out, System.err))
}

/**
 * The console program: prints the server's status, connects, then handles typed lines until
 * `.quit`, the end of [input] or the final disconnection. Returns the exit code.
 */
fun runConsole(args: Array<String>, input: InputStream, out: PrintStream, err: PrintStream): Int {
    // Checked before parsing, so --help works even next to invalid options, since any argument
    // equal to it counts.
    if (args.contains("--help")) {
        out.println(ConsoleOptions.USAGE)
        return 0
    }
    val options = try {
        ConsoleOptions.parse(args)
    } catch (e: IllegalArgumentException) {
        err.println(e.message)
        err.println(ConsoleOptions.USAGE)
        return 2
    }

    // The server's version is not known yet, so the status text is formatted with the latest one.
    val statusFormatter = PlainMessageFormatter(ClassPathRawResources(), ProtocolUtils.LATEST_VERSION)
    val status = ConsoleClient.fetchStatus(options.host, options.port, statusFormatter)
    out.println(ConsoleClient.statusText(options.host, options.port, status))
    // With "auto" the version has to come from the status, so a failed query stops here; an
    // explicit version still goes on to connect.
    if (status == null && options.version.equals("auto", ignoreCase = true)) {
        err.println("Cannot detect the server's version: give it with --version")
        return 1
    }
    val version = runBlocking { ConsoleClient.resolveVersion(options.version, options.host, options.port) }
    // The message names the server's reported protocol for "auto", otherwise the name that was
    // asked for.
    if (version == null) {
        val asked = if (options.version.equals("auto", ignoreCase = true)) "of protocol ${status?.protocol}" else options.version
        err.println("Unknown version $asked; known: ${ProtocolUtils.listMinecraftVersions().joinToString(" ")}")
        return 2
    }

    // Stays null for offline accounts; only AuthException and IOException are turned into exit
    // code 1.
    val premium = if (!options.microsoft) null else try {
        signInMicrosoft(options, out)
    } catch (e: AuthException) {
        err.println("Microsoft sign-in failed (${e.failure}): ${e.message}")
        return 1
    } catch (e: IOException) {
        err.println("Microsoft sign-in failed: $e")
        return 1
    }
    val account = premium?.account ?: options.account()

    out.println("* connecting to ${options.host}:${options.port} as ${account.username} (${version.version}); .help lists the commands")
    // use closes the client on every way out, including the return inside the block.
    ConsoleClient(options, version, out, protocols = premium ?: OfflineProtocols, err = err, account = account).use { console ->
        runBlocking { console.connect() }
        // The queue cannot hold null, so an empty Optional marks end of input or a read error.
        val lines = LinkedBlockingQueue<Optional<String>>()
        // A daemon thread, so a readLine still blocked after the loop ends does not keep the
        // process alive.
        thread(isDaemon = true, name = "console-input") {
            try {
                input.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine()
                        lines.put(Optional.ofNullable(line))
                        if (line == null) break
                    }
                }
            } catch (e: IOException) {
                lines.put(Optional.empty())
            }
        }
        while (console.listener.finished.count > 0) {
            // The 200 ms timeout lets the loop notice the session's end even when no line is
            // typed.
            val line = lines.poll(200, TimeUnit.MILLISECONDS) ?: continue
            // End of input, or handle returning false, makes the client quit before the loop
            // exits.
            if (!line.isPresent || !console.handle(line.get())) {
                console.quit()
                break
            }
        }
        // 1 when the session never got into the game.
        return if (console.listener.last.containsKey(EventKind.JOIN)) 0 else 1
    }
}
