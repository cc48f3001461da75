/*
 * Intercepts one player's outbound and inbound game packets on the Netty pipeline so that modeled
 * entities and VFX are shown, hidden and extended for that client only. The constructor binds each
 * packet class to a handler in two PacketInterceptor chains. write and channelRead run the
 * matching handler, which returns the packet, a rebuilt packet or null to drop it, then forward
 * the result and run any post hook. Handlers read the shared model and VFX tickers and the
 * ModelEngineAPI entity handler, so they see live model state as each packet passes.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.network;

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
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.BoneRendererImpl;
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
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutPosition;
import net.minecraft.network.protocol.game.PacketPlayOutRespawn;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.level.EntityPlayer;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class ModelEngineChannelHandler extends ChannelDuplexHandler {

    /**
     * Bukkit view and server handle of the same player; the handle comes from a cast to
     * CraftPlayer, so the constructor fails for any other Player implementation.
     */
    private final Player bukkit;
    private final EntityPlayer player;

    private final ModelTicker ticker;
    private final VFXTicker vfxTicker;

    /**
     * Outbound chain; respawn and position use registerPost, so their hooks run only after the
     * packet has been handed on.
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
        // Non-packet messages, such as raw buffers written by NetworkUtils, skip the interceptors
        // and pass straight through.
        if (msg instanceof Packet<?> packet) {
            // A null result drops the packet: it is never written and no post hook runs.
            msg = writeInterceptors.accept(packet);
            if (msg == null)
                return;

            super.write(ctx, msg, promise);
            // Post hooks receive the original packet, not the replacement returned by accept.
            writeInterceptors.acceptPost(packet);
            return;
        }

        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof Packet<?> packet) {
            // Same contract as write: null swallows the inbound packet so the server never
            // processes it.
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
     * Reveals any model and any VFX bound to this entity id and returns true when either hides its
     * base entity. For example, a model with a visible base plus a VFX with a hidden base gives
     * false, then true, so the result is true and the spawn packet is dropped.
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
     * UUID counterpart of the int lookup, with the same show-and-decide logic.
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

    private void hideModel(int id) {
        ModeledEntity model = ticker.getModeledEntity(id);
        // The model is hidden when its base is alive, or when the base is dead and
        // getAnimationState(false) is true; otherwise a dead base leaves the model shown.
        if (model != null && (!model.getBase().isDead() || model.getBase().isDead() && model.getAnimationState(false)))
            model.hideFromPlayer(bukkit);
        VFX vfx = vfxTicker.getVFX(id);
        if (vfx != null)
            vfx.hideFromPlayer(bukkit);
    }

    private Packet<?> handleAddEntity(PacketPlayOutSpawnEntity addEntityPacket) {
        // Dropping the spawn packet keeps the real entity off the client while its model stays.
        return showModel(addEntityPacket.b()) ? null : addEntityPacket;
    }

    private Packet<?> handleAddPlayer(PacketPlayOutNamedEntitySpawn addPlayerPacket) {
        return showModel(addPlayerPacket.c()) ? null : addPlayerPacket;
    }

    private Packet<?> handleRemoveEntities(PacketPlayOutEntityDestroy removeEntitiesPacket) {
        for (int id : removeEntitiesPacket.b())
            hideModel(id);
        return removeEntitiesPacket;
    }

    private Packet<?> handleSetPlayerTeam(PacketPlayOutScoreboardTeam teamPacket) {
        // Packets without members cannot reference modeled entities, so they pass untouched.
        if (teamPacket.e() == null || teamPacket.e().isEmpty()) return teamPacket;

        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        // The packet is serialized into a scratch buffer so that its name and method byte can be
        // parsed back out.
        teamPacket.a(byteBuf);
        String name = byteBuf.q();
        byte method = byteBuf.readByte();

        // Methods 1 and 2 are returned unchanged; any other method is rebuilt with extra members.
        if (method == 1 || method == 2) return teamPacket;

        Set<String> renderers = Sets.newConcurrentHashSet();

        // Each member is tried first as a UUID string, then as an exact online player name;
        // anything else is skipped.
        for (String member : teamPacket.e()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(member);
            } catch (IllegalArgumentException ignored) {
                Player player = Bukkit.getPlayerExact(member);
                if (player != null)
                    uuid = player.getUniqueId();
                else
                    continue;

            }

            ModeledEntity model = ModelEngineAPI.getModeledEntity(uuid);
            if (model == null)
                continue;

            // Every bone renderer's armor stand UUID is collected so that those stands join the
            // same team as their owner.
            for (ActiveModel activeModel : model.getModels().values())
                for (BoneRenderer renderer : activeModel.getRendererHandler().getFakeEntity().values()) {
                    BoneRendererImpl impl = (BoneRendererImpl) renderer;
                    renderers.add(impl.getArmorStand().getUuid().toString());
                }
        }

        PacketPlayOutScoreboardTeam.b parameters = method == 0 ? new PacketPlayOutScoreboardTeam.b(byteBuf) : null;

        // After these reads, the reader index sits at the end of the original bytes. The name,
        // method, parameters and extended member list written next are therefore the only unread
        // data the new packet constructor consumes.
        List<String> players = byteBuf.a(PacketDataSerializer::q);
        players.addAll(renderers);

        byteBuf.a(name);
        byteBuf.writeByte(method);

        // Parameters exist only for method 0, matching the conditional read above.
        if (method == 0)
            parameters.a(byteBuf);

        byteBuf.a(players, PacketDataSerializer::a);

        return new PacketPlayOutScoreboardTeam(byteBuf);
    }

    private Packet<?> handleSetEntityData(PacketPlayOutEntityMetadata dataPacket) {
        // Applies only when the packet's c() equals this player's ae() and the player's cp() maps
        // to a modeled entity; the player is then marked fake-invisible to themselves and the
        // packet is dropped.
        if (dataPacket.c() == player.ae())
            if (ModelEngineAPI.getModeledEntity(player.cp()) != null) {
                ModelEngineAPI.getEntityHandler().setSelfFakeInvisible(bukkit, true);
                return null;
            }
        return dataPacket;
    }

    private void handleRespawn(PacketPlayOutRespawn respawnPacket) {
        // Runs after the respawn packet is forwarded, so the client receives the fake hitbox spawn
        // after the respawn.
        ModelEngineAPI.getEntityHandler().getFakeHitbox().spawn(bukkit);
    }

    private Packet<?> handleSetPassengers(PacketPlayOutMount passengersPacket) {
        // Mount packets for any other vehicle pass through untouched.
        if (passengersPacket.c() != player.ae())
            return passengersPacket;

        int[] passengers = passengersPacket.b();
        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        buf.d(player.ae());
        // The count grows by one to fit the fake hitbox id written first; passengers [5, 9] become
        // a count of 3 followed by hitboxId, 5, 9.
        buf.d(passengers.length + 1);
        buf.d(ModelEngineAPI.getEntityHandler().getFakeHitbox().getEntityId());
        for (int passenger : passengers)
            buf.d(passenger);

        return new PacketPlayOutMount(buf);
    }

    private void handlePlayerPosition(PacketPlayOutPosition positionPacket) {
        // Re-sends the fake hitbox after each position packet has gone out.
        ModelEngineAPI.getEntityHandler().getFakeHitbox().spawn(bukkit);
    }

    private Packet<?> handlePlayerInput(PacketPlayInSteerVehicle inputPacket) {
        // Steering input is copied to the player's mount controller, if one exists, and the packet
        // is still forwarded to the server.
        MountController controller = ModelEngineAPI.getPlayerMountController(player.cp());
        if (controller != null) {
            MountController.MountInput input = new MountController.MountInput(inputPacket.b(), inputPacket.c(), inputPacket.d(), inputPacket.e());
            controller.setInput(input);
        }
        return inputPacket;
    }

    private Packet<?> handleInteract(PacketPlayInUseEntity interactPacket) {
        FakeHitbox fake = ModelEngineAPI.getEntityHandler().getFakeHitbox();
        Integer relayed = fake.getRelayedId(player.ae());
        // A relayed id registered for this player takes priority; otherwise the id is read back
        // from the serialized packet, and the wrapper carries that id with the original packet.
        int id = relayed != null ? relayed : NetworkUtils.readData(interactPacket).k();
        return new ServerboundInteractPacketWrapper(id, interactPacket);
    }
}
