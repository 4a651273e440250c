// Stand-in for MCAuthLib's UUIDSerializer (not served by any registry), written from our callers:
// `UUIDSerializer.fromString(userInfo.uuid)`, where account UUIDs come with or without dashes.
package com.github.steveice10.mc.auth.util;

import java.util.UUID;

/** Parsing of UUID strings. */
public final class UUIDSerializer {
    private UUIDSerializer() {
    }

    /**
     * Parses a UUID written with dashes (8-4-4-4-12) or without (32 hex digits).
     *
     * @throws IllegalArgumentException if the string is neither form
     */
    public static UUID fromString(String value) {
        if (value == null) throw new IllegalArgumentException("null UUID string");
        String hex = value.length() == 36 ? dashless(value) : value;
        if (hex.length() != 32) throw new IllegalArgumentException("not a UUID: " + value);
        for (int i = 0; i < 32; i++) {
            if (Character.digit(hex.charAt(i), 16) < 0) throw new IllegalArgumentException("not a UUID: " + value);
        }
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
    }

    private static String dashless(String value) {
        for (int i : new int[] {8, 13, 18, 23}) {
            if (value.charAt(i) != '-') throw new IllegalArgumentException("not a UUID: " + value);
        }
        return value.substring(0, 8) + value.substring(9, 13) + value.substring(14, 18) + value.substring(19, 23)
                + value.substring(24);
    }
}
