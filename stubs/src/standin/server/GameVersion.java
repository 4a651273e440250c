// STAND-IN, NOT A REBUILD: part of a small stand-in for a Minecraft server, for this machine only (127.0.0.1).
// One game version of the stand-in server: it builds that version's packet objects (the protocol library's
// stand-in classes) for what the server sends, and reads the packets the client sends back.
package standin.server;

import java.security.PublicKey;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.github.steveice10.mc.auth.data.GameProfile;

import net.kyori.adventure.text.Component;

import org.geysermc.mcprotocollib.network.packet.Packet;

/** The packets of one version; a method answers null where the version has no such packet. */
interface GameVersion {
    /** The items the server hands out: legacy id and data (before 1.13), protocol id (1.13+ raw item tables). */
    enum Item {
        STONE(1, 1), DIAMOND_SWORD(276, 2), BREAD(297, 3);

        final int legacyId, protocolId;

        Item(int legacyId, int protocolId) {
            this.legacyId = legacyId;
            this.protocolId = protocolId;
        }
    }

    /** A stack in a slot. */
    record Stack(Item item, int count) {}

    /** What the version reads from the client, handed to the session. */
    interface Receiver {
        /** One line for the log (a packet with no effect on the server). */
        void log(String line);

        /** A chat line; signature null when unsigned; time stamp in epoch millis and salt as signed. */
        void chat(String message, byte[] signature, long timeStamp, long salt);

        /** A command without its '/'; argument signatures by argument name (empty when unsigned). */
        void command(String command, Map<String, byte[]> signatures, long timeStamp, long salt);

        /** A tab-completion request for the text typed so far. */
        void tabComplete(String text);

        void respawn();

        void teleportConfirmed(int id);

        void moved(double x, double y, double z);

        void chatSession(UUID sessionId, PublicKey key);

        void pluginMessage(String channel, byte[] data);
    }

    String name();

    /** Slots of the player's inventory window (window 0). */
    int inventorySize();

    /** The answer to an online-mode login before the session is checked. */
    Packet encryptionRequest();

    /** From the end of the login up to and including the join game packet (26.3: with the configuration phase). */
    List<Packet> join(GameProfile profile, int entityId);

    /** The command tree (null before 1.13). */
    Packet commands();

    Packet spawnPosition(int x, int y, int z);

    Packet position(double x, double y, double z, int teleportId);

    /** The chunk columns of the floor around chunk 0, 0 (26.3: inside a chunk batch). */
    List<Packet> floor();

    Packet playerListAdd(List<GameProfile> profiles);

    Packet playerListRemove(GameProfile profile);

    Packet health(float health, int food);

    Packet windowItems(int windowId, int stateId, Stack[] items);

    Packet setSlot(int windowId, int stateId, int slot, Stack stack);

    Packet heldSlot(int slot);

    Packet openChest(int windowId, Component title);

    Packet systemChat(Component text);

    /** A player's chat line as the receiver shows it ("<name> message"). */
    Packet playerChat(GameProfile sender, String message, byte[] signature, int index, long timeStamp, long salt);

    /** A private message: incoming for the target, or the sender's own outgoing copy. */
    Packet whisper(GameProfile sender, GameProfile target, String message, byte[] signature, int index, long timeStamp,
                   long salt, boolean incoming);

    Packet map(int mapId, byte[] colours);

    /** A keep-alive ping (null when the version has none). */
    Packet ping(int id);

    /** The suggestions for the typed text, each replacing text[start, start + length). */
    Packet tabComplete(String text, int start, int length, List<String> matches);

    Packet resourcePack(String url, String hash);

    Packet respawn();

    /** A plugin message (null on 26.3, where the stand-in runs no Forge handshake). */
    Packet pluginMessage(String channel, byte[] data);

    /** Hands one received packet to the receiver. */
    void receive(Packet packet, Receiver receiver);

    /** The block at x, y, z of the stand-in world: 0 air, 1 stone, 2 water (the 1.13+ state ids). */
    static int block(int x, int y, int z) {
        if (y != StandInServer.FLOOR_Y || x < -16 || x >= 32 || z < -16 || z >= 32) return 0;
        return x == StandInServer.SPAWN_X + 2 && z == StandInServer.SPAWN_Z ? 2 : 1;
    }
}
