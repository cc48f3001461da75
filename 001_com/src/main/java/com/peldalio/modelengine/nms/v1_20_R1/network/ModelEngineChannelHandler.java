/*
 * A Netty duplex handler built for one player that rewrites model-related packets in both
 * directions. Outgoing spawn packets show a modeled entity or VFX to the player and are dropped
 * when its base should stay hidden. Destroy packets hide them, and team packets gain the UUIDs of
 * model renderer entities. Metadata matching player.af() is dropped while the matching model hides
 * its base. Post handlers run after a packet is written, to spawn the dynamic hitbox or a mount
 * point. Incoming steer packets feed the mount controller, and use-entity packets are handed to a
 * Dummy or re-targeted to the entity behind the clicked id.
 */
package com.peldalio.modelengine.nms.v1_20_R1.network;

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
import com.peldalio.modelengine.nms.v1_20_R1.network.interact.ServerboundInteractPacketWrapper;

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
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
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

    @SuppressWarnings("unchecked")
    public ModelEngineChannelHandler(Player bukkit) {
        this.bukkit = bukkit;
        player = ((CraftPlayer)bukkit).getHandle();
        ticker = ModelEngineAPI.getModelTicker();
        vfxTicker = ModelEngineAPI.getVFXTicker();

        // Spawn packets are registered both ways. The pre handler decides whether the packet is
        // written at all, and the post handler only runs after a packet actually passed through.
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

        // A read handler may return a replacement packet, such as the interact wrapper, or null to
        // stop the packet from reaching later pipeline handlers.
        readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput)
                .register(PacketPlayInUseEntity.class, this::handleInteract);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(ChannelHandlerContext context, Object object, ChannelPromise promise) throws Exception {
        // Non-packet objects are written through untouched.
        if (object instanceof Packet packet) {
            try {
                // If it is a bundle packet, we need to parse its content
                if (packet instanceof ClientboundBundlePacket bundle) {

                    // Build a new bundle from the intercepted packets
                    List packets = new ArrayList<>();
                    List<Packet> posts = new ArrayList<>();
                    // Each inner packet is filtered on its own, and dropped ones are left out of
                    // the new bundle and get no post handling. Post handlers receive the original
                    // packet, not the replacement.
                    for (Packet bundlePacket : bundle.a()) {
                        Packet result = writeInterceptors.accept(bundlePacket);
                        if (result == null)
                            continue;
                        packets.add(result);
                        posts.add(bundlePacket);
                    }

                    // The rebuilt bundle is written even when every inner packet was dropped, so
                    // it can be empty.
                    super.write(context, new ClientboundBundlePacket(packets), promise);
                    for (Packet post : posts)
                        writeInterceptors.acceptPost(post);
                    return;
                }

                Packet result = writeInterceptors.accept(packet);
                if (result != null) {
                    super.write(context, result, promise);
                    writeInterceptors.acceptPost(packet);
                }
            } catch (Throwable throwable) {
                // Any error from an interceptor or post handler is printed and swallowed. If it
                // was thrown before super.write, the packet is simply not sent.
                throwable.printStackTrace();
            }
        } else {
            super.write(context, object, promise);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object object) throws Exception {
        if (object instanceof Packet packet) {
            // Unlike write, errors from read interceptors are not caught here and propagate to
            // Netty.
            Packet result = readInterceptors.accept(packet);
            if (result == null)
                return;
            super.channelRead(context, result);
            readInterceptors.acceptPost(packet);
        } else {
            super.channelRead(context, object);
        }
    }

    /**
     * Returns true when the spawn packet should be dropped. Both lookups always run, so an id with
     * both a model and a VFX shows both. If either one has an invisible base, the packet is
     * suppressed: a visible model with a hidden VFX gives false OR true, which is true.
     */
    private boolean showModel(int entityId) {
        boolean result = false;
        ModeledEntity modeledEntity = ticker.getModeledEntity(entityId);
        if (modeledEntity != null) {
            if (modeledEntity.getBase().isNpc()) {
                // NPC viewers are tracked manually
                modeledEntity.getRangeManager().addTrackedPlayer(bukkit);
            }
            modeledEntity.showToPlayer(bukkit);
            result = !modeledEntity.isBaseEntityVisible();
        }
        VFX vfx = vfxTicker.getVFX(entityId);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);
            result |= !vfx.isBaseEntityVisible();
        }
        return result;
    }

    /**
     * Same rules as the int overload, looked up by UUID for player spawn packets.
     */
    private boolean showModel(UUID uuid) {
        boolean result = false;
        ModeledEntity modeledEntity = ticker.getModeledEntity(uuid);
        if (modeledEntity != null) {
            if (modeledEntity.getBase().isNpc()) {
                // NPC viewers are tracked manually
                modeledEntity.getRangeManager().addTrackedPlayer(bukkit);
            }
            modeledEntity.showToPlayer(bukkit);
            result = !modeledEntity.isBaseEntityVisible();
        }
        VFX vfx = vfxTicker.getVFX(uuid);
        if (vfx != null) {
            vfx.showToPlayer(bukkit);
            result |= !vfx.isBaseEntityVisible();
        }
        return result;
    }

    private void hideModel(int entityId) {
        ModeledEntity modeledEntity = ticker.getModeledEntity(entityId);
        // A live base is always hidden. A dead base is hidden only when getAnimationState(false)
        // is true; otherwise its model stays shown.
        if (modeledEntity != null && (!modeledEntity.getBase().isDead() ||
                                       modeledEntity.getBase().isDead() && modeledEntity.getAnimationState(false))) {
            if (modeledEntity.getBase().isNpc()) {
                // NPC viewers are tracked manually
                modeledEntity.getRangeManager().removeTrackedPlayer(bukkit);
            }
            modeledEntity.hideFromPlayer(bukkit);
        }
        VFX vfx = vfxTicker.getVFX(entityId);
        if (vfx != null) {
            vfx.hideFromPlayer(bukkit);
        }
    }

    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity packet) {
        // Null drops the spawn packet, so the base entity is never created for this player.
        return showModel(packet.a()) ? null : packet;
    }

    private Packet<?> handleAddPlayer(PacketPlayOutNamedEntitySpawn packet) {
        return showModel(packet.c()) ? null : packet;
    }

    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy packet) {
        // The destroy packet is always forwarded; models and VFX for each listed id are only
        // hidden beforehand.
        for (int entityId : packet.a()) {
            hideModel(entityId);
        }
        return packet;
    }

    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam packet) {
        // Team packets with no entity list pass through unchanged.
        if (packet.e() == null || packet.e().isEmpty())
            return packet;

        // The packet is serialized into a fresh buffer so its name and action byte can be read.
        // The rest of the buffer is then read back, and a new packet is built from rewritten
        // bytes.
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        packet.a(serializer);
        String name = serializer.s();
        byte action = serializer.readByte();
        // Inject fake entities if we need to.
        if (action == 1 || action == 2)
            return packet;

        // Each entry is tried as a UUID first, then as an exact online player name. Entries
        // matching neither, or with no modeled entity, add nothing.
        Set<String> names = Sets.newConcurrentHashSet();
        for (String s : packet.e()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                // If we can't deserialize it to UUID, then it is most likely just a player name.
                Player player = Bukkit.getPlayerExact(s);
                if (player == null)
                    continue;
                uuid = player.getUniqueId();
            }

            ModeledEntity mm = ModelEngineAPI.getModeledEntity(uuid);
            if (mm == null)
                continue;

            for (ActiveModel model : mm.getModels().values()) {
                for (BoneRenderer fake : model.getRendererHandler().getFakeEntity().values()) {
                    names.add(fake.getRendererUUID().toString());
                }
            }
        }

        // For action 0, a parameter block sits between the action and the entity list. It must be
        // read here, before the list, and written back in the same position.
        PacketPlayOutScoreboardTeam.b pack = null;
        if (action == 0)
            pack = new PacketPlayOutScoreboardTeam.b(serializer);
        // The packet's existing entries are kept and the renderer UUIDs are appended; names is a
        // set, so duplicate renderer UUIDs collapse.
        List<String> entities = new ArrayList<>(serializer.a(PacketDataSerializer::s));
        entities.addAll(names);

        // The same buffer is reused. Its original fields have been read by now, and the rewritten
        // name, action, optional parameters and list are appended for the new packet's constructor
        // to read.
        serializer.a(name);
        serializer.writeByte(action);
        if (action == 0)
            pack.a(serializer);
        serializer.a(entities, PacketDataSerializer::a);

        return new PacketPlayOutScoreboardTeam(serializer);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata packet) {
        // Only metadata whose id equals player.af() is considered; everything else is forwarded.
        if (packet.a() != player.af())
            return packet;

        ModeledEntity modeled = ModelEngineAPI.getModeledEntity(player.ct());
        // While the modeled entity found for player.ct() hides its base, the real metadata is
        // dropped. setSelfFakeInvisible(bukkit, true) is called in its place.
        if (modeled != null && !modeled.isBaseEntityVisible()) {
            ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
            return null;
        }

        return packet;
    }

    /**
     * Respawn and position packets both spawn the dynamic hitbox for this player again once the
     * packet has been written.
     */
    private void handleRespawn(PacketPlayOutRespawn packet) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    private void handlePlayerPosition(PacketPlayOutPosition packet) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * After an entity spawn has been written, if that entity is mounted on a model bone, the
     * bone's mount point is spawned for this player. This way it follows the passenger's own
     * spawn.
     */
    private void handlePostAddEntity(PacketPlayOutSpawnEntity packet) {
        UUID id =  packet.c();
        ModeledEntity mount = ModelEngineAPI.getMountPair(id);
        if (mount != null) {
            Mountable bone = mount.getMountManager().getMountedBone(id);
            if (bone != null) {
                bone.getMountPoint().spawn(bukkit);
            }
        }
    }

    /**
     * Same as handlePostAddEntity, for player spawn packets.
     */
    private void handlePostAddPlayer(PacketPlayOutNamedEntitySpawn packet) {
        UUID id = packet.c();
        ModeledEntity mount = ModelEngineAPI.getMountPair(id);
        if (mount != null) {
            Mountable bone = mount.getMountManager().getMountedBone(id);
            if (bone != null) {
                bone.getMountPoint().spawn(bukkit);
            }
        }
    }

    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle packet) {
        // Steer packets are always forwarded; the mount controller for player.ct(), if any, only
        // gets a copy of the four input values.
        MountController mc = ModelEngineAPI.getPlayerMountController(player.ct());
        if (mc != null)
            mc.setInput(new MountController.MountInput(packet.a(), packet.c(), packet.d(), packet.e()));

        return packet;
    }

    private Packet<?> handleInteract(PacketPlayInUseEntity packet) {
        // The packet is written into a buffer so its target id and action type can be read. The
        // reads below follow that serialized order.
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        packet.a(serializer);
        int id = serializer.m();

        // If the clicked id relays to a model with a Dummy base, the Dummy receives the
        // interaction and the packet is dropped. Any other base gets the packet re-targeted to its
        // entity id. An id relaying to a sub-hitbox bone is instead re-targeted to that bone's
        // entity.
        UUID uuid = ModelEngineAPI.getInteractionTicker().getModelRelay(id);
        if (uuid != null) {
            ModeledEntity target = ticker.getModeledEntity(uuid);
            if (target != null) {
                if (target.getBase() instanceof Dummy dummy) {
                    // Case 0 reads a hand index, case 1 reads nothing more, and case 2 reads three
                    // floats and then a hand index. Hand 0 maps to HAND and any other value to
                    // OFF_HAND. An unknown action type still drops the packet.
                    switch(serializer.m()) {
                        case 0 -> {
                            int f = serializer.m();
                            dummy.onInteract(bukkit, f == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        }
                        case 1 -> dummy.onHurt(IDamageSource.UNKNOWN, 0.0F);
                        case 2 -> {
                            Vector vector = new Vector(serializer.readFloat(), serializer.readFloat(), serializer.readFloat());
                            int f = serializer.m();
                            dummy.onInteractAt(bukkit, f == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND, vector);
                        }
                    }
                    return null;
                }
                return new ServerboundInteractPacketWrapper(target.getBase().getEntityId(), packet);
            }

            SubHitbox bone = ticker.getSubHitboxBone(uuid);
            if (bone != null) {
                return new ServerboundInteractPacketWrapper(bone.getSubHitboxEntity().getEntityId(), packet);
            }
        }

        // This fallback looks up player.af(), not the clicked id. When it finds a relay, the
        // packet is re-targeted whatever entity was clicked.
        Integer relayedId = ModelEngineAPI.getInteractionTicker().getRelayedId(player.af());
        if (relayedId != null)
            return new ServerboundInteractPacketWrapper(relayedId, packet);

        return packet;
    }
}
