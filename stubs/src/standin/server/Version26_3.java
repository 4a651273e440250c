// STAND-IN, NOT A REBUILD: part of a small stand-in for a Minecraft server, for this machine only (127.0.0.1).
// The 26.3 packets (org.geysermc.mcprotocollib.v26_3) of the stand-in server: login finished, a configuration
// phase with the registries PacketHandler_v26_3 reads (dimension_type, chat_type), a command tree with a signable
// message argument, player chat by chat-type id, chunk sections as bytes, items by protocol id.
package standin.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.github.steveice10.mc.auth.data.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.cloudburstmc.math.vector.Vector3d;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.nbt.NbtType;
import org.geysermc.mcprotocollib.network.packet.Packet;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.ArgumentSignature;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.ClientCommand;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.Holder;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.PlayerListEntry;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.PlayerListEntryAction;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.RegistryEntry;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.chunk.ChunkSection;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandNode;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandParser;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.CommandType;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.CommandProperties;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.IntegerProperties;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.command.properties.StringProperties;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.entity.player.PlayerSpawnInfo;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.inventory.ContainerType;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.item.ItemStack;
import org.geysermc.mcprotocollib.v26_3.protocol.data.game.level.map.MapData;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.clientbound.ClientboundPingPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.clientbound.ClientboundResourcePackPushPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundClientInformationPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundCustomPayloadPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundPongPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.common.serverbound.ServerboundResourcePackPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.configuration.clientbound.ClientboundFinishConfigurationPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.configuration.clientbound.ClientboundRegistryDataPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundCommandSuggestionsPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundCommandsPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundLoginPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerChatPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerInfoRemovePacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundPlayerInfoUpdatePacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundRespawnPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.ClientboundSystemChatPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.player.ClientboundPlayerPositionPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHealthPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.entity.player.ClientboundSetHeldSlotPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetContentPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundContainerSetSlotPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.inventory.ClientboundOpenScreenPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchFinishedPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundChunkBatchStartPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundLevelChunkWithLightPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.clientbound.level.ClientboundMapItemDataPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatAckPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatCommandPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatCommandSignedPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundChatSessionUpdatePacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundClientCommandPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundClientTickEndPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundCommandSuggestionPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.ServerboundPlayerLoadedPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClickPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.inventory.ServerboundContainerClosePacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.level.ServerboundAcceptTeleportationPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.level.ServerboundChunkBatchReceivedPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.level.ServerboundPlayerInputPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerPosRotPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerRotPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundMovePlayerStatusOnlyPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundPlayerActionPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundSetCarriedItemPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.ingame.serverbound.player.ServerboundUseItemPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.login.clientbound.ClientboundHelloPacket;
import org.geysermc.mcprotocollib.v26_3.protocol.packet.login.clientbound.ClientboundLoginFinishedPacket;

/**
 * Builds the 26.3 login, configuration and play packets for a server with a fixed three by three
 * floor, a small command tree and signed player chat resolved through chat-type ids. Most client
 * packets are only logged, where a vanilla server would act on them.
 */
final class Version26_3 implements GameVersion {
    /** The overworld of the dimension_type registry: 24 sections from y = -64. */
    private static final int MIN_Y = -64, HEIGHT = 384, SECTIONS = HEIGHT / 16;
    /** Chat types by registry id. */
    private static final int CHAT = 0, MSG_INCOMING = 1, MSG_OUTGOING = 2;

    @Override
    public String name() {
        return "26.3";
    }

    @Override
    public int inventorySize() {
        return 46;
    }

    @Override
    public Packet encryptionRequest() {
        return new ClientboundHelloPacket();
    }

    @Override
    public List<Packet> join(GameProfile profile, int entityId) {
        NbtMap overworld = NbtMap.builder().putInt("min_y", MIN_Y).putInt("height", HEIGHT).putBoolean("ultrawarm", false).build();
        List<RegistryEntry> chatTypes = List.of(
                chatType("minecraft:chat", "chat.type.text", NbtMap.EMPTY, "sender", "content"),
                chatType("minecraft:msg_command_incoming", "commands.message.display.incoming", GRAY_ITALIC, "sender", "content"),
                chatType("minecraft:msg_command_outgoing", "commands.message.display.outgoing", GRAY_ITALIC, "target", "content"));
        // Only two registries are sent before configuration ends. A vanilla server first exchanges
        // known packs with the client, then sends tags and many more registries, such as biomes
        // and damage types.
        return List.of(
                new ClientboundLoginFinishedPacket(profile),
                new ClientboundRegistryDataPacket(Key.key("minecraft:dimension_type"),
                        List.of(new RegistryEntry(Key.key("minecraft:overworld"), overworld))),
                new ClientboundRegistryDataPacket(Key.key("minecraft:chat_type"), chatTypes),
                new ClientboundFinishConfigurationPacket(),
                new ClientboundLoginPacket(entityId, new PlayerSpawnInfo(0)));
    }

    private static final NbtMap GRAY_ITALIC = NbtMap.builder().putString("color", "gray").putBoolean("italic", true).build();

    private static RegistryEntry chatType(String id, String key, NbtMap style, String... parameters) {
        NbtMap chat = NbtMap.builder().putString("translation_key", key).putCompound("style", style)
                .putList("parameters", NbtType.STRING, List.of(parameters)).build();
        return new RegistryEntry(Key.key(id), NbtMap.builder().putCompound("chat", chat).build());
    }

    /** msg targets message (message: the signable message argument), the stand-in's commands as literals. */
    @Override
    public Packet commands() {
        List<CommandNode> nodes = new ArrayList<>();
        int message = node(nodes, CommandType.ARGUMENT, true, "message", CommandParser.MESSAGE, null);
        int targets = node(nodes, CommandType.ARGUMENT, false, "targets", CommandParser.ENTITY, null, message);
        int reason = node(nodes, CommandType.ARGUMENT, true, "reason", CommandParser.STRING, StringProperties.GREEDY_PHRASE);
        int count = node(nodes, CommandType.ARGUMENT, true, "count", CommandParser.INTEGER, new IntegerProperties(1, 64));
        int item = node(nodes, CommandType.ARGUMENT, true, "item", CommandParser.STRING, StringProperties.SINGLE_WORD, count);
        int location = node(nodes, CommandType.ARGUMENT, true, "location", CommandParser.VEC3, null);
        int password = node(nodes, CommandType.ARGUMENT, true, "password", CommandParser.STRING, StringProperties.SINGLE_WORD);
        Map<String, int[]> literals = new LinkedHashMap<>();
        literals.put("msg", new int[] {targets});
        literals.put("kick", new int[] {reason});
        literals.put("give", new int[] {item});
        literals.put("tp", new int[] {location});
        literals.put("login", new int[] {password});
        for (String name : StandInServer.COMMANDS) literals.putIfAbsent(name, new int[0]);
        List<Integer> children = new ArrayList<>();
        for (Map.Entry<String, int[]> l : literals.entrySet()) {
            boolean executable = !l.getKey().equals("msg") && !l.getKey().equals("tp") && !l.getKey().equals("login");
            children.add(node(nodes, CommandType.LITERAL, executable, l.getKey(), null, null, l.getValue()));
        }
        int root = node(nodes, CommandType.ROOT, false, "", null, null, children.stream().mapToInt(i -> i).toArray());
        return new ClientboundCommandsPacket(nodes.toArray(new CommandNode[0]), root);
    }

    private static int node(List<CommandNode> nodes, CommandType type, boolean executable, String name, CommandParser parser,
                            CommandProperties properties, int... children) {
        nodes.add(new CommandNode(type, executable, children, -1, name, parser, properties));
        return nodes.size() - 1;
    }

    @Override
    public Packet spawnPosition(int x, int y, int z) {
        // No spawn-position packet is built, so none is sent; a vanilla server sends the default
        // spawn position after login.
        return null;
    }

    @Override
    public Packet position(double x, double y, double z, int teleportId) {
        return new ClientboundPlayerPositionPacket(teleportId, Vector3d.from(x, y, z), Vector3d.from(0, 0, 0), 0f, 0f, List.of());
    }

    @Override
    public List<Packet> floor() {
        List<Packet> packets = new ArrayList<>();
        packets.add(new ClientboundChunkBatchStartPacket());
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                ByteBuf buf = Unpooled.buffer();
                for (int s = 0; s < SECTIONS; s++) {
                    ChunkSection section = new ChunkSection();
                    for (int i = 0; i < 4096; i++) {
                        int x = i & 15, z = i >> 4 & 15, y = i >> 8;
                        section.setBlock(x, y, z, GameVersion.block(cx * 16 + x, MIN_Y + s * 16 + y, cz * 16 + z));
                    }
                    section.write(buf);
                }
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                // Each column carries only the section bytes, with no heightmaps, block entities
                // or light data; a vanilla chunk-with-light packet includes all of these.
                packets.add(new ClientboundLevelChunkWithLightPacket(cx, cz, data));
            }
        }
        packets.add(new ClientboundChunkBatchFinishedPacket(9));
        return packets;
    }

    @Override
    public Packet playerListAdd(List<GameProfile> profiles) {
        PlayerListEntry[] entries = profiles.stream()
                .map(p -> new PlayerListEntry(p.getId(), p, null, null, null))
                .toArray(PlayerListEntry[]::new);
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.of(PlayerListEntryAction.ADD_PLAYER), entries);
    }

    @Override
    public Packet playerListRemove(GameProfile profile) {
        return new ClientboundPlayerInfoRemovePacket(List.of(profile.getId()));
    }

    @Override
    public Packet health(float health, int food) {
        // Saturation is always 5 here, whereas a vanilla server sends the player's current food
        // saturation.
        return new ClientboundSetHealthPacket(health, food, 5f);
    }

    private static ItemStack stack(Stack s) {
        // Stacks carry no data components, so names, damage and enchantments never reach the
        // client; a vanilla server sends them with the item.
        return s == null ? null : new ItemStack(s.item().protocolId, s.count(), null);
    }

    @Override
    public Packet windowItems(int windowId, int stateId, Stack[] items) {
        ItemStack[] stacks = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) stacks[i] = stack(items[i]);
        return new ClientboundContainerSetContentPacket(windowId, stateId, stacks);
    }

    @Override
    public Packet setSlot(int windowId, int stateId, int slot, Stack stack) {
        return new ClientboundContainerSetSlotPacket(windowId, stateId, slot, stack(stack));
    }

    @Override
    public Packet heldSlot(int slot) {
        return new ClientboundSetHeldSlotPacket(slot);
    }

    @Override
    public Packet openChest(int windowId, Component title) {
        return new ClientboundOpenScreenPacket(windowId, ContainerType.GENERIC_9X3, title);
    }

    @Override
    public Packet systemChat(Component text) {
        return new ClientboundSystemChatPacket(text, false);
    }

    @Override
    public Packet playerChat(GameProfile sender, String message, byte[] signature, int index, long timeStamp, long salt) {
        return new ClientboundPlayerChatPacket(sender.getId(), index, signature, message, timeStamp, salt, List.of(), null,
                new Holder(CHAT, null), Component.text(sender.getName()), null);
    }

    @Override
    public Packet whisper(GameProfile sender, GameProfile target, String message, byte[] signature, int index,
                          long timeStamp, long salt, boolean incoming) {
        return new ClientboundPlayerChatPacket(sender.getId(), index, signature, message, timeStamp, salt, List.of(), null,
                new Holder(incoming ? MSG_INCOMING : MSG_OUTGOING, null), Component.text(sender.getName()),
                Component.text(target.getName()));
    }

    @Override
    public Packet map(int mapId, byte[] colours) {
        return new ClientboundMapItemDataPacket(mapId, new MapData(128, 128, 0, 0, colours));
    }

    @Override
    public Packet ping(int id) {
        return new ClientboundPingPacket(id);
    }

    @Override
    public Packet tabComplete(String text, int start, int length, List<String> matches) {
        return new ClientboundCommandSuggestionsPacket(start, length, matches.toArray(new String[0]));
    }

    @Override
    public Packet resourcePack(String url, String hash) {
        return new ClientboundResourcePackPushPacket(UUID.nameUUIDFromBytes(url.getBytes()), url, hash);
    }

    @Override
    public Packet respawn() {
        return new ClientboundRespawnPacket(new PlayerSpawnInfo(0));
    }

    @Override
    public Packet pluginMessage(String channel, byte[] data) {
        // No custom payload is built, so plugin messages are dropped for this version; a vanilla
        // server sends at least its brand on a custom payload channel.
        return null;
    }

    @Override
    public void receive(Packet packet, Receiver r) {
        if (packet instanceof ServerboundChatPacket p) {
            r.chat(p.getMessage(), p.getSignature(), p.getTimeStamp(), p.getSalt());
        } else if (packet instanceof ServerboundChatCommandPacket p) {
            r.command(p.getCommand(), Map.of(), System.currentTimeMillis(), 0);
        } else if (packet instanceof ServerboundChatCommandSignedPacket p) {
            Map<String, byte[]> signatures = new LinkedHashMap<>();
            for (ArgumentSignature s : p.getSignatures()) signatures.put(s.getName(), s.getSignature());
            r.command(p.getCommand(), signatures, p.getTimeStamp(), p.getSalt());
        } else if (packet instanceof ServerboundChatSessionUpdatePacket p) {
            r.chatSession(p.getSessionId(), p.getPublicKey());
        } else if (packet instanceof ServerboundCommandSuggestionPacket p) {
            r.tabComplete(p.getText());
        } else if (packet instanceof ServerboundClientCommandPacket p) {
            if (p.getRequest() == ClientCommand.PERFORM_RESPAWN) r.respawn();
        } else if (packet instanceof ServerboundAcceptTeleportationPacket p) {
            r.teleportConfirmed(p.getId());
        } else if (packet instanceof ServerboundMovePlayerPosPacket p) {
            r.moved(p.getX(), p.getY(), p.getZ());
        } else if (packet instanceof ServerboundMovePlayerPosRotPacket p) {
            r.moved(p.getX(), p.getY(), p.getZ());
        } else if (packet instanceof ServerboundMovePlayerRotPacket || packet instanceof ServerboundMovePlayerStatusOnlyPacket
                || packet instanceof ServerboundClientTickEndPacket) {
            // every tick: not logged
        } else if (packet instanceof ServerboundPlayerInputPacket p) {
            r.log("player input forward=" + p.getForward() + " backward=" + p.getBackward() + " left=" + p.getLeft()
                    + " right=" + p.getRight() + " jump=" + p.getJump() + " shift=" + p.getShift());
        } else if (packet instanceof ServerboundPlayerLoadedPacket) {
            r.log("player loaded");
        } else if (packet instanceof ServerboundChatAckPacket p) {
            r.log("chat ack " + p.getOffset());
        } else if (packet instanceof ServerboundContainerClickPacket p) {
            // Clicks are only logged and the container is not updated. A vanilla server checks the
            // click against its own state and resends the contents when they differ.
            r.log("window click window=" + p.getContainerId() + " slot=" + p.getSlot() + " " + p.getActionType() + " "
                    + p.getAction() + " state=" + p.getStateId());
        } else if (packet instanceof ServerboundContainerClosePacket p) {
            r.log("close window " + p.getContainerId());
        } else if (packet instanceof ServerboundPlayerActionPacket p) {
            r.log("drop " + p.getAction() + " sequence=" + p.getSequence());
        } else if (packet instanceof ServerboundSetCarriedItemPacket p) {
            r.log("held slot " + p.getSlot());
        } else if (packet instanceof ServerboundUseItemPacket p) {
            r.log("use item " + p.getHand() + " sequence=" + p.getSequence());
        } else if (packet instanceof ServerboundClientInformationPacket p) {
            r.log("client settings locale=" + p.getLocale() + " view=" + p.getViewDistance());
        } else if (packet instanceof ServerboundResourcePackPacket p) {
            r.log("resource pack " + p.getStatus() + " " + p.getId());
        } else if (packet instanceof ServerboundCustomPayloadPacket p) {
            r.log("plugin message " + p.getChannel().asString() + " (" + p.getData().length + " bytes)");
        } else if (packet instanceof ServerboundPongPacket p) {
            r.log("pong " + p.getId());
        } else if (packet instanceof ServerboundChunkBatchReceivedPacket p) {
            // The requested chunks per tick is only logged. A vanilla server uses this value to
            // pace the chunks it sends next.
            r.log("chunk batch received " + p.getDesiredChunksPerTick());
        } else {
            r.log("packet " + packet.getClass().getSimpleName());
        }
    }
}
