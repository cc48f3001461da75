/*
 * Inspects every game packet passing through one player's Netty channel in both directions, and
 * lets registered handlers forward, replace or drop each one. Outbound spawn packets show the
 * matching models and VFX to the player, and the vanilla spawn is dropped when the base entity is
 * meant to be hidden. Destroy packets hide them again, team packets get model renderer UUIDs
 * added, and the player's own metadata is swallowed when their model hides them. Post handlers run
 * only after a spawn, respawn or position packet has been passed down the pipeline, and they spawn
 * mount points or the dynamic hitbox. Inbound steering packets feed the mount controller, and
 * interaction packets are redirected to model bases, sub-hitboxes or relayed entity ids.
 */
package com.peldalio.modelengine.nms.v1_16_R3.network;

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
import com.peldalio.modelengine.nms.v1_16_R3.network.interact.ServerboundInteractPacketWrapper;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EnumChatFormat;
import net.minecraft.server.v1_16_R3.EnumHand;
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayInSteerVehicle;
import net.minecraft.server.v1_16_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutPosition;
import net.minecraft.server.v1_16_R3.PacketPlayOutRespawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutScoreboardTeam;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftVector;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    /**
     * The same player seen two ways: the Bukkit object is passed to the API, and the server-side
     * handle is used for its entity id and UUID.
     */
    private final Player bukkit;
    private final EntityPlayer player;

    /**
     * Looked up once when the handler is built, so every packet uses the same ticker instances.
     */
    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;

    /**
     * Pre handlers return the packet to forward, a replacement, or null to drop it. Post handlers
     * return nothing and run after forwarding.
     */
    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;
    
    public ModelEngineChannelHandler(Player player) {
        this.bukkit = player;
        this.player = ((CraftPlayer) player).getHandle();

        this.ticker = ModelEngineAPI.getModelTicker();
        this.vfxTicker = ModelEngineAPI.getVFXTicker();

        // Spawn packets appear twice: the pre handler decides visibility, and the post handler
        // spawns mount points once the spawn itself is already queued.
        this.writeInterceptors = new PacketInterceptor()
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

        this.readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput)
                .register(PacketPlayInUseEntity.class, this::handleInteract);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof Packet<?> packet) {
            msg = writeInterceptors.accept(packet);
            // A null result means a handler consumed the packet, so it is not passed on.
            if (msg == null)
                return;

            super.write(ctx, msg, promise);
            // Post handlers receive the original packet even when a pre handler swapped in a
            // replacement.
            writeInterceptors.acceptPost(packet);
            return;
        }

        // Messages that are not packets, such as raw buffers, pass through without interception.
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof Packet<?> packet) {
            msg = readInterceptors.accept(packet);
            if (msg == null)
                return;

            super.channelRead(ctx, msg);
            readInterceptors.acceptPost(packet);
            return;
        }

        super.channelRead(ctx, msg);
    }

    /**
     * Returns true when the vanilla spawn should be dropped, that is when a model or VFX on this
     * id hides its base entity. For example, a visible model with a VFX that hides its base gives
     * false, then true through the or-assignment, so the spawn is dropped. NPC bases also get this
     * player added to their range manager's tracked players.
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
     * Same as the id overload but keyed by UUID, which is how player spawns are looked up.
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
     * Hides a model if its base is alive, or if the base is dead and getAnimationState(false) is
     * true. A dead base whose state is false keeps its model shown. VFX are hidden whatever state
     * their base is in.
     */
    private void hideModel(int id) {
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null && (!model.getBase().isDead()
                || model.getBase().isDead() && model.getAnimationState(false))) {
            if (model.getBase().isNpc())
                model.getRangeManager().removeTrackedPlayer(bukkit);

            model.hideFromPlayer(bukkit);
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null) {
            vfx.hideFromPlayer(bukkit);
        }
    }

    /**
     * Serializes the packet to read back the entity id at its start.
     */
    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        PacketDataSerializer byteBuf = NetworkUtils.readData(addEntityPacket);
        int id = byteBuf.i();

        return this.showModel(id) ? null : addEntityPacket;
    }

    private Packet<?> handleAddMob(PacketPlayOutSpawnEntityLiving addMobPacket) {
        PacketDataSerializer byteBuf = NetworkUtils.readData(addMobPacket);
        int id = byteBuf.i();

        return this.showModel(id) ? null : addMobPacket;
    }

    private Packet<?> handleAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        PacketDataSerializer byteBuf = NetworkUtils.readData(addPlayerPacket);
        // Skips the entity id; player models are looked up by the UUID that follows it.
        byteBuf.i();
        return this.showModel(byteBuf.k()) ? null : addPlayerPacket;
    }

    /**
     * Hides the models of every destroyed id, but always forwards the packet unchanged.
     */
    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy removeEntitiesPacket) {
        PacketDataSerializer byteBuf = NetworkUtils.readData(removeEntitiesPacket);
        for (int id : byteBuf.b())
            this.hideModel(id);

        return removeEntitiesPacket;
    }

    /**
     * Adds the renderer UUIDs of each member's models to the team's member list, so the fake bone
     * renderers join the same team as their base. Only modes 0, 3 and 4 have a member list read
     * here, and any packet with no members goes out untouched.
     */
    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam teamPacket) {

        PacketDataSerializer byteBuf = NetworkUtils.readData(teamPacket);
        String name = byteBuf.e(16);
        byte method = byteBuf.readByte();
        if (method == 1 || method == 2)
            return teamPacket;

        IChatBaseComponent displayName = null;
        int options = 0;
        String nametagVisibility = null;
        String collisionRule = null;
        EnumChatFormat color = null;
        IChatBaseComponent playerPrefix = null;
        IChatBaseComponent playerSuffix = null;
        Collection<String> players = new ArrayList<>();

        // In mode 0, the team properties come before the member list. They must be read to reach
        // the members, and they are written back in the same order below.
        if (method == 0) {
            displayName = byteBuf.h();
            options = byteBuf.readByte();
            nametagVisibility = byteBuf.e(40);
            collisionRule = byteBuf.e(40);
            color = byteBuf.a(EnumChatFormat.class);
            playerPrefix = byteBuf.h();
            playerSuffix = byteBuf.h();
        }

        if (method == 0 || method == 3 || method == 4) {
            int length = byteBuf.i();

            for (int i = 0; i < length; i++)
                players.add(byteBuf.e(40));
        }

        if (players.isEmpty())
            return teamPacket;

        // A set, so a renderer UUID is added only once even if several members lead to the same
        // model.
        Set<String> renderers = Sets.newConcurrentHashSet();
        UUID uuid;
        for (String member : players) {
            // Members may be UUID strings or player names. A name that matches no online player is
            // skipped.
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

        // The original members come first and the renderer UUIDs after them.
        players.addAll(renderers);
        PacketDataSerializer newBuf = NetworkUtils.createByteBuf();

        newBuf.a(name);
        newBuf.writeByte(method);

        if (method == 0) {
            newBuf.a(displayName);
            newBuf.writeByte(options);
            newBuf.a(nametagVisibility);
            newBuf.a(collisionRule);
            newBuf.a(color);
            newBuf.a(playerPrefix);
            newBuf.a(playerSuffix);
        }

        // The count now includes the renderers. For example, one member whose model has three bone
        // renderers gives a count of 1 + 3 = 4.
        newBuf.d(players.size());
        for (String s : players)
            newBuf.a(s);

        // A fresh packet is filled from the rebuilt buffer, so the original packet object is left
        // unchanged.
        return NetworkUtils.writeData(new PacketPlayOutScoreboardTeam(), newBuf);
    }

    /**
     * Only metadata about this player's own entity is considered. If their model hides its base,
     * the packet is dropped and the player is made fake-invisible to themselves instead.
     */
    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata dataPacket) {
        PacketDataSerializer byteBuf = NetworkUtils.readData(dataPacket);
        int id = byteBuf.i();

        if (id != player.getId())
            return dataPacket;

        ModeledEntity model = ModelEngineAPI.getModeledEntity(player.getUniqueID());
        if (model == null || model.isBaseEntityVisible())
            return dataPacket;

        ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
        return null;
    }

    /**
     * Runs after the respawn packet has been forwarded, so the dynamic hitbox is spawned again
     * after the client is told to respawn.
     */
    private void handleRespawn(PacketPlayOutRespawn respawnPacket) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * A position packet also spawns the dynamic hitbox again for this player, after the position
     * packet has been forwarded.
     */
    private void handlePlayerPosition(PacketPlayOutPosition positionPacket) {
        ModelEngineAPI.getEntityHandler().getDynamicHitbox().spawn(bukkit);
    }

    /**
     * If the spawned entity is a passenger paired with a model, its bone's mount point is spawned
     * for this player after the entity's own spawn packet.
     */
    private void handlePostAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        PacketDataSerializer byteBuf = NetworkUtils.readData(addEntityPacket);
        byteBuf.i();

        UUID uuid = byteBuf.readUUID();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if (model == null)
            return;

        Mountable bone = model.getMountManager().getMountedBone(uuid);
        if (bone == null)
            return;

        bone.getMountPoint().spawn(bukkit);
    }

    private void handlePostAddMob(PacketPlayOutSpawnEntityLiving addMobPacket) {
        PacketDataSerializer byteBuf = NetworkUtils.readData(addMobPacket);
        byteBuf.i();

        UUID uuid = byteBuf.readUUID();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if (model == null)
            return;

        Mountable bone = model.getMountManager().getMountedBone(uuid);
        if (bone == null)
            return;

        bone.getMountPoint().spawn(bukkit);
    }

    private void handlePostAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        PacketDataSerializer byteBuf = NetworkUtils.readData(addPlayerPacket);
        byteBuf.i();

        UUID uuid = byteBuf.readUUID();
        ModeledEntity model = ModelEngineAPI.getMountPair(uuid);
        if (model == null)
            return;

        Mountable bone = model.getMountManager().getMountedBone(uuid);
        if (bone == null)
            return;

        bone.getMountPoint().spawn(bukkit);
    }

    /**
     * Copies the four steering values into the player's mount controller when one exists. The
     * packet is always forwarded, so vanilla handling still sees it.
     */
    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle inputPacket) {
        MountController controller = ModelEngineAPI.getPlayerMountController(player.getUniqueID());
        if (controller != null) {
            MountController.MountInput input = new MountController.MountInput(
                    inputPacket.b(),
                    inputPacket.c(),
                    inputPacket.d(),
                    inputPacket.e());

            controller.setInput(input);
        }
        return inputPacket;
    }

    /**
     * Checks relays in this order: a model relay, then a sub-hitbox, then a relay keyed by this
     * player's own id, and finally returns the packet unchanged. Wrappers send the interaction on
     * to the resolved entity id. A relay UUID that matches neither a model nor a sub-hitbox falls
     * through to the player-keyed relay.
     */
    private Packet<?> handleInteract(PacketPlayInUseEntity interactPacket) {
        int entityId = interactPacket.getEntityId();

        UUID relayUUID = ModelEngineAPI.getInteractionTicker().getModelRelay(entityId);
        if (relayUUID != null) {
            ModeledEntity model = ticker.getModeledEntity(relayUUID);
            if (model != null) {
                if (model.getBase() instanceof Dummy dummy) {
                    switch (interactPacket.b()) {
                        case INTERACT:
                            dummy.onInteract(bukkit,
                                    interactPacket.c() == EnumHand.MAIN_HAND ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                            break;
                        case ATTACK:
                            // An attack on a dummy is reported as an unknown damage source with 0
                            // damage.
                            dummy.onHurt(IDamageSource.UNKNOWN, 0);
                            break;
                        case INTERACT_AT:
                            dummy.onInteractAt(bukkit,
                                    interactPacket.c() == EnumHand.MAIN_HAND ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND,
                                    CraftVector.toBukkit(interactPacket.d()));
                            break;
                    }
                    // Dummy interactions are handled here in full, so the packet never reaches the
                    // server.
                    return null;
                }
                return new ServerboundInteractPacketWrapper(model.getBase().getEntityId(), interactPacket);
            }
            SubHitbox sub = ticker.getSubHitboxBone(relayUUID);
            if (sub != null)
                return new ServerboundInteractPacketWrapper(sub.getSubHitboxEntity().getEntityId(), interactPacket);
        }
        // Keyed by the interacting player's id, not by the target entity id.
        Integer relayedId = ModelEngineAPI.getInteractionTicker().getRelayedId(player.getId());
        if (relayedId != null)
            return new ServerboundInteractPacketWrapper(relayedId, interactPacket);
        return interactPacket;
    }
}
