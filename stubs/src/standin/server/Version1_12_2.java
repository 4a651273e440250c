// STAND-IN, NOT A REBUILD: part of a small stand-in for a Minecraft server, for this machine only (127.0.0.1).
// The 1.12.2 packets (protocol 340) of the stand-in server: no configuration phase, no signing, column chunks
// of block states keyed by legacy id and data, items by legacy id.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.github.steveice10.mc.auth.data.GameProfile;
import com.github.steveice10.mc.common.DefaultComponentSerializer;
import com.github.steveice10.mc.common.chunk.StateStorage;
import com.github.steveice10.mc.v1_12_2.protocol.data.game.ClientRequest;
import com.github.steveice10.mc.v1_12_2.protocol.data.game.PlayerListEntryAction;
import com.github.steveice10.mc.v1_12_2.protocol.data.game.chunk.Chunk;
import com.github.steveice10.mc.v1_12_2.protocol.data.game.chunk.Column;
import com.github.steveice10.mc.v1_12_2.protocol.data.game.entity.metadata.ItemStack;
import com.github.steveice10.mc.v1_12_2.protocol.data.game.entity.metadata.Position;
import com.github.steveice10.mc.v1_12_2.protocol.data.game.window.WindowType;
import com.github.steveice10.mc.v1_12_2.protocol.data.game.world.block.BlockState;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientChatPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientPluginMessagePacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientRequestPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientResourcePackStatusPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientSettingsPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.ClientTabCompletePacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerActionPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerChangeHeldItemPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerPositionPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerPositionRotationPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerRotationPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.player.ClientPlayerUseItemPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.window.ClientCloseWindowPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.window.ClientConfirmTransactionPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.window.ClientWindowActionPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.client.world.ClientTeleportConfirmPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerChatPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerJoinGamePacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerPlayerListEntryPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerPluginMessagePacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerResourcePackSendPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerRespawnPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.ServerTabCompletePacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.player.ServerPlayerChangeHeldItemPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.player.ServerPlayerHealthPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.entity.player.ServerPlayerPositionRotationPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerOpenWindowPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerSetSlotPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.window.ServerWindowItemsPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerChunkDataPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerMapDataPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.ingame.server.world.ServerSpawnPositionPacket;
import com.github.steveice10.mc.v1_12_2.protocol.packet.login.server.EncryptionRequestPacket;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.geysermc.mcprotocollib.network.packet.Packet;

/**
 * Builds the 1.12.2 packets for a server that sends a fixed three by three floor of chunk columns
 * around the origin and mostly only logs what the client sends. A vanilla server sends chunks
 * around the player out to the view distance, and it acts on clicks, item use and client settings.
 */
final class Version1_12_2 implements GameVersion {
    /** Block states by the world's block kind (air, stone, water 9:0). */
    private static final BlockState[] STATES = {new BlockState(0, 0), new BlockState(1, 0), new BlockState(9, 0)};

    @Override
    public String name() {
        return "1.12.2";
    }

    @Override
    public int inventorySize() {
        return 45;
    }

    @Override
    public Packet encryptionRequest() {
        return new EncryptionRequestPacket();
    }

    @Override
    public List<Packet> join(GameProfile profile, int entityId) {
        return List.of(new ServerJoinGamePacket(entityId, 0));
    }

    @Override
    public Packet commands() {
        return null;
    }

    @Override
    public Packet spawnPosition(int x, int y, int z) {
        return new ServerSpawnPositionPacket(new Position(x, y, z));
    }

    @Override
    public Packet position(double x, double y, double z, int teleportId) {
        return new ServerPlayerPositionRotationPacket(x, y, z, 0f, 0f, List.of(), teleportId);
    }

    @Override
    public List<Packet> floor() {
        List<Packet> packets = new ArrayList<>();
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                Chunk[] chunks = new Chunk[16];
                for (int s = 0; s < 16; s++) {
                    StateStorage<BlockState> blocks = null;
                    for (int i = 0; i < 4096; i++) {
                        int x = i & 15, z = i >> 4 & 15, y = i >> 8;
                        int kind = GameVersion.block(cx * 16 + x, s * 16 + y, cz * 16 + z);
                        if (kind == 0) continue;
                        if (blocks == null) blocks = new StateStorage<>(STATES[0]);
                        blocks.set(x, y, z, STATES[kind]);
                    }
                    if (blocks != null) chunks[s] = new Chunk(blocks);
                }
                packets.add(new ServerChunkDataPacket(new Column(cx, cz, chunks)));
            }
        }
        return packets;
    }

    @Override
    public Packet playerListAdd(List<GameProfile> profiles) {
        ServerPlayerListEntryPacket.Entry[] entries = profiles.stream()
                .map(p -> new ServerPlayerListEntryPacket.Entry(p, null))
                .toArray(ServerPlayerListEntryPacket.Entry[]::new);
        return new ServerPlayerListEntryPacket(PlayerListEntryAction.ADD_PLAYER, entries);
    }

    @Override
    public Packet playerListRemove(GameProfile profile) {
        return new ServerPlayerListEntryPacket(PlayerListEntryAction.REMOVE_PLAYER,
                new ServerPlayerListEntryPacket.Entry[] {new ServerPlayerListEntryPacket.Entry(profile, null)});
    }

    @Override
    public Packet health(float health, int food) {
        // Saturation is always 5 here, whereas a vanilla server sends the player's current food
        // saturation.
        return new ServerPlayerHealthPacket(health, food, 5f);
    }

    private static ItemStack stack(Stack s) {
        // Every stack goes out with damage 0 and no NBT, so the client cannot see durability,
        // metadata variants or enchantments, all of which a vanilla 1.12.2 server carries in the
        // stack.
        return s == null ? null : new ItemStack(s.item().legacyId, s.count(), 0, null);
    }

    @Override
    public Packet windowItems(int windowId, int stateId, Stack[] items) {
        ItemStack[] stacks = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) stacks[i] = stack(items[i]);
        return new ServerWindowItemsPacket(windowId, stacks);
    }

    @Override
    public Packet setSlot(int windowId, int stateId, int slot, Stack stack) {
        return new ServerSetSlotPacket(windowId, slot, stack(stack));
    }

    @Override
    public Packet heldSlot(int slot) {
        return new ServerPlayerChangeHeldItemPacket(slot);
    }

    @Override
    public Packet openChest(int windowId, Component title) {
        return new ServerOpenWindowPacket(windowId, WindowType.CHEST, DefaultComponentSerializer.get().serialize(title));
    }

    @Override
    public Packet systemChat(Component text) {
        return new ServerChatPacket(text, ServerChatPacket.Type.SYSTEM);
    }

    @Override
    public Packet playerChat(GameProfile sender, String message, byte[] signature, int index, long timeStamp, long salt) {
        return new ServerChatPacket(Component.translatable("chat.type.text", Component.text(sender.getName()),
                Component.text(message)), ServerChatPacket.Type.CHAT);
    }

    @Override
    public Packet whisper(GameProfile sender, GameProfile target, String message, byte[] signature, int index,
                          long timeStamp, long salt, boolean incoming) {
        Component text = incoming
                ? Component.translatable("commands.message.display.incoming", Component.text(sender.getName()), Component.text(message))
                : Component.translatable("commands.message.display.outgoing", Component.text(target.getName()), Component.text(message));
        return new ServerChatPacket(text.color(NamedTextColor.GRAY).decorate(TextDecoration.ITALIC), ServerChatPacket.Type.CHAT);
    }

    @Override
    public Packet map(int mapId, byte[] colours) {
        return new ServerMapDataPacket(mapId, new ServerMapDataPacket.MapData(128, 128, 0, 0, colours));
    }

    @Override
    public Packet ping(int id) {
        return null;
    }

    @Override
    public Packet tabComplete(String text, int start, int length, List<String> matches) {
        // 1.12 replaces the whole last word, the '/' of a command name included.
        String lead = text.substring(text.lastIndexOf(' ') + 1, start);
        return new ServerTabCompletePacket(matches.stream().map(m -> lead + m).toArray(String[]::new));
    }

    @Override
    public Packet resourcePack(String url, String hash) {
        return new ServerResourcePackSendPacket(url, hash);
    }

    @Override
    public Packet respawn() {
        return new ServerRespawnPacket(0);
    }

    @Override
    public Packet pluginMessage(String channel, byte[] data) {
        return new ServerPluginMessagePacket(channel, data);
    }

    @Override
    public void receive(Packet packet, Receiver r) {
        if (packet instanceof ClientChatPacket p) {
            long now = System.currentTimeMillis();
            if (p.getMessage().startsWith("/")) r.command(p.getMessage().substring(1), Map.of(), now, 0);
            else r.chat(p.getMessage(), null, now, 0);
        } else if (packet instanceof ClientTabCompletePacket p) {
            r.tabComplete(p.getText());
        } else if (packet instanceof ClientRequestPacket p) {
            if (p.getRequest() == ClientRequest.RESPAWN) r.respawn();
        } else if (packet instanceof ClientTeleportConfirmPacket p) {
            r.teleportConfirmed(p.getTeleportId());
        } else if (packet instanceof ClientPlayerPositionPacket p) {
            r.moved(p.getX(), p.getY(), p.getZ());
        } else if (packet instanceof ClientPlayerPositionRotationPacket p) {
            r.moved(p.getX(), p.getY(), p.getZ());
        } else if (packet instanceof ClientPlayerRotationPacket) {
            // turning only: not logged
        } else if (packet instanceof ClientWindowActionPacket p) {
            // Clicks are only logged: the inventory is not changed and no confirm-transaction
            // reply is sent. A vanilla 1.12.2 server answers each click with an accepted or
            // rejected confirmation.
            r.log("window click window=" + p.getWindowId() + " slot=" + p.getSlot() + " " + p.getAction() + " "
                    + p.getParam() + " action=" + p.getActionId());
        } else if (packet instanceof ClientPlayerActionPacket p) {
            r.log("drop " + p.getAction());
        } else if (packet instanceof ClientPlayerChangeHeldItemPacket p) {
            r.log("held slot " + p.getSlot());
        } else if (packet instanceof ClientPlayerUseItemPacket p) {
            r.log("use item " + p.getHand());
        } else if (packet instanceof ClientSettingsPacket p) {
            r.log("client settings locale=" + p.getLocale() + " view=" + p.getRenderDistance());
        } else if (packet instanceof ClientResourcePackStatusPacket p) {
            r.log("resource pack " + p.getStatus());
        } else if (packet instanceof ClientPluginMessagePacket p) {
            r.pluginMessage(p.getChannel(), p.getData());
        } else if (packet instanceof ClientCloseWindowPacket p) {
            r.log("close window " + p.getWindowId());
        } else if (packet instanceof ClientConfirmTransactionPacket p) {
            r.log("confirm transaction window=" + p.getWindowId() + " action=" + p.getActionId());
        } else {
            r.log("packet " + packet.getClass().getSimpleName());
        }
    }
}
