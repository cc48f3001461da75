/*
 * Sits in a player's Netty pipeline and passes each outgoing and incoming packet through a
 * PacketInterceptor chain. Outgoing spawn packets make models and VFX visible to this player and
 * are dropped when the base must stay hidden. Destroy packets hide models and VFX, team packets
 * gain the renderer UUIDs of modeled entities, and self metadata is swallowed when the player's
 * model hides its base. After respawn, position and spawn packets are written, the dynamic hitbox
 * and mount points are spawned for the player. Incoming steering goes to the mount controller, and
 * interaction packets are redirected to the model's base, a sub-hitbox or a relayed id, or
 * consumed for Dummy bases.
 */
package com.peldalio.modelengine.nms.v1_19_R2.network;

import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.Dummy;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.Mountable;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.model.mananger.ModelTicker;
import com.peldalio.modelengine.api.model.mananger.VFXTicker;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.mount.controller.MountController;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.world.IDamageSource;
import com.peldalio.modelengine.nms.v1_19_R2.network.interact.ServerboundInteractPacketWrapper;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import it.unimi.dsi.fastutil.ints.IntListIterator;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    /**
     * The same player in Bukkit form; player below is its server-side handle.
     */
    private final Player bukkit;
    private final EntityPlayer player;
    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;
    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;

    public ModelEngineChannelHandler(Player player) {
        this.bukkit = player;
        this.player = ((CraftPlayer) player).getHandle();
        this.ticker = ModelEngineAPI.getModelTicker();
        this.vfxTicker = ModelEngineAPI.getVFXTicker();

        // Pre-send handlers return the packet to write, a replacement, or null to drop it;
        // post-send handlers run only after the packet has been passed on.
        writeInterceptors = new PacketInterceptor()
                // Pre-send
                .register(PacketPlayOutSpawnEntity.class, this::handleAddEntity)
                .register(PacketPlayOutNamedEntitySpawn.class, this::handleAddPlayer)
                .register(PacketPlayOutEntityDestroy.class, this::handleRemoveEntities)
                .register(PacketPlayOutScoreboardTeam.class, this::handleSetPlayerTeam)
                .register(PacketPlayOutEntityMetadata.class, this::handleSetEntityData)
                // Post-send
                .registerPost(PacketPlayOutRespawn.class, this::handleRespawn)
                .registerPost(PacketPlayOutPosition.class, this::handlePlayerPosition)
                .registerPost(PacketPlayOutSpawnEntity.class, this::handlePostAddEntity)
                .registerPost(PacketPlayOutNamedEntitySpawn.class, this::handlePostAddPlayer);
        readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput)
                .register(PacketPlayInUseEntity.class, this::handleInteract);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object obj, ChannelPromise promise) throws Exception {
        if (obj instanceof Packet<?> packet) {
            // A null result returns without calling super.write, so nothing further down the
            // pipeline sees the packet.
            Packet<?> result = writeInterceptors.accept(packet);
            if (result == null) {
                return;
            }
            super.write(ctx, result, promise);
            // Post hooks receive the original packet even when a pre-send handler substituted
            // another.
            writeInterceptors.acceptPost(packet);
        } else {
            super.write(ctx, obj, promise);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) throws Exception {
        if (obj instanceof Packet<?> packet) {
            Packet<?> result = readInterceptors.accept(packet);
            if (result == null) {
                return;
            }
            super.channelRead(ctx, result);
            readInterceptors.acceptPost(packet);
        } else {
            super.channelRead(ctx, obj);
        }
    }

    /**
     * Shows the model and VFX with this id to the player and returns true when either keeps its
     * base entity hidden, which tells the caller to drop the spawn packet. For example, a model
     * with a visible base plus a VFX with a hidden base yields false || true = true. The
     * AtomicBoolean serves only as a mutable flag.
     */
    private boolean showModel(int entityId) {
        AtomicBoolean containsModel = new AtomicBoolean();
        ModeledEntity model = ticker.getModeledEntity(entityId);
        if (model != null) {
            // For NPC bases, the player is added to the range manager's hand-added set, so
            // getPlayerInRange lists them even when the tracker does not.
            if (model.getBase().isNpc()) {
                model.getRangeManager().addTrackedPlayer(bukkit);
            }
            model.showToPlayer(bukkit);
            containsModel.set(!model.isBaseEntityVisible());
        }
        VFX vfx = vfxTicker.getVFX(entityId);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);
            containsModel.set(containsModel.get() || !vfx.isBaseEntityVisible());
        }
        return containsModel.get();
    }

    /**
     * The UUID counterpart of the method above, used for player spawn packets.
     */
    private boolean showModel(UUID uuid) {
        AtomicBoolean containsModel = new AtomicBoolean();
        ModeledEntity model = ticker.getModeledEntity(uuid);
        if (model != null) {
            if (model.getBase().isNpc()) {
                model.getRangeManager().addTrackedPlayer(bukkit);
            }
            model.showToPlayer(bukkit);
            containsModel.set(!model.isBaseEntityVisible());
        }
        VFX vfx = vfxTicker.getVFX(uuid);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);
            containsModel.set(containsModel.get() || !vfx.isBaseEntityVisible());
        }
        return containsModel.get();
    }

    private void hideModel(int entityId) {
        ModeledEntity model = ticker.getModeledEntity(entityId);
        // A live base is always hidden; a dead one is hidden only when getAnimationState(false) is
        // true, otherwise the model stays shown to this player. The VFX is hidden regardless.
        if (model != null && (!model.getBase().isDead() || model.getBase().isDead() && model.getAnimationState(false))) {
            if (model.getBase().isNpc()) {
                model.getRangeManager().removeTrackedPlayer(bukkit);
            }
            model.hideFromPlayer(bukkit);
        }
        VFX vfx = vfxTicker.getVFX(entityId);
        if (vfx != null) {
            vfx.hideFromPlayer(bukkit);
        }
    }

    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity packet) {
        return showModel(packet.b()) ? null : packet;
    }

    private Packet<?> handleAddPlayer(PacketPlayOutNamedEntitySpawn packet) {
        return showModel(packet.c()) ? null : packet;
    }

    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy packet) {
        // Every id in the destroy packet is hidden, and the packet is still forwarded unchanged.
        for (IntListIterator iterator = packet.b().iterator(); iterator.hasNext(); ) {
            hideModel(iterator.next());
        }
        return packet;
    }

    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam packet) {
        // Packets without an entry list pass unchanged.
        if (packet.e() == null || packet.e().isEmpty()) {
            return packet;
        }
        // The packet is serialised into a buffer so its fields can be read in wire order; packets
        // whose byte after the name is 1 or 2 pass unchanged.
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        packet.a(buf);

        String name = buf.q();
        byte color = buf.readByte();
        if (color == 1 || color == 2) {
            return packet;
        }
        Set<String> rendererNames = Sets.newConcurrentHashSet();
        // Entries that do not parse as a UUID are looked up as exact online player names, and
        // unknown names are skipped. For each entry with a modeled entity, the UUID of every bone
        // renderer of every active model is collected.
        for (String s : packet.e()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                // Nametag
                Player player = Bukkit.getPlayerExact(s);
                if (player == null) {
                    continue;
                }
                uuid = player.getUniqueId();
            }
            ModeledEntity model = ModelEngineAPI.getModeledEntity(uuid);
            if (model != null) {
                for (ActiveModel active : model.getModels().values()) {
                    for (BoneRenderer renderer : active.getRendererHandler().getFakeEntity().values()) {
                        rendererNames.add(renderer.getRendererUUID().toString());
                    }
                }
            }
        }

        // The rest of the packet is read from the same buffer: the b block only when the byte is
        // 0, then the string list. Those fields are then written back in the same order. Because
        // the reader index has already passed the original bytes, the new packet is built from the
        // rewritten data. Reads and writes must keep the same order.
        PacketPlayOutScoreboardTeam.b b = color == 0 ? new PacketPlayOutScoreboardTeam.b(buf) : null;
        List<String> list = buf.a(PacketDataSerializer::q);
        list.addAll(rendererNames);

        buf.a(name);
        buf.writeByte(color);
        if (color == 0) {
            b.a(buf);
        }
        buf.a(list, PacketDataSerializer::a);

        return new PacketPlayOutScoreboardTeam(buf);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata packet) {
        // Only metadata whose b() equals player.ah() is considered, and only when the modeled
        // entity found through player.cs() hides its base.
        if (packet.b() != player.ah()) {
            return packet;
        }
        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(player.cs());
        if (modeledEntity == null || modeledEntity.isBaseEntityVisible()) {
            return packet;
        }

        // The packet is dropped, and the entity handler is asked to set this player
        // self-fake-invisible instead.
        ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
        return null;
    }


    /**
     * Runs after the respawn packet is written and spawns the dynamic hitbox for this player
     * again.
     */
    private void handleRespawn(PacketPlayOutRespawn packet) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * Runs after the position packet is written, with the same hitbox respawn.
     */
    private void handlePlayerPosition(PacketPlayOutPosition packet) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * Runs after the spawn packet is written; if that entity's UUID is a mount pair, the mount
     * point of its mounted bone is spawned for this player.
     */
    private void handlePostAddEntity(PacketPlayOutSpawnEntity packet) {
        UUID uuid = packet.c();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if (model != null) {
            Mountable mountable = model.getMountManager().getMountedBone(uuid);
            if (mountable != null) {
                mountable.getMountPoint().spawn(bukkit);
            }
        }
    }

    private void handlePostAddPlayer(PacketPlayOutNamedEntitySpawn packet) {
        UUID uuid = packet.c();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if (model != null) {
            Mountable mountable = model.getMountManager().getMountedBone(uuid);
            if (mountable != null) {
                mountable.getMountPoint().spawn(bukkit);
            }
        }
    }

    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle packet) {
        MountController controller = ModelEngineAPI.getPlayerMountController(player.cs());
        if (controller != null) {
            // The four packet values become the controller's input, and the packet is always
            // forwarded.
            controller.setInput(new MountController.MountInput(packet.b(), packet.c(), packet.d(), packet.e()));
        }
        return packet;
    }

    /**
     * The packet is serialised so the target id, action and hand can be read in order. Lookup
     * tries the interaction relay, then the modeled entity, then a sub-hitbox, and finally the
     * relayed id.
     */
    private Packet<?> handleInteract(PacketPlayInUseEntity packet) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        packet.a(buf);
        int entityId = buf.k();

        UUID modelRelay = ModelEngineAPI.getInteractionTicker().getModelRelay(entityId);
        if (modelRelay != null) {
            ModeledEntity model = ticker.getModeledEntity(modelRelay);
            if (model != null) {
                if (model.getBase() instanceof Dummy d) {
                    // A second k() selects the action: 0 reads a hand where 0 means HAND and
                    // anything else OFF_HAND, 1 reports a hurt with zero damage, and 2 reads three
                    // floats and then the hand.
                    switch (buf.k()) {
                        case 0 ->
                                d.onInteract(bukkit, buf.k() == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        case 1 -> d.onHurt(IDamageSource.UNKNOWN, 0);
                        case 2 -> {
                            // The target position precedes the hand in the packet
                            Vector vector = new Vector(buf.readFloat(), buf.readFloat(), buf.readFloat());
                            d.onInteractAt(bukkit, buf.k() == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND, vector);
                        }
                    }
                    // Every interaction with a Dummy base is consumed here, including action
                    // values other than 0 to 2.
                    return null;
                } else {
                    // Non-Dummy bases get the packet re-addressed to the base's entity id.
                    return new ServerboundInteractPacketWrapper(model.getBase().getEntityId(), packet);
                }
            }
            SubHitbox subHitbox = ticker.getSubHitboxBone(modelRelay);
            if (subHitbox != null) {
                return new ServerboundInteractPacketWrapper(subHitbox.getSubHitboxEntity().getEntityId(), packet);
            }
        }
        // This lookup is keyed by player.ah(), not by the entityId read from the packet.
        Integer relayedId = ModelEngineAPI.getInteractionTicker().getRelayedId(player.ah());
        if (relayedId != null) {
            return new ServerboundInteractPacketWrapper(relayedId, packet);
        }
        return packet;
    }
}
