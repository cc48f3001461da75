/*
 * A per-player Netty duplex handler that intercepts game packets in both directions. Outgoing
 * spawn, destroy, team and metadata packets pass through writeInterceptors, which may replace a
 * packet or return null to drop it. After a packet is written, post hooks run for respawn,
 * position and spawn packets. Spawning an entity id shows the matching modeled entity or VFX to
 * this player, and destroying it hides them. Team packets gain the renderer UUIDs of modeled
 * members. Incoming steer and use-entity packets feed mount input and redirect interactions on
 * model parts to the entity or hitbox they stand for.
 */
package com.peldalio.modelengine.nms.v1_20_R3.network;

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
import com.peldalio.modelengine.nms.v1_20_R3.network.interact.ServerboundInteractPacketWrapper;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    private final Player bukkit;
    private final EntityPlayer player;
    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;
    /**
     * write and channelRead treat a null result from accept as "drop this packet", and call
     * acceptPost with the original packet once the result has been passed on.
     */
    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;

    public ModelEngineChannelHandler(Player bukkit) {
        this.bukkit = bukkit;
        this.player = ((CraftPlayer) bukkit).getHandle();
        this.ticker = ModelEngineAPI.getModelTicker();
        this.vfxTicker = ModelEngineAPI.getVFXTicker();
        // PacketPlayOutSpawnEntity is registered twice. The pre-write handler may drop the spawn,
        // and the post handler spawns mount points only after the spawn has been written.
        this.writeInterceptors = new PacketInterceptor()
                .register(PacketPlayOutSpawnEntity.class, this::handleAddEntity)
                .register(PacketPlayOutEntityDestroy.class, this::handleRemoveEntities)
                .register(PacketPlayOutScoreboardTeam.class, this::handleSetPlayerTeam)
                .register(PacketPlayOutEntityMetadata.class, this::handleSetEntityData)
                .registerPost(PacketPlayOutRespawn.class, this::handleRespawn)
                .registerPost(PacketPlayOutPosition.class, this::handlePlayerPosition)
                .registerPost(PacketPlayOutSpawnEntity.class, this::handlePostAddEntity);
        this.readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput)
                .register(PacketPlayInUseEntity.class, this::handleInteract);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof Packet<?> packet) {
            try {
                // Each sub-packet of a bundle is filtered on its own, and dropped ones are left
                // out of the rebuilt bundle. For example, a bundle of 3 in which one spawn is
                // hidden is written as a bundle of 2. Post hooks then run only for the kept
                // packets, after the whole bundle is written.
                if (packet instanceof ClientboundBundlePacket bundle) {
                    List<Packet<? super PacketListenerPlayOut>> subPacket = new ArrayList<>();
                    List<Packet<?>> sent = new ArrayList<>();
                    for (Packet<?> i : bundle.a()) {
                        Packet<?> mod = writeInterceptors.accept(i);
                        if (mod == null)
                            continue;
                        subPacket.add((Packet<? super PacketListenerPlayOut>) mod);
                        // Records the original packet rather than its replacement, so post
                        // handlers see the packet as it was before rewriting.
                        sent.add(i);
                    }
                    ClientboundBundlePacket bundle2 = new ClientboundBundlePacket(subPacket);
                    super.write(ctx, bundle2, promise);
                    for (Packet<?> i : sent)
                        writeInterceptors.acceptPost(i);
                    return;
                }
                Packet<?> rewrite = writeInterceptors.accept(packet);
                if (rewrite == null)
                    return;
                super.write(ctx, rewrite, promise);
                writeInterceptors.acceptPost(packet);
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return;
        }
        // Non-packet messages pass through unchanged.
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Uses the same accept, forward and post flow as write, but without a catch, so exceptions
        // from read handlers propagate to the pipeline.
        if (msg instanceof Packet<?> packet) {
            Packet<?> rewrite = readInterceptors.accept(packet);
            if (rewrite == null)
                return;
            super.channelRead(ctx, rewrite);
            readInterceptors.acceptPost(packet);
            return;
        }
        super.channelRead(ctx, msg);
    }

    /**
     * Returns true when the modeled entity or the VFX with this id reports its base entity as not
     * visible, which makes handleAddEntity drop the spawn packet. For NPC bases, this player is
     * also added to the range manager's hand-tracked players.
     */
    private boolean showModel(int id) {
        boolean hideFake = false;
        ModeledEntity modeledEntity = ticker.getModeledEntity(id);
        if (modeledEntity != null) {
            if (modeledEntity.getBase().isNpc())
                modeledEntity.getRangeManager().addTrackedPlayer(bukkit);
            modeledEntity.showToPlayer(bukkit);
            hideFake = !modeledEntity.isBaseEntityVisible();
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);
            hideFake |= !vfx.isBaseEntityVisible();
        }

        return hideFake;
    }

    /**
     * Does the same as the id variant, with both lookups done by UUID.
     */
    private boolean showModel(UUID uuid) {
        boolean hideFake = false;
        ModeledEntity modeledEntity = ticker.getModeledEntity(uuid);
        if (modeledEntity != null) {
            if (modeledEntity.getBase().isNpc())
                modeledEntity.getRangeManager().addTrackedPlayer(bukkit);
            modeledEntity.showToPlayer(bukkit);
            hideFake = !modeledEntity.isBaseEntityVisible();
        }

        VFX vfx = vfxTicker.getVFX(uuid);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);
            hideFake |= !vfx.isBaseEntityVisible();
        }

        return hideFake;
    }

    private void hideModel(int id) {
        ModeledEntity modeledEntity = ticker.getModeledEntity(id);
        // Hides the model when the base is alive, or when it is dead and getAnimationState(false)
        // is true. A dead base with false keeps the model shown. The VFX is hidden in every case.
        if (modeledEntity != null && (!modeledEntity.getBase().isDead() || modeledEntity.getBase().isDead() && modeledEntity.getAnimationState(false))) {
            if (modeledEntity.getBase().isNpc())
                modeledEntity.getRangeManager().removeTrackedPlayer(bukkit);
            modeledEntity.hideFromPlayer(bukkit);
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null)
            vfx.hideFromPlayer(bukkit);
    }

    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity packet) {
        boolean hideFake = showModel(packet.a());
        return hideFake ? null : packet;
    }

    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy packet) {
        for (int i : packet.a())
            hideModel(i);
        // The destroy packet is always passed on unchanged, after each listed id has been hidden.
        return packet;
    }

    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam packet) {
        // Packets with no member list pass through untouched.
        if (packet.f() == null || packet.f().isEmpty())
            return packet;

        // Serializes the packet so its fields can be read in order: first a string, then a byte
        // id. Ids 1 and 2 are returned unchanged.
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        packet.a(buf);
        String s = buf.s();
        byte id = buf.readByte();

        if (id == 1 || id == 2)
            return packet;

        Set<String> set = Sets.newConcurrentHashSet();
        // Add ModelEngine team members
        for (String str : packet.f()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(str);
            } catch (IllegalArgumentException e) {
                Player target = Bukkit.getPlayerExact(str);
                if (target == null)
                    continue;
                uuid = target.getUniqueId();
            }

            ModeledEntity part = ModelEngineAPI.getModeledEntity(uuid);
            if (part == null)
                continue;

            for (ActiveModel p : part.getModels().values()) {
                for (BoneRenderer l : p.getRendererHandler().getFakeEntity().values()) {
                    set.add(l.getRendererUUID().toString());
                }
            }
        }

        // Continues reading the same buffer: a b block only for id 0, then the member list, to
        // which the collected UUIDs are appended. For example, one member with 2 models of 3
        // renderers each adds 6 entries.
        PacketPlayOutScoreboardTeam.b info = id == 0 ? new PacketPlayOutScoreboardTeam.b(buf) : null;
        List<String> playerList = buf.a((PacketDataSerializer.a<String>) reader -> reader.s());
        playerList.addAll(set);

        // These writes append after the bytes already read, so the new packet, built from the
        // buffer's read position, decodes only the rewritten data.
        buf.a(s);
        buf.k(id);
        if (id == 0)
            info.a(buf);
        buf.a(playerList, (PacketDataSerializer.b<String>) (writer, entry) -> writer.a(entry));
        return new PacketPlayOutScoreboardTeam(buf);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata packet) {
        // Only packets whose a() equals player.aj() are considered. When this player's modeled
        // entity hides its base, the packet is dropped and setSelfFakeInvisible is called instead.
        if (packet.a() != player.aj())
            return packet;

        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(player.cw());
        if (modeledEntity == null || modeledEntity.isBaseEntityVisible()) {
            return packet;
        }

        ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
        return null;
    }

    private void handleRespawn(PacketPlayOutRespawn packet) {
        // Runs after the respawn packet is written, re-spawning the dynamic hitbox for this
        // player.
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    private void handlePlayerPosition(PacketPlayOutPosition packet) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * Runs after the spawn packet is written. If the spawned UUID belongs to a mount pair, the
     * mounted bone's mount point is then spawned for this player.
     */
    private void handlePostAddEntity(PacketPlayOutSpawnEntity packet) {
        UUID uuid = packet.d();
        ModeledEntity modeled = ModelEngineAPI.getMountPair(uuid);
        if (modeled != null) {
            Mountable mountable = modeled.getMountManager().getMountedBone(uuid);
            if (mountable != null)
                mountable.getMountPoint().spawn(bukkit);
        }
    }

    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle packet) {
        // Forwards packet.a, d, e and f as the mount input. The packet itself always continues to
        // the server.
        MountController controller = ModelEngineAPI.getPlayerMountController(player.cw());
        if (controller != null)
            controller.setInput(new MountController.MountInput(packet.a(), packet.d(), packet.e(), packet.f()));
        return packet;
    }

    private Packet<?> handleInteract(PacketPlayInUseEntity packet) {
        // Serializes the packet so its fields can be read in order. The first value read with n()
        // is the id that is looked up as a model relay.
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        packet.a(buf);
        int id = buf.n();

        // Model part relay
        UUID relay = ModelEngineAPI.getInteractionTicker().getModelRelay(id);
        if (relay != null) {
            // Modeled Entity relay
            ModeledEntity modeledEntity = ticker.getModeledEntity(relay);
            if (modeledEntity != null) {
                if (modeledEntity.getBase() instanceof Dummy) {
                    // Fake the event, we don't need the server to know about dummy interactions

                    Dummy dummy = (Dummy) modeledEntity.getBase();
                    // Action 0 reads a hand value, and action 2 reads three floats and then a
                    // hand. A hand of 0 maps to HAND and any other value to OFF_HAND. Other action
                    // values call nothing but are still dropped below.
                    int action = buf.n();
                    switch (action) {
                        case 0 -> {
                            int hand = buf.n();
                            dummy.onInteract(bukkit, hand == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        }
                        case 1 -> dummy.onHurt(IDamageSource.UNKNOWN, 0.0F);
                        case 2 -> {
                            Vector vector = new Vector(buf.readFloat(), buf.readFloat(), buf.readFloat());
                            int hand = buf.n();
                            dummy.onInteractAt(bukkit, hand == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND, vector);
                        }
                    }

                    // Dropping the packet means the server never processes an interaction with a
                    // Dummy.
                    return null;
                }

                // Native Minecraft entity
                return new ServerboundInteractPacketWrapper(modeledEntity.getBase().getEntityId(), packet);
            }

            // SubHitbox relay
            SubHitbox sub = ticker.getSubHitboxBone(relay);
            if (sub != null)
                return new ServerboundInteractPacketWrapper(sub.getSubHitboxEntity().getEntityId(), packet);
        }

        // Relay registered for this player's entity id
        Integer relayedId = ModelEngineAPI.getInteractionTicker().getRelayedId(player.aj());
        // When nothing matched, the packet passes unchanged.
        if (relayedId != null)
            return new ServerboundInteractPacketWrapper(relayedId, packet);

        return packet;
    }
}
