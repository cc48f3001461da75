/*
 * Sits in a player's Netty pipeline and adjusts traffic for model display. Outbound spawn,
 * destroy, team and metadata packets are checked against the model and VFX tickers so that models
 * are shown or hidden for this player and hidden base entities are not spawned. Inbound steer and
 * interact packets feed mount controllers and redirect clicks to the entities behind models. Each
 * packet runs through a PacketInterceptor whose handler may return the same packet, a replacement
 * or null to drop it, and post handlers run only after the result has been passed on.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.network;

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
import com.peldalio.modelengine.nms.v1_19_0_R1.network.interact.ServerboundInteractPacketWrapper;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    private final Player bukkit;
    private final EntityPlayer player;

    /**
     * The tickers are looked up once, when the handler is built, and reused for every packet.
     */
    private final ModelTicker ticker = ModelEngineAPI.getModelTicker();
    private final VFXTicker vfxTicker = ModelEngineAPI.getVFXTicker();

    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;

    @SuppressWarnings("unchecked")
    public ModelEngineChannelHandler(Player player) {
        this.bukkit = player;
        this.player = ((CraftPlayer) player).getHandle();

        writeInterceptors = new PacketInterceptor()
                .register(PacketPlayOutSpawnEntity.class, this::handleAddEntity)
                .register(PacketPlayOutNamedEntitySpawn.class, this::handleAddPlayer)
                .register(PacketPlayOutEntityDestroy.class, this::handleRemoveEntities)
                .register(PacketPlayOutScoreboardTeam.class, this::handleSetPlayerTeam)
                .register(PacketPlayOutEntityMetadata.class, this::handleSetEntityData)
                .registerPost(PacketPlayOutRespawn.class, this::handleRespawn)
                .registerPost(PacketPlayOutPosition.class, this::handlePlayerPosition) // player teleports
                .registerPost(PacketPlayOutSpawnEntity.class, this::handlePostAddEntity)
                .registerPost(PacketPlayOutNamedEntitySpawn.class, this::handlePostAddPlayer);

        readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput)
                .register(PacketPlayInUseEntity.class, this::handleInteract);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The post step gets the original packet, not the replacement, and is skipped entirely
        // when a handler dropped the packet.
        if (msg instanceof Packet<?> packet) {
            Packet<?> result = this.writeInterceptors.accept(packet);
            if (result == null) {
                return;
            }
            super.write(ctx, result, promise);
            this.writeInterceptors.acceptPost(packet);
            return;
        }

        // Messages that are not packets pass through untouched.
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof Packet<?> packet) {
            Packet<?> result = this.readInterceptors.accept(packet);
            if (result == null) {
                return;
            }
            super.channelRead(ctx, result);
            this.readInterceptors.acceptPost(packet);
            return;
        }

        super.channelRead(ctx, msg);
    }

    /**
     * Returns true when the spawn should be withheld from this player because a model or VFX on
     * this id hides its base entity. The two results are OR'ed, e.g. a model with a visible base
     * plus a VFX with a hidden base gives false | true = true. NPC bases also get this player
     * added to the range manager's hand-kept set.
     */
    private boolean showModel(int id) {
        boolean r = false;

        ModeledEntity modeledEntity = ticker.getModeledEntity(id);
        if (modeledEntity != null) {
            if (modeledEntity.getBase().isNpc()) {
                modeledEntity.getRangeManager().addTrackedPlayer(bukkit);
            }

            modeledEntity.showToPlayer(bukkit);
            r = !modeledEntity.isBaseEntityVisible();
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);
            r |= !vfx.isBaseEntityVisible();
        }

        return r;
    }

    /**
     * Same steps as the int overload, keyed by UUID for player spawn packets.
     */
    private boolean showModel(UUID id) {
        boolean r = false;

        ModeledEntity modeledEntity = ticker.getModeledEntity(id);
        if (modeledEntity != null) {
            if (modeledEntity.getBase().isNpc()) {
                modeledEntity.getRangeManager().addTrackedPlayer(bukkit);
            }

            modeledEntity.showToPlayer(bukkit);
            r = !modeledEntity.isBaseEntityVisible();
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);
            r |= !vfx.isBaseEntityVisible();
        }

        return r;
    }

    private void hideModel(int id) {
        ModeledEntity modeledEntity = ticker.getModeledEntity(id);
        // The condition reduces to: the base is alive, or getAnimationState(false) is true. A dead
        // base with that false keeps its model shown here, while any VFX is hidden regardless.
        if (modeledEntity != null && (!modeledEntity.getBase().isDead()
                || (modeledEntity.getBase().isDead() && modeledEntity.getAnimationState(false)))) {
            if (modeledEntity.getBase().isNpc()) {
                modeledEntity.getRangeManager().removeTrackedPlayer(bukkit);
            }
            modeledEntity.hideFromPlayer(bukkit);
        }

        VFX vfx = vfxTicker.getVFX(id);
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
        // Models are hidden for each destroyed id, and the destroy packet itself always goes
        // through.
        for (int i : packet.b()) {
            hideModel(i);
        }
        return packet;
    }

    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam packet) {

        // Packets with no entries need no change and skip the serialization below.
        if (packet.e() == null || packet.e().isEmpty()) {
            return packet;
        }

        // The packet is written to a scratch buffer so its fields can be read back in wire order:
        // name, mode, parameters for mode 0 only, then the entry list.
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        packet.a(buf);

        String id = buf.q(); // name
        byte mode = buf.readByte(); // parameters mode

        if (mode == 1 || mode == 2) { // team removal or info update
            return packet;
        }

        // Each entry is parsed as a UUID, or else as an exact online player name; entries matching
        // neither, or having no modeled entity, are skipped. For a match, every bone renderer UUID
        // of every active model is added, e.g. one model with three renderers adds three strings
        // to the team's entries. The set drops duplicates.
        Set<String> set = Sets.newConcurrentHashSet();
        for (String s : packet.e()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                Player player = Bukkit.getPlayerExact(s);
                if (player == null) continue;
                uuid = player.getUniqueId();
            }
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(uuid);
            if (modeledEntity == null) continue;

            for (ActiveModel activeModel : modeledEntity.getModels().values()) {
                for (BoneRenderer boneRenderer : activeModel.getRendererHandler().getFakeEntity().values()) {
                    set.add(boneRenderer.getRendererUUID().toString());
                }
            }
        }

        PacketPlayOutScoreboardTeam.b params = mode == 0 ? new PacketPlayOutScoreboardTeam.b(buf) : null;

        // Reading continues from the same buffer, so the entry list is read after the name, mode
        // and optional parameters already consumed.
        List<String> entries = buf.a((PacketDataSerializer.a<String>) PacketDataSerializer::q);
        entries.addAll(set);

        // The rebuilt packet is appended to the same buffer. Since the original bytes were all
        // read, the reader index sits where this copy begins, and the constructor below reads the
        // new version.
        buf.a(id);
        buf.writeByte(mode);
        if (mode == 0) {
            params.a(buf);
        }

        buf.a(entries, (PacketDataSerializer.b<String>) PacketDataSerializer::a);

        return new PacketPlayOutScoreboardTeam(buf);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata packet) {

        // Only metadata for the id equal to player.ae() is examined; metadata for any other id
        // passes unchanged.
        if (packet.c() != player.ae()) {
            return packet;
        }

        ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(player.cp());
        if (modeledEntity != null) {
            // When the player's own model hides the base, the metadata packet is dropped and
            // setSelfFakeInvisible is called for this player instead.
            if (!modeledEntity.isBaseEntityVisible()) {
                ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);

                return null;
            }
        }

        return packet;
    }

    /**
     * Post handler: after a respawn packet has been written, the dynamic hitbox is spawned again
     * for this player.
     */
    private void handleRespawn(PacketPlayOutRespawn packet) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * Post handler: after a position packet has been written, the dynamic hitbox is spawned again
     * for this player.
     */
    private void handlePlayerPosition(PacketPlayOutPosition packet) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * As a post handler, the mount point is sent only after the spawn packet of the entity
     * carrying it has been written.
     */
    private void handlePostAddEntity(PacketPlayOutSpawnEntity packet) {
        UUID uuid = packet.c();
        ModeledEntity modeledEntity = ModelEngineAPI.getMountPair(uuid);
        if (modeledEntity != null) {
            Mountable mountable = modeledEntity.getMountManager().getMountedBone(uuid);
            if (mountable != null) { // we've just spawned a mounted entity, let's spawn the player on!
                mountable.getMountPoint().spawn(bukkit);
            }
        }
    }

    private void handlePostAddPlayer(PacketPlayOutNamedEntitySpawn packet) {
        UUID uuid = packet.c();
        ModeledEntity modeledEntity = ModelEngineAPI.getMountPair(uuid);
        if (modeledEntity != null) {
            Mountable mountable = modeledEntity.getMountManager().getMountedBone(uuid);
            if (mountable != null) { // we've just spawned a mounted entity, let's spawn the player on!
                mountable.getMountPoint().spawn(bukkit);
            }
        }
    }

    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle packet) {
        // The four steering values are copied into the player's mount controller when one exists;
        // the packet always goes on to the server unchanged.
        MountController controller = ModelEngineAPI.getPlayerMountController(player.cp());
        if (controller != null) {
            controller.setInput(new MountController.MountInput(
                    packet.b(),
                    packet.c(),
                    packet.d(),
                    packet.e()
            ));
        }

        return packet;
    }

    private Packet<?> handleInteract(PacketPlayInUseEntity packet) {

        // The packet is serialized so its fields can be read in wire order: target id, action,
        // then the action's own data.
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        packet.a(buf);

        int id = buf.k();
        // The target id is looked up as a relay to a model UUID; a null result skips straight to
        // the fallback below.
        UUID uuid = ModelEngineAPI.getInteractionTicker().getModelRelay(id);

        if (uuid != null) {
            ModeledEntity model = ticker.getModeledEntity(uuid);
            if (model != null) {
                if (model.getBase() instanceof Dummy dummy) {
                    // Action 0 reads a hand. Action 1 reads nothing more and reports a hurt with
                    // an unknown source and zero damage. Action 2 reads a three-float position and
                    // then a hand. Hand 0 maps to HAND and any other value to OFF_HAND. An action
                    // value outside 0 to 2 matches no case, but the packet is still dropped.
                    switch (buf.k()) { // ServerboundInteractPacket ActionType enum
                        case 0 -> { // Interact Action
                            int hand = buf.k();
                            dummy.onInteract(bukkit, hand == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        }
                        case 1 -> // Attack Action
                                dummy.onHurt(IDamageSource.UNKNOWN, 0);
                        case 2 -> {
                            Vector vector = new Vector(buf.readFloat(), buf.readFloat(), buf.readFloat());
                            int hand = buf.k();
                            dummy.onInteractAt(bukkit, hand == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND, vector);
                        }
                    }

                    // Dummy interactions are handled here, so the packet is dropped
                    return null;
                }
                // For a base that is not a Dummy, the interaction is retargeted to the base
                // entity's id.
                return new ServerboundInteractPacketWrapper(model.getBase().getEntityId(), packet);

            }
            // Reached only when no modeled entity has this UUID; a sub-hitbox bone retargets the
            // interaction to its own entity.
            SubHitbox subHitbox = ticker.getSubHitboxBone(uuid);
            if (subHitbox != null) {
                return new ServerboundInteractPacketWrapper(subHitbox.getSubHitboxEntity().getEntityId(), packet);
            }
        }

        // This fallback lookup is keyed on this player's player.ae() id, not on the clicked target
        // id.
        Integer result = ModelEngineAPI.getInteractionTicker().getRelayedId(player.ae());
        if (result != null) {
            return new ServerboundInteractPacketWrapper(result, packet);
        }

        return packet;
    }
}
