/*
 * Intercepts one player's inbound and outbound game packets on the Netty channel so modeled
 * entities and VFX appear and disappear along with their base entities. Outbound packets go
 * through writeInterceptors and inbound ones through readInterceptors. A handler registered with
 * register may return a replacement packet or null; null stops the packet there. Handlers
 * registered with registerPost run only after the packet has been passed on. The handlers share
 * the player handles and the two tickers captured in the constructor.
 */
package com.peldalio.modelengine.nms.v1_17_R1.network;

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
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.BoneRendererImpl;
import com.peldalio.modelengine.nms.v1_17_R1.network.interact.ServerboundInteractPacketWrapper;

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
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

/**
 * Implement Minecraft Network Protocol interceptors
 * to process the entity spawn, scoreboard, entity
 * metadata, player position, and player input events.
 */
public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    /**
     * The Bukkit view of the same player whose NMS handle is stored in player; calls into the API
     * use this one.
     */
    private final Player bukkit;
    private final EntityPlayer player;
    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;
    /**
     * Handlers for packets sent to the client; built once per channel handler in the constructor.
     */
    private final PacketInterceptor writeInterceptors;
    private final PacketInterceptor readInterceptors;

    public ModelEngineChannelHandler(Player player) {
        this.bukkit = player;
        this.player = ((CraftPlayer) player).getHandle();
        this.ticker = ModelEngineAPI.getModelTicker();
        this.vfxTicker = ModelEngineAPI.getVFXTicker();

        // Each register handler returns the packet to forward, a rebuilt one, or null to drop it.
        // Respawn and position use registerPost because they only react after the packet has been
        // forwarded.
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
        // Non-packet messages, such as raw buffers, skip interception and are forwarded as they
        // are.
        if (msg instanceof Packet<?> packet) {
            msg = writeInterceptors.accept(packet);
            // A null result drops the packet: nothing is written downstream and no post handler
            // runs.
            if (msg == null)
                return;

            super.write(ctx, msg, promise);
            // Post handlers receive the original packet, not any replacement returned by accept.
            writeInterceptors.acceptPost(packet);
        } else {
            super.write(ctx, msg, promise);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof Packet<?> packet) {
            msg = readInterceptors.accept(packet);
            if (msg == null)
                return;

            super.channelRead(ctx, msg);
            readInterceptors.acceptPost(packet);
        } else {
            super.channelRead(ctx, msg);
        }
    }

    /**
     * Shows both the model and the VFX registered under this id to the player. Returns true if
     * either one hides its base entity, so the spawn handlers drop the spawn packet. Example: a
     * model with a visible base and a VFX with a hidden base gives false |= true, which is true.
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
     * Works like the int overload, but the model and the VFX are looked up by UUID.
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
     * A model whose base is dead is hidden only when getAnimationState(false) is true. The VFX for
     * the id is always hidden.
     */
    private void hideModel(int id) {
        ModeledEntity model = ticker.getModeledEntity(id);
        if (model != null) {
            if (!model.getBase().isDead() || (model.getBase().isDead() && model.getAnimationState(false)))
                model.hideFromPlayer(bukkit);
        }

        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null) {
            vfx.hideFromPlayer(bukkit);
        }
    }

    /**
     * Returning null suppresses the vanilla spawn when the base entity should stay invisible.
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
     * Every listed id is passed to hideModel, and the destroy packet is always forwarded
     * unchanged.
     */
    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy removeEntitiesPacket) {
        for (int id : removeEntitiesPacket.b()) {
            hideModel(id);
        }
        return removeEntitiesPacket;
    }

    /*
     * Rebuilds the team packet so that the armor stands of the
     * members' bone renderers are added to the team as well.
     */
    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam teamPacket) {
        // With no members there are no renderers to add.
        if (teamPacket.e() == null || teamPacket.e().isEmpty())
            return teamPacket;

        // The packet is serialized into a scratch buffer so its fields can be read back and
        // written out again.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        teamPacket.a(byteBuf);

        String name = byteBuf.p();
        byte method = byteBuf.readByte();

        // Packets with these two mode values are forwarded unchanged.
        if (method == 1 || method == 2)
            return teamPacket;

        // The set removes duplicates when several members share renderers.
        Set<String> renderers = Sets.newConcurrentHashSet();
        for (String member : teamPacket.e()) {
            UUID uuid;
            // Members are parsed as UUIDs first. Otherwise they are treated as exact player names,
            // and anything that resolves to neither is skipped.
            try {
                uuid = UUID.fromString(member);
            } catch (IllegalArgumentException ignored) {
                Player player = Bukkit.getPlayerExact(member);
                if (player != null) {
                    uuid = player.getUniqueId();
                } else {
                    continue;
                }
            }

            ModeledEntity model = ModelEngineAPI.getModeledEntity(uuid);
            if (model == null)
                continue;

            for (ActiveModel activeModel : model.getModels().values()) {
                for (BoneRenderer renderer : activeModel.getRendererHandler().getFakeEntity().values()) {
                    // The cast requires every renderer to be a BoneRendererImpl.
                    BoneRendererImpl impl = (BoneRendererImpl) renderer;
                    renderers.add(impl.getArmorStand().getUuid().toString());
                }
            }
        }

        // The parameters are read and rewritten only for mode 0, so the null default is never
        // dereferenced.
        PacketPlayOutScoreboardTeam.b parameters = null;
        if (method == 0) {
            parameters = new PacketPlayOutScoreboardTeam.b(byteBuf);
        }

        // Renderer ids are appended after the original members. Example: member "Steve" with a
        // three-bone model gives the original list plus three armor-stand UUID strings.
        List<String> players = byteBuf.a(PacketDataSerializer::p);
        players.addAll(renderers);

        // The rewritten fields are appended after the bytes already consumed. The reader index
        // sits past those bytes, so the constructor below reads only this new copy.
        byteBuf.a(name);
        byteBuf.writeByte(method);

        if (method == 0) {
            parameters.a(byteBuf);
        }

        byteBuf.a(players, PacketDataSerializer::a);
        return new PacketPlayOutScoreboardTeam(byteBuf);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata dataPacket) {
        // When c() matches this player's own id and the player is modeled, the packet is dropped
        // and self fake-invisibility is applied.
        if (dataPacket.c() == player.getId() && ModelEngineAPI.getModeledEntity(player.getUniqueID()) != null) {
            ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
            return null;
        }

        return dataPacket;
    }

    /*
     * Spawns the fake hitbox again once the respawn packet has been sent.
     */
    private void handleRespawn(PacketPlayOutRespawn respawnPacket) {
        ModelEngineAPI.getEntityHandler().getFakeHitbox().spawn(bukkit);
    }

    private Packet<?> handleSetPassengers(PacketPlayOutMount passengersPacket) {
        // Passenger packets for any other vehicle pass through untouched.
        if (passengersPacket.c() != player.getId())
            return passengersPacket;

        // Rebuilds the packet with the fake hitbox placed first. Example: existing passengers [12,
        // 15] are written as count 3 followed by hitbox, 12, 15.
        int[] passengers = passengersPacket.b();
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(player.getId());
        buf.d(passengers.length + 1);
        buf.d(ModelEngineAPI.getEntityHandler().getFakeHitbox().getEntityId());

        for (int passenger : passengers) {
            buf.d(passenger);
        }

        return new PacketPlayOutMount(buf);
    }

    /*
     * Spawns the fake hitbox again once the position packet has been sent.
     */
    private void handlePlayerPosition(PacketPlayOutPosition positionPacket) {
        ModelEngineAPI.getEntityHandler().getFakeHitbox().spawn(bukkit);
    }

    /**
     * The input is copied into the player's mount controller if one exists. The packet is still
     * forwarded.
     */
    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle inputPacket) {
        MountController controller = ModelEngineAPI.getPlayerMountController(player.getUniqueID());
        if (controller != null) {
            MountController.MountInput input = new MountController.MountInput(
                    inputPacket.b(), inputPacket.c(), inputPacket.d(), inputPacket.e());
            controller.setInput(input);
        }

        return inputPacket;
    }

    private Packet<?> handleInteract(PacketPlayInUseEntity interactPacket) {
        FakeHitbox fake = ModelEngineAPI.getEntityHandler().getFakeHitbox();
        // A relayed id from the fake hitbox takes precedence. Otherwise j() is read from a fresh
        // serialization of the packet. The wrapper carries the chosen id along with the original
        // packet.
        Integer relayed = fake.getRelayedId(player.getId());
        int id = relayed != null ? relayed : NetworkUtils.readData(interactPacket).j();
        return new ServerboundInteractPacketWrapper(id, interactPacket);
    }
}
