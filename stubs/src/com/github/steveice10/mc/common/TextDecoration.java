// Stand-in for the protocol library's common TextDecoration (not served by any registry), written from our callers:
// a chat type's decoration, built from a registry compound (v1_19 … v1_20_4: `TextDecoration(tag)`) or from parts
// (v1_20_6+: `TextDecoration(translationKey, style, parameters)`), read as `translationKey()`/`.translationKey`,
// `style()`, `parameters()` (`.contains(TextDecoration.Parameter.SENDER)`); `Parameter.valueOf(name.uppercase())`.
package com.github.steveice10.mc.common;

import com.github.steveice10.opennbt.common.tag.builtin.ByteTag;
import com.github.steveice10.opennbt.common.tag.builtin.CompoundTag;
import com.github.steveice10.opennbt.common.tag.builtin.ListTag;
import com.github.steveice10.opennbt.common.tag.builtin.StringTag;
import com.github.steveice10.opennbt.common.tag.builtin.Tag;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * How a chat message of some chat type is shown: a translation key, the style of the whole line, and which
 * message parts fill the translation's arguments.
 *
 * @param translationKey the translation key, e.g. "chat.type.text"
 * @param style          the style applied to the translated line
 * @param parameters     the message parts that are arguments of the translation (read-only)
 */
public record TextDecoration(String translationKey, Style style, Set<Parameter> parameters) {

    /** A part of a chat message that can fill a translation argument. */
    public enum Parameter {
        TARGET, SENDER, CONTENT, TEAM_NAME
    }

    private static final String[] DECORATION_KEYS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
    private static final net.kyori.adventure.text.format.TextDecoration[] DECORATIONS = {
        net.kyori.adventure.text.format.TextDecoration.BOLD,
        net.kyori.adventure.text.format.TextDecoration.ITALIC,
        net.kyori.adventure.text.format.TextDecoration.UNDERLINED,
        net.kyori.adventure.text.format.TextDecoration.STRIKETHROUGH,
        net.kyori.adventure.text.format.TextDecoration.OBFUSCATED,
    };

    /** A null style means no style; a null parameter set means none. */
    public TextDecoration {
        Objects.requireNonNull(translationKey, "translationKey");
        if (style == null) style = Style.empty();
        EnumSet<Parameter> copy = EnumSet.noneOf(Parameter.class);
        if (parameters != null) copy.addAll(parameters);
        parameters = Collections.unmodifiableSet(copy);
    }

    /**
     * Reads a decoration compound: a "translation_key" string, an optional "parameters" list of strings (lower-case
     * parameter names such as "sender") and an optional "style" compound ("color" as a colour name or "#rrggbb",
     * "bold"/"italic"/"underlined"/"strikethrough"/"obfuscated" as bytes, "insertion", "font").
     *
     * @throws IllegalArgumentException if the translation key is missing or a parameter name is unknown
     */
    public TextDecoration(CompoundTag tag) {
        this(readTranslationKey(tag), readStyle(tag.get("style")), readParameters(tag.get("parameters")));
    }

    private static String readTranslationKey(CompoundTag tag) {
        if (!(tag.get("translation_key") instanceof StringTag key)) {
            throw new IllegalArgumentException("chat decoration without a translation_key: " + tag);
        }
        return key.getValue();
    }

    private static Set<Parameter> readParameters(Tag tag) {
        EnumSet<Parameter> parameters = EnumSet.noneOf(Parameter.class);
        if (tag instanceof ListTag list) {
            for (Tag element : list) {
                if (element instanceof StringTag name) {
                    parameters.add(Parameter.valueOf(name.getValue().toUpperCase(Locale.ROOT)));
                }
            }
        }
        return parameters;
    }

    private static Style readStyle(Tag tag) {
        if (!(tag instanceof CompoundTag styleTag)) return Style.empty();
        Style.Builder builder = Style.style();
        if (styleTag.get("color") instanceof StringTag color) {
            String name = color.getValue();
            TextColor textColor = name.startsWith("#") ? TextColor.fromHexString(name) : NamedTextColor.NAMES.value(name);
            if (textColor != null) builder.color(textColor); // an unknown colour leaves the colour unset
        }
        for (int i = 0; i < DECORATION_KEYS.length; i++) {
            Tag flag = styleTag.get(DECORATION_KEYS[i]);
            if (flag instanceof ByteTag b) {
                builder.decoration(DECORATIONS[i], b.getValue() != 0);
            }
        }
        if (styleTag.get("insertion") instanceof StringTag insertion) {
            builder.insertion(insertion.getValue());
        }
        if (styleTag.get("font") instanceof StringTag font) {
            builder.font(Key.key(font.getValue()));
        }
        return builder.build();
    }
}
