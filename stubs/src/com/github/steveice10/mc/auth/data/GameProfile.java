// Stand-in for MCAuthLib's GameProfile (not served by any registry), written from our callers: the profile given to
// a premium MinecraftProtocol and carried in player-list / login packets (hence Serializable), read as `.id`, `.name`
// and `getProperty("textures")?.value`; `Array<GameProfile>` in ServerStatus.players.
package com.github.steveice10.mc.auth.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A player's identity: UUID, name and signed properties (e.g. "textures"). */
public class GameProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final String name;
    private final List<Property> properties = new ArrayList<>();

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The profile's properties; the list is live, so properties are added through it. */
    public List<Property> getProperties() {
        return properties;
    }

    /** The first property with this name, or null. */
    public Property getProperty(String name) {
        for (Property property : properties) {
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    /** Profiles are equal when their ids and names are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile other && Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile{id=" + id + ", name=" + name + ", properties=" + properties + "}";
    }

    /** A named profile property: a value (for "textures", Base64 JSON) and an optional signature. */
    public static class Property implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String name;
        private final String value;
        private final String signature;

        public Property(String name, String value) {
            this(name, value, null);
        }

        public Property(String name, String value, String signature) {
            this.name = Objects.requireNonNull(name, "name");
            this.value = value;
            this.signature = signature;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        /** The signature, or null if the property is unsigned. */
        public String getSignature() {
            return signature;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Property other && name.equals(other.name) && Objects.equals(value, other.value)
                    && Objects.equals(signature, other.signature);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, value, signature);
        }

        @Override
        public String toString() {
            return "Property{" + name + "=" + value + (signature == null ? "" : ", signed") + "}";
        }
    }
}
