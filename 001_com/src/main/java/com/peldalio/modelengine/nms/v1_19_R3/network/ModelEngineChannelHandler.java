/*
 * Netty handler bound to one player that inspects game packets in both directions. Outgoing spawn,
 * destroy, team and metadata packets pass through writeInterceptors, which can swap or drop them.
 * This shows models in place of entities, hides base entities and adds model renderer UUIDs to
 * teams. Post handlers then spawn hitboxes and mount points once a packet has been written.
 * Incoming steer and use-entity packets pass through readInterceptors, which feed mount
 * controllers and re-aim hits on model parts at the entity they relay to. ModelTicker and
 * VFXTicker lookups by id or UUID tie packets to models.
 */
package com.peldalio.modelengine.nms.v1_19_R3.network;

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
import com.peldalio.modelengine.nms.v1_19_R3.network.interact.ServerboundInteractPacketWrapper;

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
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    /**
     * Bukkit and server handles of the same player: the Bukkit one goes to model, VFX and hitbox
     * calls, and the server one supplies af() and cs() for the id and UUID lookups.
     */
    private final Player bukkit;
    private final EntityPlayer player;
    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;
    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;

    public ModelEngineChannelHandler(Player player) {
        bukkit = player;
        this.player = ((CraftPlayer) player).getHandle();
        ticker = ModelEngineAPI.getModelTicker();
        vfxTicker = ModelEngineAPI.getVFXTicker();

        // A pre handler's return value is what gets written, and null drops the packet. Post
        // handlers receive the original packet after the write.
        writeInterceptors = new PacketInterceptor()
                .register(PacketPlayOutSpawnEntity.class, this::handleAddEntity) // Shows model and hides base entity
                .register(PacketPlayOutNamedEntitySpawn.class, this::handleAddPlayer) // Shows model and hides base entity
                .register(PacketPlayOutEntityDestroy.class, this::handleRemoveEntities) // Hides model
                .register(PacketPlayOutScoreboardTeam.class, this::handleSetPlayerTeam) // Adds the model's renderer UUIDs to the team members
                .register(PacketPlayOutEntityMetadata.class, this::handleSetEntityData) // Hides player if disguise is still present
                .registerPost(PacketPlayOutRespawn.class, this::handleRespawn) // Spawns a new dynamic hitbox entity to player
                .registerPost(PacketPlayOutPosition.class, this::handlePlayerPosition) // Spawns a new dynamic hitbox entity to player
                .registerPost(PacketPlayOutSpawnEntity.class, this::handlePostAddEntity) // Spawns the mount point if the entity is mounted on a model
                .registerPost(PacketPlayOutNamedEntitySpawn.class, this::handlePostAddPlayer); // Spawns the mount point if the entity is mounted on a model

        readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput) // Redirects input to controller
                .register(PacketPlayInUseEntity.class, this::handleInteract); // Redirects hit on entity to the relayed entity
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // An error thrown before super.write means the packet is never sent. One thrown in a post
        // handler only stops the remaining post handlers, since the packet is already written.
        if (msg instanceof Packet<?> packet) {
            try {
                // Each sub-packet of a bundle goes through the same interceptors. Dropped
                // sub-packets are left out of the bundle. As for single packets, the post handlers
                // run after the rebuilt bundle is written.
                if (packet instanceof ClientboundBundlePacket bundle) {
                    ArrayList<Packet<PacketListenerPlayOut>> list = new ArrayList<>();
                    ArrayList<Packet<PacketListenerPlayOut>> posts = new ArrayList<>();
                    for (Packet<PacketListenerPlayOut> subPacket : bundle.a()) {
                        msg = writeInterceptors.accept(subPacket);
                        if (msg == null)
                            continue;
                        // posts keeps the original sub-packet, not a replacement, so post handlers
                        // see what the server produced.
                        list.add((Packet<PacketListenerPlayOut>) msg);
                        posts.add(subPacket);
                    }
                    // A bundle whose sub-packets were all dropped is still sent, as an empty
                    // bundle.
                    msg = new ClientboundBundlePacket(list);
                    super.write(ctx, msg, promise);
                    for (Packet<PacketListenerPlayOut> subPacket : posts)
                        writeInterceptors.acceptPost(subPacket);
                    return;
                }
                msg = writeInterceptors.accept(packet);
                if (msg != null) {
                    super.write(ctx, msg, promise);
                    writeInterceptors.acceptPost(packet);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return;
        }
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Unlike write, errors from read interceptors are not caught here and propagate out of
        // channelRead.
        if (msg instanceof Packet<?> packet) {
            msg = readInterceptors.accept(packet);
            // A null result drops the incoming packet, so the server never handles it.
            if (msg == null) return;

            super.channelRead(ctx, msg);
            readInterceptors.acceptPost(packet);
            return;
        }
        super.channelRead(ctx, msg);
    }

    /**
     * Shows any model or VFX on this id to the player. It returns true, meaning the spawn packet
     * should be dropped, when either one keeps its base entity hidden. Example: a model with a
     * visible base gives false, then a VFX with a hidden base does false |= true, so the result is
     * true. For an NPC base, the player is also added by hand to the model's range manager.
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
     * Same steps as the int version, but looked up by UUID for player spawn packets.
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

    /**
     * The condition reduces to "base alive or getAnimationState(false) true". A dead base whose
     * animation state is false leaves its model as it is, while any VFX on the id is always
     * hidden.
     */
    private void hideModel(int id) {
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null && (!model.getBase().isDead() || model.getBase().isDead() && model.getAnimationState(false))) {
            if (model.getBase().isNpc())
                model.getRangeManager().removeTrackedPlayer(bukkit);
            model.hideFromPlayer(bukkit);
        }
        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null)
            vfx.hideFromPlayer(bukkit);
    }

    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        // Dropping the spawn packet keeps the base entity unseen while its model is shown instead.
        return showModel(addEntityPacket.a()) ? null : addEntityPacket;
    }

    private Packet<?> handleAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        return showModel(addPlayerPacket.c()) ? null : addPlayerPacket;
    }

    /**
     * The destroy packet is always passed on; each listed id also hides its model and VFX.
     */
    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy removeEntitiesPacket) {
        for (int id : removeEntitiesPacket.a()) {
            hideModel(id);
        }
        return removeEntitiesPacket;
    }

    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam teamPacket) {
        // Packets without members pass through untouched.
        if (teamPacket.e() == null || teamPacket.e().isEmpty())
            return teamPacket;

        // The packet is written into a scratch buffer so its name and method byte can be read back
        // in the same order.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        teamPacket.a(byteBuf);

        String name = byteBuf.s();
        byte method = byteBuf.readByte();

        // Methods 1 and 2 pass through unchanged; method 0 and any other value are rebuilt with
        // extra members.
        if (method == 1 || method == 2)
            return teamPacket;

        // A set, so each renderer UUID is appended once even if several members lead to the same
        // model.
        Set<String> renderers = Sets.newConcurrentHashSet();

        // Members may be UUID strings or player names. A name is resolved through an online player
        // with that exact name, and names with no such player are skipped.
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
            for (ActiveModel activeModel : model.getModels().values()) {
                for (BoneRenderer renderer : activeModel.getRendererHandler().getFakeEntity().values()) {
                    renderers.add(renderer.getRendererUUID().toString());
                }
            }
        }

        // Rebuild the packet with the renderer UUIDs appended to the member list
        PacketPlayOutScoreboardTeam.b parameters = method == 0 ? new PacketPlayOutScoreboardTeam.b(byteBuf) : null;
        // The parameters block is consumed only for method 0, which leaves the original member
        // list next in the buffer so it can be read and extended.
        List<String> players = byteBuf.a((PacketDataSerializer.a<String>) PacketDataSerializer::s);

        players.addAll(renderers);

        // The same buffer is refilled in the same field order (name, method, method-0 parameters,
        // then the longer member list), and the new packet is read from it.
        byteBuf.a(name);
        byteBuf.writeByte(method);
        if (method == 0)
            parameters.a(byteBuf);
        byteBuf.a(players, (PacketDataSerializer.b<String>) PacketDataSerializer::a);

        return new PacketPlayOutScoreboardTeam(byteBuf);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata dataPacket) {
        // Only metadata whose id equals player.af() is checked; every other packet passes through.
        if (dataPacket.a() != player.af())
            return dataPacket;

        ModeledEntity model = ModelEngineAPI.getModeledEntity(player.cs());
        // While the player's own model hides its base, the metadata packet is dropped and the
        // player is made fake-invisible to themselves instead.
        if (model != null && !model.isBaseEntityVisible()) {
            ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
            return null;
        }
        return dataPacket;
    }

    /**
     * Both respawn and position packets re-send the dynamic hitbox to this player, after the
     * client has received the packet.
     */
    private void handleRespawn(PacketPlayOutRespawn respawnPacket) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    private void handlePlayerPosition(PacketPlayOutPosition positionPacket) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * Looks up the model that the spawned entity's UUID is paired with. When the model has a
     * mounted bone for that UUID, the bone's mount point is spawned for this player after the
     * spawn packet was written.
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
     * Same steps as handlePostAddEntity, for player spawn packets.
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

    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle inputPacket) {
        // Copies the four input fields into the player's mount controller, if there is one; the
        // packet itself is still passed on to the server.
        MountController controller = ModelEngineAPI.getPlayerMountController(player.cs());
        if (controller != null) {
            MountController.MountInput input = new MountController.MountInput(inputPacket.a(), inputPacket.c(),  inputPacket.d(), inputPacket.e());
            controller.setInput(input);
        }
        return inputPacket;
    }

    private Packet<?> handleInteract(PacketPlayInUseEntity interactPacket) {
        // Fields are read back in the order the code consumes them: entity id, then action id,
        // then that action's own fields.
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        interactPacket.a(buf);

        int entityId = buf.m();
        UUID relayUUID = ModelEngineAPI.getInteractionTicker().getModelRelay(entityId);
        // An id with no model relay skips straight to the af() relay check below.
        if (relayUUID != null) {
            ModeledEntity model = ticker.getModeledEntity(relayUUID);
            if (model != null) {
                // A Dummy base gets the action through its own callbacks and the packet is
                // dropped. Any other base receives the packet re-aimed at its entity id.
                if (model.getBase() instanceof Dummy dummy) {
                    int actionId = buf.m();
                    // An action id outside 0 to 2 matches no case, and the packet is still
                    // dropped.
                    switch (actionId) {
                        case 0 -> { // INTERACT
                            int handId = buf.m(); // 0 HAND 1 OFF_HAND
                            dummy.onInteract(bukkit, handId == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        }
                        case 1 -> { // ATTACK
                            // Attacks reach the dummy with an unknown damage source and zero
                            // damage, and the attacking player is not passed along.
                            dummy.onHurt(IDamageSource.UNKNOWN, 0f);
                        }
                        case 2 -> { // INTERACT_AT
                            // INTERACT_AT carries three floats for the hit position before the
                            // hand id, so they must be read first.
                            Vector pos = new Vector(buf.readFloat(), buf.readFloat(), buf.readFloat());
                            int handId = buf.m(); // 0 HAND 1 OFF_HAND
                            dummy.onInteractAt(bukkit, handId == 0 ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND, pos);
                        }
                    }
                    return null;
                } else {
                    return new ServerboundInteractPacketWrapper(model.getBase().getEntityId(), interactPacket);
                }
            }

            // A relay UUID that names no model may name a sub-hitbox bone, whose hitbox entity
            // then receives the packet.
            SubHitbox sub = ticker.getSubHitboxBone(relayUUID);
            if (sub != null)
                return new ServerboundInteractPacketWrapper(sub.getSubHitboxEntity().getEntityId(), interactPacket);

        }

        // Reached when no relay matched by entity id. A relay registered for player.af() re-aims
        // the packet; otherwise the packet reaches the server unchanged.
        Integer relayedId = ModelEngineAPI.getInteractionTicker().getRelayedId(player.af());
        if (relayedId != null)
            return new ServerboundInteractPacketWrapper(relayedId, interactPacket);

        return interactPacket;
    }
}
