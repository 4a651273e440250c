// Stand-in wire message of the protocol library's opening exchange (not served by any registry):
// the first object a stand-in client sends (replaces handshake + login start).
package com.github.steveice10.mc.common.wire;

import java.io.Serializable;
import java.security.PublicKey;

import com.github.steveice10.mc.auth.data.GameProfile;

/**
 * Opens a connection: the protocol version, whether this is a status query or a login, and who
 * logs in. Premium logins carry the profile and access token and, when the account has chat
 * certificates, the public key data (never the private key).
 */
public final class Hello implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int protocolVersion;
    private final boolean status;
    private final String username;
    private final GameProfile profile;
    private final String accessToken;
    private final boolean forge;
    private final long keyExpiresAt;
    private final PublicKey publicKey;
    private final byte[] keySignature;
    private final byte[] keySignatureV2;

    public Hello(int protocolVersion, boolean status, String username, GameProfile profile, String accessToken,
                 boolean forge, long keyExpiresAt, PublicKey publicKey, byte[] keySignature, byte[] keySignatureV2) {
        this.protocolVersion = protocolVersion;
        this.status = status;
        this.username = username;
        this.profile = profile;
        this.accessToken = accessToken;
        this.forge = forge;
        this.keyExpiresAt = keyExpiresAt;
        this.publicKey = publicKey;
        this.keySignature = keySignature;
        this.keySignatureV2 = keySignatureV2;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /** True for a status query (answered with {@link StatusResponse}), false for a login. */
    public boolean isStatus() {
        return status;
    }

    /** The player name (the profile's name for premium logins); null for status queries. */
    public String getUsername() {
        return username;
    }

    /** The premium profile, or null. */
    public GameProfile getProfile() {
        return profile;
    }

    /** The premium access token, or null. */
    public String getAccessToken() {
        return accessToken;
    }

    public boolean isForge() {
        return forge;
    }

    /** Expiry of the profile key in epoch millis; 0 when there is no key. */
    public long getKeyExpiresAt() {
        return keyExpiresAt;
    }

    /** The profile public key, or null. */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /** The key signature (v1), or null. */
    public byte[] getKeySignature() {
        return keySignature;
    }

    /** The key signature (v2), or null. */
    public byte[] getKeySignatureV2() {
        return keySignatureV2;
    }
}
