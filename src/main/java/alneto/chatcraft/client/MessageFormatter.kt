/*
 * Turns chat components or strings into displayable text, and a component into a plain String.
 */
package alneto.chatcraft.client

import net.kyori.adventure.text.Component

interface MessageFormatter {
    fun colorMessage(message: Component?): CharSequence
    fun colorString(text: String): CharSequence
    fun buildCleanedMessage(message: Component): String
}
