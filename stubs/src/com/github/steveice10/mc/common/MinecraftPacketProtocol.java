// Stand-in for the protocol library's protocol base class (not served by any registry): the base
// of every versioned MinecraftProtocol; holds who connects and drives the stand-in opening exchange.
package com.github.steveice10.mc.common;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;

import com.github.steveice10.mc.auth.data.GameProfile;
import com.github.steveice10.mc.common.wire.Hello;

import org.geysermc.mcprotocollib.network.Session;

/**
 * Connection settings of one session: protocol version, status query or login (offline by
 * username, or premium by profile and access token), the Forge flag and the profile key data.
 * The client session sends {@link #createHello()} first and reports a finished status exchange
 * through {@link #statusReceived}.
 */
public abstract class MinecraftPacketProtocol {
    private final int protocolVersion;
    private final boolean status;
    private final String username;
    private final GameProfile profile;
    private final String accessToken;

    private boolean forge;

    private long profileKeyExpiresAt;
    private PublicKey profilePublicKey;
    private byte[] profileKeySignature;
    private byte[] profileKeySignatureV2;

    /** A status query. */
    protected MinecraftPacketProtocol(int protocolVersion) {
        this.protocolVersion = protocolVersion;
        this.status = true;
        this.username = null;
        this.profile = null;
        this.accessToken = null;
    }

    /** An offline login. */
    protected MinecraftPacketProtocol(int protocolVersion, String username) {
        this.protocolVersion = protocolVersion;
        this.status = false;
        this.username = username;
        this.profile = null;
        this.accessToken = null;
    }

    /** A premium login. */
    protected MinecraftPacketProtocol(int protocolVersion, GameProfile profile, String accessToken) {
        this.protocolVersion = protocolVersion;
        this.status = false;
        this.username = profile != null ? profile.getName() : null;
        this.profile = profile;
        this.accessToken = accessToken;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /** True when this protocol only queries the server status. */
    public boolean isStatus() {
        return status;
    }

    /** The login name (the profile's name for premium logins); null for status queries. */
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

    public void setIsForge(boolean forge) {
        this.forge = forge;
    }

    public boolean isForge() {
        return forge;
    }

    /** The account's chat certificate: expiry, public key and its signatures (the private key is not kept). */
    public void setProfilePublicKeyData(long expiresAtMillis, PublicKey publicKey, PrivateKey privateKey,
                                        byte[] keySignature, byte[] keySignatureV2) {
        this.profileKeyExpiresAt = expiresAtMillis;
        this.profilePublicKey = publicKey;
        this.profileKeySignature = keySignature;
        this.profileKeySignatureV2 = keySignatureV2;
    }

    /** The first object the client sends. */
    public Hello createHello() {
        return new Hello(protocolVersion, status, username, profile, accessToken, forge,
                profileKeyExpiresAt, profilePublicKey, profileKeySignature, profileKeySignatureV2);
    }

    /**
     * Hook: the status exchange finished with the server's info and the measured ping time in
     * milliseconds. Empty by default; the session disconnects after it returns.
     */
    protected void statusReceived(Session session, Serializable info, long pingTime) {
    }

    /** Called by the client session (another package) to run {@link #statusReceived}. */
    public final void fireStatusReceived(Session session, Serializable info, long pingTime) {
        statusReceived(session, info, pingTime);
    }
}
