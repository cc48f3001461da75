/*
 * Filters the packets between one player's client and the server, and sits in that player's Netty
 * pipeline. Outgoing spawn packets register the player as a viewer of the matching modeled entity
 * through addPlayer, and they are dropped when addPlayer says so. Outgoing destroy packets
 * unregister the player through removePlayer but still pass. Incoming steering input goes to a
 * mount controller, and an arm swing right after a drop action is swallowed using the prevDrop
 * flag kept between calls.
 */
package com.peldalio.modelengine.nms.v1_14_R1.packet;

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

import net.minecraft.server.v1_14_R1.Entity;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_14_R1.PacketPlayInArmAnimation;
import net.minecraft.server.v1_14_R1.PacketPlayInBlockDig;
import net.minecraft.server.v1_14_R1.PacketPlayInSteerVehicle;
import net.minecraft.server.v1_14_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_14_R1.PacketPlayOutSpawnEntityLiving;

import org.bukkit.entity.Player;

public class MEChannelHandler extends ChannelDuplexHandler {

    /**
     * Each packet listed here passes write once without any checks and is removed from the list on
     * that pass.
     */
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();
    private final Player bukkitPlayer;
    private final EntityPlayer player;
    /**
     * Set by a drop dig packet and cleared by the next arm animation packet, which is then not
     * passed on.
     */
    private boolean prevDrop;

    public MEChannelHandler(EntityPlayer player) {
        this.player = player;
        bukkitPlayer = player.getBukkitEntity();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
        // Listed packets take this branch even when they are spawn or destroy packets, so they
        // neither register nor unregister the player.
        if (this.packet.contains(packet))
            this.packet.remove(packet);
        else if (packet instanceof PacketPlayOutSpawnEntityLiving) {
            UUID id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntityLiving.class, "b").get(packet);
            // Returning without calling super.write drops the spawn packet, so the client never
            // gets that entity.
            if (addPlayer(id))
                return;
        } else if (packet instanceof PacketPlayOutSpawnEntity) {
            UUID id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntity.class, "b").get(packet);
            if (addPlayer(id))
                return;
        } else if (packet instanceof PacketPlayOutEntityDestroy) {
            // Each id is looked up in the player's own world, and ids with no living entity there
            // are skipped; the destroy packet is forwarded either way.
            int[] ids = (int[]) FieldUtils.getField(PacketPlayOutEntityDestroy.class, "a").get(packet);
            for (int i : ids) {
                Entity ent = player.world.getEntity(i);
                if (ent != null && !ent.dead) {
                    UUID id = ent.getUniqueID();
                    removePlayer(id);
                }
            }
        }

        super.write(ctx, packet, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        if (packet instanceof PacketPlayInSteerVehicle) {
            PacketPlayInSteerVehicle steer = (PacketPlayInSteerVehicle) packet;
            MountInput input = new MountInput(steer.b(), steer.c(), steer.d(), steer.e());
            // The vehicle model is tried first, and the passenger model only when the player
            // drives none; if neither exists the input is discarded and the packet still passes.
            ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(bukkitPlayer);
            if (model != null)
                model.getMountHandler().getController(bukkitPlayer).setInput(input);
            else {
                model = ModelEngineAPI.api.getMountManager().getPassengerModel(bukkitPlayer);
                if (model != null)
                    model.getMountHandler().getController(bukkitPlayer).setInput(input);
            }
        } else if (packet instanceof PacketPlayInBlockDig) {
            switch (((PacketPlayInBlockDig) packet).d()) {
                case DROP_ALL_ITEMS, DROP_ITEM -> prevDrop = true;
            }
        } else if (packet instanceof PacketPlayInArmAnimation) {
            // Only the first arm animation after a drop is swallowed, because the flag is cleared
            // before returning.
            if (prevDrop) {
                prevDrop = false;
                return;
            }
        }

        super.channelRead(ctx, packet);
    }

    private void removePlayer(UUID id) {
        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null)
            model.removePlayerAsync(bukkitPlayer);
    }

    /**
     * Returns true, meaning drop the spawn packet, when the UUID is bound to a hitbox or belongs
     * to an invisible modeled entity. A visible modeled entity still gets the player added and its
     * spawn passes, and an unknown UUID returns false.
     */
    private boolean addPlayer(UUID id) {
        if (ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(id))
            return true;
        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null) {
            model.addPlayerAsync(bukkitPlayer);
            return model.isInvisible();
        }
        return false;
    }
}
