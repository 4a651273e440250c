// Stand-in for the protocol library's common Mod (not served by any registry), written from our callers:
// `Mod(name, version)`, `.name`/`.version`, kept in `Array<Mod>` compared with contentEquals/contentHashCode and in
// the Forge mod list that travels in the login exchange (hence Serializable).
package com.github.steveice10.mc.common;

import java.io.Serializable;
import java.util.Objects;

/** A Forge mod: its id and version. */
public final class Mod implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String version;

    public Mod(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Mod other && Objects.equals(name, other.name) && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        return "Mod{" + name + "@" + version + "}";
    }
}
