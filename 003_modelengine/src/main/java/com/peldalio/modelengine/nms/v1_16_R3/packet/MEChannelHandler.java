/*
 * Sits in one player's Netty pipeline and inspects packets in both directions for model handling.
 * Outbound spawn packets for entities that have models make this player a viewer of that model,
 * and the spawn may be dropped; outbound destroy packets remove the player as a viewer. Inbound
 * steering input is passed to a mount controller, and one arm swing that follows an item drop is
 * swallowed. The prevDrop flag links those two inbound cases, so the drop must be read before the
 * swing it cancels.
 */
package com.peldalio.modelengine.nms.v1_16_R3.packet;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.util.FieldUtils;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R3.PacketPlayInArmAnimation;
import net.minecraft.server.v1_16_R3.PacketPlayInBlockDig;
import net.minecraft.server.v1_16_R3.PacketPlayInSteerVehicle;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutNamedEntitySpawn;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;

import org.bukkit.entity.Player;

public class MEChannelHandler extends ChannelDuplexHandler {

    /**
     * Outbound packets listed here skip the spawn and destroy checks. write removes the matching
     * entry and forwards the packet, so each entry covers one write.
     */
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();

    private final Player bukkitPlayer;
    private final EntityPlayer player;

    private boolean prevDrop;

    public MEChannelHandler(EntityPlayer player) {

        this.player = player;
        // The Bukkit player is cached because every API call below takes it.
        this.bukkitPlayer = (Player) player.getBukkitEntity();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {

        if(this.packet.contains(packet))
            this.packet.remove(packet);

        else if(packet instanceof PacketPlayOutSpawnEntityLiving) {

            // The UUID is read by reflection from the packet's field named b. When addPlayer
            // returns true the method returns here, so the packet never reaches super.write.
            UUID id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntityLiving.class, "b").get(packet);
            if(addPlayer(id))
                return;
        }

        else if(packet instanceof PacketPlayOutNamedEntitySpawn) {

            UUID id = (UUID) FieldUtils.getField(PacketPlayOutNamedEntitySpawn.class, "b").get(packet);
            if(addPlayer(id))
                return;
        }

        else if(packet instanceof PacketPlayOutSpawnEntity) {

            UUID id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntity.class, "b").get(packet);
            if(addPlayer(id))
                return;
        }

        else if(packet instanceof PacketPlayOutEntityDestroy) {

            // Destroy packets are always forwarded. Before that, each listed id whose entity is
            // found alive in the player's world is removed from its model's viewers; ids that are
            // not found or are dead are skipped.
            int[] ids = (int[]) FieldUtils.getField(PacketPlayOutEntityDestroy.class, "a").get(packet);
            for(int i : ids) {
                Entity ent = this.player.world.getEntity(i);
                if(ent != null && !ent.dead) {
                    UUID id = ent.getUniqueID();
                    removePlayer(id);
                }
            }
        }

        super.write(ctx, packet, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {

        if(packet instanceof PacketPlayInSteerVehicle) {

            PacketPlayInSteerVehicle steer = (PacketPlayInSteerVehicle) packet;
            // The four values from the steer packet are copied unchanged into MountInput. The
            // packet itself is still forwarded below.
            MountInput input = new MountInput(steer.b(), steer.c(), steer.d(), steer.e());

            // getVehicleModel is tried first, and getPassengerModel is asked only when it returns
            // null, so the input goes to at most one controller.
            ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(bukkitPlayer);
            if(model != null) {
                model.getMountHandler().getController(bukkitPlayer).setInput(input);
            } else {
                model = ModelEngineAPI.api.getMountManager().getPassengerModel(bukkitPlayer);
                if(model != null)
                    model.getMountHandler().getController(bukkitPlayer).setInput(input);
            }
        }
        else if(packet instanceof PacketPlayInBlockDig) {

            // Both drop actions set prevDrop. Other dig actions leave it unchanged.
            switch(((PacketPlayInBlockDig) packet).d()) {
                case DROP_ALL_ITEMS:
                case DROP_ITEM: {
                    prevDrop = true;
                    break;
                }
            }

        }
        else if(packet instanceof PacketPlayInArmAnimation) {

            // The first arm swing after a drop clears the flag and is not passed on, so only one
            // swing is swallowed for each drop.
            if(prevDrop) {
                prevDrop = false;
                return;
            }
        }

        super.channelRead(ctx, packet);
    }

    private void removePlayer(UUID id) {

        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if(model != null)
            model.removePlayerAsync(bukkitPlayer);
    }

    /**
     * Returns true, which drops the spawn packet, for ids bound to a hitbox, and does so without
     * touching any model. Otherwise a model found by id gets this player added, and the packet is
     * dropped only if that model is invisible. An id with no model returns false, so the spawn
     * goes through.
     */
    private boolean addPlayer(UUID id) {

        if(ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(id))
            return true;

        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if(model != null) {
            model.addPlayerAsync(bukkitPlayer);
            return model.isInvisible();
        }
        return false;
    }
}
