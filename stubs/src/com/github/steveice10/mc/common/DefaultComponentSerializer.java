// Stand-in for the protocol library's common DefaultComponentSerializer (not served by any registry), written from
// our callers: `DefaultComponentSerializer.get().deserialize(json)` / `.serialize(component)`, chat JSON <-> adventure
// Component.
package com.github.steveice10.mc.common;

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/** Access to the JSON chat component serializer. */
public final class DefaultComponentSerializer {
    private DefaultComponentSerializer() {
    }

    /** Adventure's standard Gson serializer (JSON text component format). */
    public static GsonComponentSerializer get() {
        return GsonComponentSerializer.gson();
    }
}
