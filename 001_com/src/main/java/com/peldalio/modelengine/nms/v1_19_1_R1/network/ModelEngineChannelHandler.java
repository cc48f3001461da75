/*
 * Sits in one player's Netty pipeline and changes traffic about model-backed entities as that
 * player sees it. Outbound packets pass through writeInterceptors, whose handlers may return a
 * replacement, or null to drop the packet. Post handlers then run on the original packet once it
 * has been forwarded, and inbound packets go through readInterceptors the same way. Spawn and
 * destroy packets show or hide models and VFX for this viewer, team packets gain renderer members,
 * interactions aimed at model hitboxes are redirected, and steering input feeds the mount
 * controller.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.network;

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
import com.peldalio.modelengine.nms.v1_19_1_R1.network.interact.ServerboundInteractPacketWrapper;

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
    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;
    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;

    public ModelEngineChannelHandler(Player player) {
        this.bukkit = player;
        this.player = ((CraftPlayer) player).getHandle();
        this.ticker = ModelEngineAPI.getModelTicker();
        this.vfxTicker = ModelEngineAPI.getVFXTicker();
        // Spawn packets have a pre handler that may swallow them and a post handler that runs only
        // when the packet was not dropped.
        writeInterceptors = new PacketInterceptor()
                .register(PacketPlayOutSpawnEntity.class, this::handleAddEntity)
                .register(PacketPlayOutNamedEntitySpawn.class, this::handleAddPlayer)
                .register(PacketPlayOutEntityDestroy.class, this::handleRemoveEntities)
                .register(PacketPlayOutScoreboardTeam.class, this::handleSetPlayerTeam)
                .register(PacketPlayOutEntityMetadata.class, this::handleSetEntityData)
                .registerPost(PacketPlayOutRespawn.class, this::handleRespawn)
                .registerPost(PacketPlayOutPosition.class, this::handlePlayerPosition)
                .registerPost(PacketPlayOutSpawnEntity.class, this::handlePostAddEntity)
                .registerPost(PacketPlayOutNamedEntitySpawn.class, this::handlePostAddPlayer);
        readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput)
                .register(PacketPlayInUseEntity.class, this::handleInteract);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // A null from the interceptors ends the write here, so neither the packet nor its post
        // handlers go further. Post handlers get the packet as first received, not a replacement.
        if (msg instanceof Packet<?> packet) {
            msg = writeInterceptors.accept(packet);
            if (msg == null)
                return;
            super.write(ctx, msg, promise);

            writeInterceptors.acceptPost(packet);
        } else
            super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Works like write for inbound packets: a null drops the packet before the next handler,
        // and post handlers see the packet as received.
        if (msg instanceof Packet<?> packet) {
            msg = readInterceptors.accept(packet);
            if (msg == null)
                return;
            super.channelRead(ctx, msg);

            readInterceptors.acceptPost(packet);
        } else
            super.channelRead(ctx, msg);
    }

    /**
     * Returns true when the base entity should stay hidden from this player. A model and a VFX can
     * both match the same id; each one is shown, and either one with an invisible base is enough
     * to return true. NPC bases also add this player to the range manager's hand-kept set, which
     * getPlayerInRange merges in.
     */
    private boolean showModel(int id) {
        boolean shouldClear = false;
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null) {
            if (model.getBase().isNpc())
                model.getRangeManager().addTrackedPlayer(bukkit);
            model.showToPlayer(bukkit);

            shouldClear = !model.isBaseEntityVisible();
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);

            shouldClear |= !vfx.isBaseEntityVisible();
        }
        return shouldClear;
    }

    /**
     * Same as the int overload, but the model and VFX are looked up by UUID, as player spawn
     * packets carry.
     */
    private boolean showModel(UUID id) {
        boolean shouldClear = false;
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null) {
            if (model.getBase().isNpc())
                model.getRangeManager().addTrackedPlayer(bukkit);
            model.showToPlayer(bukkit);

            shouldClear = !model.isBaseEntityVisible();
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);

            shouldClear |= !vfx.isBaseEntityVisible();
        }
        return shouldClear;
    }

    private void hideModel(int id) {
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null) {
            // A living base is always hidden. A dead one is hidden only when
            // getAnimationState(false) is true; otherwise the model stays shown to this player.
            if (!model.getBase().isDead() || (model.getBase().isDead() && model.getAnimationState(false))) {
                if (model.getBase().isNpc())
                    model.getRangeManager().removeTrackedPlayer(bukkit);
                model.hideFromPlayer(bukkit);
            }
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null)
            vfx.hideFromPlayer(bukkit);
    }

    /**
     * When showModel returns true, the spawn packet is dropped, so the client never receives the
     * base entity itself.
     */
    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        return showModel(addEntityPacket.b()) ? null : addEntityPacket;
    }

    private Packet<?> handleAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        return showModel(addPlayerPacket.c()) ? null : addPlayerPacket;
    }

    /**
     * Every id in the destroy packet is checked, and the packet itself always goes through.
     */
    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy removeEntitiesPacket) {
        for (int id : removeEntitiesPacket.b())
            hideModel(id);

        return removeEntitiesPacket;
    }

    /**
     * Adds the renderer UUIDs of modeled members to a team packet. The packet is serialized, and
     * values are taken back from the buffer in their written order: name, the method byte,
     * parameters only for method 0, then the member list. Methods 1 and 2 pass unchanged. Any
     * other method is rebuilt with the same name, method and parameters, and with the member list
     * plus every collected renderer UUID string.
     */
    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam teamPacket) {
        if (teamPacket.e() == null || teamPacket.e().isEmpty())
            return teamPacket;

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        teamPacket.a(byteBuf);

        String name = byteBuf.q();

        byte method = byteBuf.readByte();
        if (method == 1 || method == 2)
            return teamPacket;

        Set<String> renderers = Sets.newConcurrentHashSet();
        // Each member is tried first as a UUID and then as the exact name of an online player. A
        // member that matches neither, or that has no model, adds nothing. A member whose active
        // models hold three bone renderers in total adds three UUID strings.
        for (String member : teamPacket.e()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(member);
            } catch (IllegalArgumentException ignored) {
                Player player = Bukkit.getPlayerExact(member);
                if (player == null)
                    continue;
                uuid = player.getUniqueId();
            }
            ModeledEntity model = ModelEngineAPI.getModeledEntity(uuid);
            if (model == null)
                continue;

            for (ActiveModel activeModel : model.getModels().values())
                for (BoneRenderer renderer : activeModel.getRendererHandler().getFakeEntity().values())
                    renderers.add(renderer.getRendererUUID().toString());
        }
        // Must be taken before the member list, because for method 0 the parameters come before
        // the list in the buffer.
        PacketPlayOutScoreboardTeam.b parameters = method == 0 ? new PacketPlayOutScoreboardTeam.b(byteBuf) : null;

        List<String> players = byteBuf.a((PacketDataSerializer.a<String>) buf -> buf.q());
        players.addAll(renderers);

        // The new packet is built from the same buffer, so the values read earlier are passed back
        // in the same order.
        byteBuf.a(name);
        byteBuf.writeByte(method);
        if (method == 0) {
            parameters.a(byteBuf);
        }

        byteBuf.a(players, (PacketDataSerializer.b<String>) (buf, value) -> buf.a(value));
        return new PacketPlayOutScoreboardTeam(byteBuf);
    }

    /**
     * Drops metadata packets whose c() equals this player's ae() while the player's model hides
     * the base, and calls setSelfFakeInvisible in their place. Packets about other entities,
     * players without a model, and visible bases pass through.
     */
    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata dataPacket) {
        if (dataPacket.c() != player.ae())
            return dataPacket;

        ModeledEntity model = ModelEngineAPI.getModeledEntity(player.co());
        if (model == null || model.isBaseEntityVisible())
            return dataPacket;

        ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
        return null;
    }

    /**
     * Runs after the respawn packet has been forwarded, and spawns the dynamic hitbox for this
     * player.
     */
    private void handleRespawn(PacketPlayOutRespawn respawnPacket) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * Also runs after forwarding, so every position packet sent to this player spawns the dynamic
     * hitbox for them again.
     */
    private void handlePlayerPosition(PacketPlayOutPosition positionPacket) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * Runs after the spawn packet is forwarded, so the mount point of a bone this entity rides is
     * spawned for the viewer only after the entity itself. Entities with no mount pair or no
     * mounted bone are skipped.
     */
    private void handlePostAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        UUID uuid = addEntityPacket.c();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if (model != null) {
            Mountable bone = model.getMountManager().getMountedBone(uuid);
            if (bone != null)
                bone.getMountPoint().spawn(bukkit);
        }
    }

    /**
     * Same as handlePostAddEntity, for player spawn packets.
     */
    private void handlePostAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        UUID uuid = addPlayerPacket.c();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if (model != null) {
            Mountable bone = model.getMountManager().getMountedBone(uuid);
            if (bone != null)
                bone.getMountPoint().spawn(bukkit);
        }
    }

    /**
     * Hands the four steering values to the player's mount controller when one exists, and always
     * lets the packet through to the server.
     */
    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle inputPacket) {
        MountController controller = ModelEngineAPI.getPlayerMountController(player.co());
        if (controller != null) {
            MountController.MountInput input = new MountController.MountInput(
                    inputPacket.b(), inputPacket.c(), inputPacket.d(), inputPacket.e());
            controller.setInput(input);
        }
        return inputPacket;
    }

    /**
     * Redirects interactions with relay entities. The packet is serialized and its fields are
     * taken in written order: entity id, action id, then, for action 2 only, three floats before
     * the hand id. A relay tied to a model with a Dummy base is handled here and the packet is
     * dropped. Other models get the packet rewrapped with their base entity id, and sub-hitbox
     * bones with their hitbox entity id.
     */
    private Packet<?> handleInteract(PacketPlayInUseEntity interactPacket) {
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        interactPacket.a(buf);
        int entityId = buf.k();
        UUID relayUUID = ModelEngineAPI.getInteractionTicker().getModelRelay(entityId);
        if (relayUUID != null) {
            ModeledEntity model = ticker.getModeledEntity(relayUUID);
            if (model != null) {
                if (model.getBase() instanceof Dummy dummy) {
                    int actionId = buf.k();
                    // Action 0 reads a hand, action 1 reports a hurt with zero damage, and action
                    // 2 reads a position and a hand. A hand id of 0 maps to HAND and any other
                    // value to OFF_HAND. Unknown action ids do nothing here, and the packet is
                    // still dropped.
                    switch (actionId) {
                        case 0: {
                            int handId = buf.k();
                            dummy.onInteract(bukkit, handId == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                            break;
                        }
                        case 1:
                            dummy.onHurt(IDamageSource.UNKNOWN, 0.0F);
                            break;
                        case 2: {
                            Vector pos = new Vector(buf.readFloat(), buf.readFloat(), buf.readFloat());
                            int handId = buf.k();
                            dummy.onInteractAt(bukkit, handId == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND, pos);
                            break;
                        }
                    }
                    return null;
                }
                return new ServerboundInteractPacketWrapper(model.getBase().getEntityId(), interactPacket);
            } else {
                SubHitbox sub = ticker.getSubHitboxBone(relayUUID);
                if (sub != null) {
                    return new ServerboundInteractPacketWrapper(sub.getSubHitboxEntity().getEntityId(), interactPacket);
                }
            }
        }

        // Fallback when no relay matched. The lookup is keyed on this player's own ae(), not on
        // the entity id in the packet, and a hit rewraps the packet with that relayed id.
        Integer relayedId = ModelEngineAPI.getInteractionTicker().getRelayedId(player.ae());
        if (relayedId != null)
            return new ServerboundInteractPacketWrapper(relayedId, interactPacket);

        return interactPacket;
    }
}
