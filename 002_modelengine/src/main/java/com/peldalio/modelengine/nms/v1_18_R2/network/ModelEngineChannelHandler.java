/*
 * Intercepts one player's game packets in both directions so that modeled entities and VFX are
 * shown, hidden or rewritten for that player. The constructor registers per-packet-type handlers
 * in two PacketInterceptor tables: one for outgoing writes, one for incoming reads. write and
 * channelRead pass each packet through its table; a null result drops it, and any other result
 * goes on down the pipeline. acceptPost is then called with the original packet. Handlers read
 * shared model and VFX state from ModelEngineAPI and the two tickers, and rewrite team, mount and
 * interact packets by reserializing them through NetworkUtils.
 */
package com.peldalio.modelengine.nms.v1_18_R2.network;

import com.google.common.collect.Sets;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.mananger.ModelTicker;
import com.peldalio.modelengine.api.model.mananger.VFXTicker;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.mount.controller.MountController;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.BoneRendererImpl;
import com.peldalio.modelengine.nms.v1_18_R2.network.interact.ServerboundInteractPacketWrapper;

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
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    /**
     * Bukkit view of the player; model, VFX and hitbox calls take it as their target.
     */
    private final Player bukkit;
    /**
     * NMS handle of the same player, used for ae() comparisons and the cm() lookups.
     */
    private final EntityPlayer player;
    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;

    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;

    /**
     * The cast to CraftPlayer means only CraftBukkit players can be passed; the tickers are
     * captured once at construction.
     */
    public ModelEngineChannelHandler(Player player) {
        this.bukkit = player;
        this.player = ((CraftPlayer) player).getHandle();
        this.ticker = ModelEngineAPI.getModelTicker();
        this.vfxTicker = ModelEngineAPI.getVFXTicker();

        writeInterceptors = new PacketInterceptor()
                .register(PacketPlayOutSpawnEntity.class, this::handleAddEntity)
                .register(PacketPlayOutSpawnEntityLiving.class, this::handleAddMob)
                .register(PacketPlayOutNamedEntitySpawn.class, this::handleAddPlayer)
                .register(PacketPlayOutEntityDestroy.class, this::handleRemoveEntities)
                .register(PacketPlayOutScoreboardTeam.class, this::handleSetPlayerTeam)
                .register(PacketPlayOutEntityMetadata.class, this::handleSetEntityData)
                .registerPost(PacketPlayOutRespawn.class, this::handleRespawn)
                .register(PacketPlayOutMount.class, this::handleSetPassengers)
                .registerPost(PacketPlayOutPosition.class, this::handlePlayerPosition);

        readInterceptors = new PacketInterceptor()
                .register(PacketPlayInSteerVehicle.class, this::handlePlayerInput)
                .register(PacketPlayInUseEntity.class, this::handleInteract);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Non-packet messages, such as pre-serialized buffers, bypass the interceptors entirely.
        if (msg instanceof Packet<?> packet) {
            msg = writeInterceptors.accept(packet);
            if (msg == null)
                return;
            super.write(ctx, msg, promise);
            // Runs after super.write with the original packet, even when an interceptor replaced
            // it, so post handlers see what the server meant to send.
            writeInterceptors.acceptPost(packet);
        }
        else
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
        }
        else
            super.channelRead(ctx, msg);
    }

    /**
     * Shows both the modeled entity and the VFX with this id, if present. It returns true when
     * either hides its base entity. Example: a model with a visible base plus a VFX with a hidden
     * base yields false | true = true, so the caller drops the spawn packet.
     */
    private boolean showModel(int id) {
        boolean shouldClear = false;
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null) {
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
     * Same as the int overload but looks entities up by UUID, which is what player spawn packets
     * carry.
     */
    private boolean showModel(UUID id) {
        boolean shouldClear = false;
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null) {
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
     * A dead base entity's model is hidden only when getAnimationState(false) returns true; a
     * living base's model is always hidden here.
     */
    private void hideModel(int id) {
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null)
            if (!model.getBase().isDead() || model.getBase().isDead() && model.getAnimationState(false))
                model.hideFromPlayer(bukkit);
        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null)
            vfx.hideFromPlayer(bukkit);
    }

    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        // Returning null drops the spawn, so the vanilla entity never appears for this player
        // while the model does.
        return showModel(addEntityPacket.b()) ? null : addEntityPacket;
    }

    private Packet<?> handleAddMob(PacketPlayOutSpawnEntityLiving addMobPacket) {
        return showModel(addMobPacket.b()) ? null : addMobPacket;
    }

    private Packet<?> handleAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        return showModel(addPlayerPacket.c()) ? null : addPlayerPacket;
    }

    /**
     * Every id in the destroy packet is hidden, but the packet itself is always forwarded.
     */
    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy removeEntitiesPacket) {
        for(int id : removeEntitiesPacket.b())
            hideModel(id);
        return removeEntitiesPacket;
    }

    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam teamPacket) {
        // No members to extend
        if (teamPacket.e() == null || teamPacket.e().isEmpty())
            return teamPacket;

        // The packet is serialized into a scratch buffer so its name, method byte and member list
        // can be read back field by field.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        teamPacket.a(byteBuf);
        String name = byteBuf.p();
        byte method = byteBuf.readByte();
        // Only the remaining methods (0 and others) carry a member list that gets extended;
        // methods 1 and 2 pass through unchanged.
        if (method == 1 || method == 2)
            return teamPacket;

        Set<String> renderers = Sets.newConcurrentHashSet();
        // A member is tried as a UUID string first, then as an exact online player name. Members
        // that resolve to neither, or have no modeled entity, are skipped.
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
                for (BoneRenderer renderer : activeModel.getRendererHandler().getFakeEntity().values()) {
                    // Assumes every BoneRenderer is a BoneRendererImpl; the armor stand UUID
                    // strings become extra team members.
                    BoneRendererImpl impl = (BoneRendererImpl) renderer;
                    renderers.add(impl.getArmorStand().getUuid().toString());
                }
        }
        // Rebuild the packet with the bone renderers appended to the member list
        PacketPlayOutScoreboardTeam.b parameters = method == 0 ? new PacketPlayOutScoreboardTeam.b(byteBuf) : null;
        List<String> players = byteBuf.a(PacketDataSerializer::p);
        players.addAll(renderers);

        // The rebuilt fields are appended after the consumed bytes. The new packet is constructed
        // from the buffer's current reader position, so it reads only this rewritten copy.
        byteBuf.a(name);
        byteBuf.writeByte(method);
        if (method == 0)
            parameters.a(byteBuf);
        byteBuf.a(players, PacketDataSerializer::a);
        return new PacketPlayOutScoreboardTeam(byteBuf);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata dataPacket) {
        // Metadata aimed at this player's own ae() id is swallowed while they are modeled. The
        // handler instead marks them fake-invisible to themselves.
        if (dataPacket.c() == player.ae() &&
                ModelEngineAPI.getModeledEntity(player.cm()) != null) {
            ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
            return null;
        }
        return dataPacket;
    }

    private void handleRespawn(PacketPlayOutRespawn respawnPacket) {
        // After a respawn has been written, the fake hitbox is spawned again for this player.
        ModelEngineAPI.getEntityHandler().getFakeHitbox().spawn(bukkit);
    }

    private Packet<?> handleSetPassengers(PacketPlayOutMount passengersPacket) {
        // Only mount packets whose vehicle is this player are rewritten.
        if (passengersPacket.c() != player.ae())
            return passengersPacket;
        int[] passengers = passengersPacket.b();
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(player.ae());
        // The fake hitbox id is prepended to the passenger list. Example: passengers [12, 15]
        // become count 3 followed by hitboxId, 12, 15.
        buf.d(passengers.length + 1);
        buf.d(ModelEngineAPI.getEntityHandler().getFakeHitbox().getEntityId());
        for(int passenger : passengers)
            buf.d(passenger);

        return new PacketPlayOutMount(buf);
    }

    private void handlePlayerPosition(PacketPlayOutPosition positionPacket) {
        ModelEngineAPI.getEntityHandler().getFakeHitbox().spawn(bukkit);
    }

    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle inputPacket) {
        // Steering input is copied into the player's mount controller when one exists; the packet
        // itself always continues.
        MountController controller = ModelEngineAPI.getPlayerMountController(player.cm());
        if (controller != null)  {
            MountController.MountInput input = new MountController.MountInput(
                    inputPacket.b(),
                    inputPacket.c(),
                    inputPacket.d(),
                    inputPacket.e());
            controller.setInput(input);
        }
        return inputPacket;
    }

    private Packet<?> handleInteract(PacketPlayInUseEntity interactPacket) {
        FakeHitbox fake = ModelEngineAPI.getEntityHandler().getFakeHitbox();
        // A relayed id registered for this player takes precedence over the entity id read from
        // the serialized packet. The packet is always replaced by a wrapper carrying the chosen
        // id.
        Integer relayed = fake.getRelayedId(player.ae());
        int id = relayed != null ? relayed : NetworkUtils.readData(interactPacket).j();

        return new ServerboundInteractPacketWrapper(id, interactPacket);
    }
}
