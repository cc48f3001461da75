/*
 * Sits in one player's Netty channel and filters modeled-entity traffic in both directions.
 * Outbound spawn packets make the player a viewer of the entity's model, and are dropped when the
 * entity is hitbox-bound or its model is invisible. Outbound destroy packets remove the player as
 * viewer of each live entity. Inbound steering goes to the controller of the model the player
 * drives or rides. An arm swing right after an item drop is swallowed, tracked by the only state
 * kept between packets.
 */
package com.peldalio.modelengine.nms.v1_16_R1.packet;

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

import net.minecraft.server.v1_16_R1.Entity;
import net.minecraft.server.v1_16_R1.EntityPlayer;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R1.PacketPlayInArmAnimation;
import net.minecraft.server.v1_16_R1.PacketPlayInBlockDig;
import net.minecraft.server.v1_16_R1.PacketPlayInSteerVehicle;
import net.minecraft.server.v1_16_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R1.PacketPlayOutSpawnEntityLiving;

import org.bukkit.entity.Player;

public class MEChannelHandler extends ChannelDuplexHandler {

    /**
     * Packets placed in this list skip every check in write: the first outbound match is removed
     * from the list and then written unchanged.
     */
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();
    private final Player bukkitPlayer;
    private final EntityPlayer player;
    /**
     * Set by a drop-item or drop-all dig packet and cleared only by the next arm swing, so a drop
     * with no swing leaves it set until some later swing, which is then withheld.
     */
    private boolean prevDrop;
    public MEChannelHandler(EntityPlayer player) {
        this.player = player;
        this.bukkitPlayer = player.getBukkitEntity();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
        UUID id;
        if(this.packet.contains(packet)) {
            this.packet.remove(packet);

        } else if(packet instanceof PacketPlayOutSpawnEntityLiving) {
            // The UUID is read by reflection from the field named b; returning without super.write
            // drops the packet, so the client never sees that entity.
            id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntityLiving.class, "b").get(packet);
            if(addPlayer(id))
                return;

        } else if(packet instanceof PacketPlayOutSpawnEntity) {
            id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntity.class, "b").get(packet);
            if(addPlayer(id))
                return;

        } else if(packet instanceof PacketPlayOutEntityDestroy) {
            // Destroy packets carry only int ids, so each is looked up in the player's world for
            // its UUID; missing or dead entities are skipped.
            int[] ids = (int[]) FieldUtils.getField(PacketPlayOutEntityDestroy.class, "a").get(packet);
            for (int i : ids) {
                Entity ent = player.world.getEntity(i);
                if(ent != null && !ent.dead) {
                    id = ent.getUniqueID();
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
            // The vehicle model is tried first, so when both lookups would succeed only the
            // vehicle's controller gets the input.
            MountInput input = new MountInput(steer.b(), steer.c(), steer.d(), steer.e());
            ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(bukkitPlayer);
            if(model != null) {
                model.getMountHandler().getController(bukkitPlayer).setInput(input);
            } else {
                model = ModelEngineAPI.api.getMountManager().getPassengerModel(bukkitPlayer);
                if(model != null)
                    model.getMountHandler().getController(bukkitPlayer).setInput(input);
            }
        }else if(packet instanceof PacketPlayInBlockDig) {
            switch (((PacketPlayInBlockDig) packet).d()) {
                case DROP_ALL_ITEMS:
                case DROP_ITEM:
                    prevDrop = true;
                    break;
            }
        } else if(packet instanceof PacketPlayInArmAnimation) {
            // Swallow the arm swing that follows an item drop
            if(prevDrop) {
                prevDrop = false;
                return;
            }
        }
        super.channelRead(ctx, packet);
    }

    private void removePlayer(UUID id) {
        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if(model != null) {
            model.removePlayerAsync(bukkitPlayer);
        }
    }

    /**
     * Returns true when the caller should drop the spawn packet: the UUID is hitbox-bound (no
     * viewer is added then), or a model exists and is invisible. An entity with no model returns
     * false and its packet goes through.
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
