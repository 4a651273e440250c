package alneto.chatcraft.rules

import alneto.chatcraft.util.MinecraftVersions
import alneto.chatcraft.util.PlainMessageFormatter
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

// Job 41: plain text from chat components and legacy colour codes.
class PlainMessageFormatterTest {
    private val modern = PlainMessageFormatter(ClasspathResources, MinecraftVersions.v1_20)

    @Test
    fun colourCodesAreRemovedAndObfuscatedTextMasked() {
        assertEquals("hi ▒▒!", modern.colorString("§ahi §kab§r!"))
        // A second §k inside one obfuscated run is masked with it.
        assertEquals("▒▒▒▒▒▒▒▒ end", modern.colorString("§a§kXX§l§kYY§r end"))
        // Obfuscated text becomes one ▒ per character; line breaks stay.
        assertEquals("▒▒\n▒", modern.buildCleanedMessage(Component.text("ab\nc").decorate(TextDecoration.OBFUSCATED)))
    }

    @Test
    fun translatableTextIsFormattedWithItsCleanedArguments() {
        val chat = Component.translatable("chat.type.text", Component.text("Alex"), Component.text("§chi"))
        assertEquals("<Alex> hi", modern.colorMessage(chat))
        // Before 1.13 the translations are a properties file.
        assertEquals("<Alex> hi", PlainMessageFormatter(ClasspathResources, MinecraftVersions.v1_12_2).colorMessage(chat))
    }

    @Test
    fun anUnknownKeyShowsTheKey() {
        assertEquals("no.such.key", modern.colorMessage(Component.translatable("no.such.key", Component.text("x"))))
    }
}
