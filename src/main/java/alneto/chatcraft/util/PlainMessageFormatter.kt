package alneto.chatcraft.util

import com.google.gson.Gson
import alneto.chatcraft.client.MessageFormatter
import alneto.chatcraft.client.RawResources
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.KeybindComponent
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.TranslatableComponent
import net.kyori.adventure.text.format.TextDecoration
import java.io.InputStreamReader
import java.io.StringReader
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

class PlainMessageFormatter(
    private val resources: RawResources,
    private val version: MinecraftVersions
) : MessageFormatter {

    /**
     * Read only when the first TranslatableComponent is formatted; the companion cache makes later
     * instances for the same translation file reuse the map.
     */
    private val translations: Map<String, String> by lazy {
        load(resources, version)
    }

    override fun colorMessage(message: Component?): CharSequence {
        // The inner return leaves colorMessage directly; only a null message reaches the literal
        // fallback.
        return message?.let {
            return buildCleanedMessage(it)
        } ?: "Message is null"
    }

    override fun colorString(text: String): CharSequence {
        return cleanColors(text)
    }

    override fun buildCleanedMessage(message: Component): String {
        // Only this component's own style is checked; each child is checked again in its own
        // recursive call.
        val builder =  if(message.style().hasDecoration(TextDecoration.OBFUSCATED)) {
            StringBuilder(createObfuscatedString(messageText(message)))
        } else {
            StringBuilder(cleanColors(messageText(message)))
        }

        message.children().map {
            return@map buildCleanedMessage(it)
        }.forEach {
            builder.append(it)
        }
        return builder.toString()
    }

    private fun messageText(s: Component) = when (s) {
        is TextComponent -> s.content()
        is TranslatableComponent -> {
            // Arguments are flattened first, so nested translatable or styled arguments arrive as
            // plain strings for the placeholders.
            val args = Array(s.args().size){
                buildCleanedMessage(s.args()[it])
            }
            val text = translations[s.key()]
            // A missing key uses the key itself as the pattern; if formatting throws, the
            // unformatted pattern is returned without arguments.
            try {
                String.format(text ?: s.key(), *args)
            }catch (e: Exception){
                text ?: s.key()
            }
        }
        is KeybindComponent -> s.keybind()
        else -> ""
    }

    fun cleanColors(s: String): String {
        //Remove obfuscation
        val res = StringBuilder()
        var matcher = MATCH_OBFUSCATION.find(s)
        var lastIndex = 0
        while (matcher != null) {
            res.append(s.substring(lastIndex, matcher.range.first))
            val endMatch = MATCH_COLORS_ONLY.find(s, matcher.range.last) //Match first color
            if (endMatch == null) {
                // With no closing colour, everything after §k up to the end of the string is
                // masked.
                res.append(createObfuscatedString(s.length - matcher.range.last - 1))
                lastIndex = s.length
                break
            } else {
                res.append(createObfuscatedString(endMatch.range.first - matcher.range.last - 1))
                lastIndex = endMatch.range.first
                matcher = MATCH_OBFUSCATION.find(s, lastIndex)
            }
        }
        res.append(s.substring(lastIndex, s.length))

        // Removes colour and formatting codes alike, including any §k left unmatched.
        return MATCH_ANY.replace(res.toString(), "")
    }

    private fun createObfuscatedString(length: Int): String {
        // Negative lengths produce an empty string.
        return "▒".repeat(maxOf(length, 0))
    }

    private fun createObfuscatedString(str: String): String {
        // Newlines survive masking so multi-line text keeps its layout, e.g. "ab\ncde" becomes
        // "▒▒\n▒▒▒".
        var index = str.indexOf('\n')
        if(index == -1) {
            return createObfuscatedString(str.length)
        }else{
            val sb = StringBuilder()

            var lastI = 0
            while (index != -1) {
                sb.append(createObfuscatedString(index - lastI))
                    .append('\n')

                lastI = index + 1
                index = str.indexOf('\n', lastI)
            }
            sb.append(createObfuscatedString(str.length - lastI))

            return sb.toString()
        }
    }

    companion object {
        private val MATCH_ANY: Regex = Regex("§([0-9a-fk-or])")
        private val MATCH_COLORS_ONLY: Regex = Regex("§([0-9a-fr])")
        private val MATCH_OBFUSCATION: Regex = Regex("§k")
        /**
         * Keyed by the translation resource path and shared by all instances.
         */
        private val cache = ConcurrentHashMap<String, Map<String, String>>()

        private fun load(resources: RawResources, version: MinecraftVersions): Map<String, String> {
            return cache.getOrPut(version.defaultTranslation){
                val text = InputStreamReader(resources.open(version.defaultTranslation), Charsets.UTF_8).use {
                    it.readText()
                }
                // From protocol 1.13 on, the file is read as a JSON object; older versions use the
                // .properties format.
                if(version.protocol >= MinecraftVersions.v1_13.protocol){
                    @Suppress("UNCHECKED_CAST")
                    Gson().fromJson(text, HashMap::class.java) as Map<String, String>
                }else{
                    @Suppress("UNCHECKED_CAST")
                    Properties().also {
                        it.load(StringReader(text))
                    } as Map<String, String>
                }
            }
        }
    }

}
