/*
 * Sits in a player's Netty pipeline and rewrites the packets that pass through it so that modeled
 * entities, effects, mounts and hitboxes look and behave right for that one player. Outgoing
 * packets go through writeInterceptors and incoming ones through readInterceptors. A pre handler
 * may return the same packet, a replacement, or null to drop it. A post handler runs only after
 * the packet has been passed on. Spawn packets show models, destroy packets hide them, team
 * packets gain renderer entries, and interactions aimed at relay entities are redirected to the
 * entity that should receive them.
 */
package com.peldalio.modelengine.nms.v1_18_R1.network;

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
import com.peldalio.modelengine.nms.v1_18_R1.network.interact.ServerboundInteractPacketWrapper;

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
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    private final Player bukkit;
    private final EntityPlayer player;
    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;
    /**
     * Spawn packet types get both a pre handler (show the model, perhaps dropping the packet) and
     * a post handler (spawn mount points once the entity itself has been sent).
     */
    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;

    public ModelEngineChannelHandler(Player player) {
        bukkit = player;
        this.player = ((CraftPlayer) player).getHandle();
        ticker = ModelEngineAPI.getModelTicker();
        vfxTicker = ModelEngineAPI.getVFXTicker();
        writeInterceptors = new PacketInterceptor()
                .register(PacketPlayOutSpawnEntity.class, this::handleAddEntity)
                .register(PacketPlayOutSpawnEntityLiving.class, this::handleAddMob)
                .register(PacketPlayOutNamedEntitySpawn.class, this::handleAddPlayer)
                .register(PacketPlayOutEntityDestroy.class, this::handleRemoveEntities)
                .register(PacketPlayOutScoreboardTeam.class, this::handleSetPlayerTeam)
                .register(PacketPlayOutEntityMetadata.class, this::handleSetEntityData)
                .registerPost(PacketPlayOutRespawn.class, this::handleRespawn)
                .registerPost(PacketPlayOutPosition.class, this::handlePlayerPosition)
                .registerPost(PacketPlayOutSpawnEntity.class, this::handlePostAddEntity)
                .registerPost(PacketPlayOutSpawnEntityLiving.class, this::handlePostAddMob)
                .registerPost(PacketPlayOutNamedEntitySpawn.class, this::handlePostAddPlayer);
        readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput)
                .register(PacketPlayInUseEntity.class, this::handleInteract);

    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // A dropped packet returns before super.write, so its post handler never runs. The post
        // handler gets the original packet even when the pre handler returned a replacement.
        if (msg instanceof Packet packet) {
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
        if (msg instanceof Packet packet) {
            msg = readInterceptors.accept(packet);
            if (msg == null)
                return;

            super.channelRead(ctx, msg);
            readInterceptors.acceptPost(packet);
        } else
            super.channelRead(ctx, msg);
    }

    /**
     * Shows any model and any VFX found under this id to the player. Returns true when either one
     * wants its base entity hidden, which makes the caller drop the spawn packet. For example, a
     * visible model plus a VFX with a hidden base gives false | true, which is true. NPC bases
     * also register this player with the range manager, so tracking matches what was sent.
     */
    private boolean showModel(int id) {
        boolean shouldClear = false;
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null) {
            if (model.getBase().isNpc()) model.getRangeManager().addTrackedPlayer(bukkit);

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
     * Same as the int version, but the lookups use the UUID taken from a player spawn packet.
     */
    private boolean showModel(UUID id) {
        boolean shouldClear = false;
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null) {
            if (model.getBase().isNpc()) model.getRangeManager().addTrackedPlayer(bukkit);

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
        // A model is hidden when its base is alive. When the base is dead, it is hidden only if
        // getAnimationState(false) returns true. Otherwise the model stays shown to this player.
        if (model != null && (!model.getBase().isDead() || (model.getBase().isDead() && model.getAnimationState( false)))) {
            if (model.getBase().isNpc()) model.getRangeManager().removeTrackedPlayer(bukkit);

            model.hideFromPlayer(bukkit);
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null)
            vfx.hideFromPlayer(bukkit);
    }

    /**
     * Returning null drops the vanilla spawn, so a hidden base entity is never created on the
     * client.
     */
    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        return showModel(addEntityPacket.b()) ? null : addEntityPacket;
    }

    private Packet<?> handleAddMob(PacketPlayOutSpawnEntityLiving addMobPacket) {
        return showModel(addMobPacket.b()) ? null : addMobPacket;
    }

    private Packet<?> handleAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        return showModel(addPlayerPacket.c()) ? null : addPlayerPacket;
    }

    /**
     * The destroy packet always goes through. Each listed id only triggers hideModel first.
     */
    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy removeEntitiesPacket) {
        for (int id : removeEntitiesPacket.b())
            hideModel(id);
        return removeEntitiesPacket;
    }

    /**
     * Members with no entries skip the serialize round trip.
     */
    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam teamPacket) {
        if (teamPacket.e() == null || teamPacket.e().isEmpty())
            return teamPacket;

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        // The packet is written into a scratch buffer because its fields are read back from the
        // wire layout rather than through the object.
        teamPacket.a(byteBuf);

        String name = byteBuf.p();
        byte method = byteBuf.readByte();
        // Packets with method 1 or 2 pass through unchanged. Every other method gets renderer
        // names appended to its player list.
        if (method == 1 || method == 2)
            return teamPacket;

        // Using a set means a renderer is listed once even when two members resolve to the same
        // model.
        Set<String> renderers = Sets.newConcurrentHashSet();
        for (String member : teamPacket.e()) {
            UUID uuid;
            try {
                // Entries that do not parse as a UUID are treated as exact player names. Names
                // with no online player are skipped.
                uuid = UUID.fromString(member);
            } catch (IllegalArgumentException ignored) {
                Player player = Bukkit.getPlayerExact(member);
                if (player == null)
                    continue;

                uuid = player.getUniqueId();
            }
            ModeledEntity model = ModelEngineAPI.getModeledEntity(uuid);
            if (model == null) {
                continue;
            }
            for (ActiveModel activeModel : model.getModels().values()) {
                for (BoneRenderer renderer : activeModel.getRendererHandler().getFakeEntity().values())
                    renderers.add(renderer.getRendererUUID().toString());
            }
        }

        // Rebuild the packet with the renderers of the members' models added to the team
        PacketPlayOutScoreboardTeam.b parameters = method == 0 ? new PacketPlayOutScoreboardTeam.b(byteBuf) : null;

        List<String> players = byteBuf.a(PacketDataSerializer::p);
        players.addAll(renderers);

        // The reader index now sits past the consumed data, so these writes append a new packet
        // body. The constructor below reads that body rather than the original bytes.
        byteBuf.a(name);
        byteBuf.writeByte(method);
        if (method == 0) {
            parameters.a(byteBuf);
        }
        byteBuf.a(players, PacketDataSerializer::a);
        return new PacketPlayOutScoreboardTeam(byteBuf);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata dataPacket) {
        // Only metadata whose c() matches this player's own ae() is examined. All other metadata
        // is forwarded.
        if(dataPacket.c() != player.ae())
            return dataPacket;

        ModeledEntity model = ModelEngineAPI.getModeledEntity(player.cm());
        // If the player's own base entity is hidden, the packet is swallowed and self
        // fake-invisibility is applied instead.
        if (model != null && !model.isBaseEntityVisible()) {
            ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
            return null;
        }
        return dataPacket;
    }

    /**
     * Runs after the respawn packet is sent, so the dynamic hitbox is spawned after the client has
     * reset its world.
     */
    private void handleRespawn(PacketPlayOutRespawn respawnPacket) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * The hitbox is re-sent after each position packet has gone out.
     */
    private void handlePlayerPosition(PacketPlayOutPosition positionPacket) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * Runs after the spawn packet has been written, so the mount point arrives after the entity it
     * belongs to. It is only spawned when c() maps to a mount pair and that model has a mounted
     * bone for it.
     */
    private void handlePostAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        UUID uuid = addEntityPacket.c();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if(model != null) {
            Mountable bone = model.getMountManager().getMountedBone(uuid);
            if(bone != null)
                bone.getMountPoint().spawn(bukkit);
        }
    }
    /**
     * Same mount point handling as the entity spawn, applied to living-entity spawns.
     */
    private void handlePostAddMob(PacketPlayOutSpawnEntityLiving addMobPacket) {
        UUID uuid = addMobPacket.c();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if(model != null) {
            Mountable bone = model.getMountManager().getMountedBone(uuid);
            if(bone != null)
                bone.getMountPoint().spawn(bukkit);
        }
    }
    /**
     * Same mount point handling, applied to player spawns.
     */
    private void handlePostAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        UUID uuid = addPlayerPacket.c();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if(model != null) {
            Mountable bone = model.getMountManager().getMountedBone(uuid);
            if(bone != null)
                bone.getMountPoint().spawn(bukkit);
        }
    }

    /**
     * Copies the four steer values into the player's mount controller, if there is one. The packet
     * is always forwarded, so vanilla handling still runs.
     */
    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle inputPacket) {
        MountController controller = ModelEngineAPI.getPlayerMountController(player.cm());
        if(controller != null)
            controller.setInput(new MountController.MountInput(inputPacket.b(), inputPacket.c(), inputPacket.d(), inputPacket.e()));
        return inputPacket;
    }

    private Packet<?> handleInteract(PacketPlayInUseEntity interactPacket) {
        // The packet is serialized into a scratch buffer, and its fields are read back in wire
        // order with j() and readFloat(). The order of reads must not change.
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        interactPacket.a(buf);

        int entityId = buf.j();

        UUID relayUUID = ModelEngineAPI.getInteractionTicker().getModelRelay(entityId);
        // A relay id maps to a model UUID. When no model has that UUID, the same UUID is tried as
        // a sub-hitbox bone.
        if(relayUUID != null) {
            ModeledEntity model = ticker.getModeledEntity(relayUUID);
            if(model != null) {
                // Dummy bases have no server-side entity, so the interaction is dispatched to the
                // dummy directly. The packet is dropped even when the action id matches no case.
                if(model.getBase() instanceof Dummy dummy) {
                    int actionId = buf.j();
                    switch(actionId) {
                        case 0 -> {
                            // A hand value of 0 maps to HAND, and any other value maps to
                            // OFF_HAND.
                            int handId = buf.j();
                            dummy.onInteract(bukkit, handId == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        }
                        case 1 -> {
                            // Action 1 reaches the dummy as an unknown source with zero damage. No
                            // damage amount is read from the buffer.
                            dummy.onHurt(IDamageSource.UNKNOWN, 0F);
                        }
                        case 2 -> {
                            // The three floats are read before the hand value, matching the order
                            // in which they were serialized.
                            Vector pos = new Vector(buf.readFloat(), buf.readFloat(), buf.readFloat());
                            int handId = buf.j();
                            dummy.onInteractAt(bukkit, handId == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND, pos);
                        }
                    }
                    return null;
                } else {
                    // The packet is re-targeted at the real base entity id, so the server handles
                    // it as if that entity had been clicked.
                    return new ServerboundInteractPacketWrapper(model.getBase().getEntityId(), interactPacket);
                }
            } else {
                SubHitbox sub = ticker.getSubHitboxBone(relayUUID);
                if (sub != null) {
                    return new ServerboundInteractPacketWrapper(sub.getSubHitboxEntity().getEntityId(), interactPacket);
                }
            }
        }

        // When no relay matches, the player's own ae() may have a relayed target. If there is
        // none, the packet passes through unchanged.
        Integer relayedId = ModelEngineAPI.getInteractionTicker().getRelayedId(player.ae());
        if(relayedId != null) {
            return new ServerboundInteractPacketWrapper(relayedId, interactPacket);
        }

        return interactPacket;
    }
}
