package com.peldalio.modelengine.nms.v1_16_R2.packet;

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

import net.minecraft.server.v1_16_R2.Entity;
import net.minecraft.server.v1_16_R2.EntityPlayer;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketListenerPlayOut;
import net.minecraft.server.v1_16_R2.PacketPlayInArmAnimation;
import net.minecraft.server.v1_16_R2.PacketPlayInBlockDig;
import net.minecraft.server.v1_16_R2.PacketPlayInSteerVehicle;
import net.minecraft.server.v1_16_R2.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_16_R2.PacketPlayOutSpawnEntityLiving;

import org.bukkit.entity.Player;

/**
 * Sits in a player's channel. Outbound spawn and destroy packets keep that player registered as a
 * viewer of models. Inbound steer, dig and swing packets feed mount controllers or are swallowed.
 */
public class MEChannelHandler extends ChannelDuplexHandler {

    /**
     * Packets listed here pass write() untouched once. The entry is removed on that pass, so a
     * later send of the same packet is inspected again.
     */
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();
    private final Player bukkitPlayer;
    private final EntityPlayer player;
    private boolean prevDrop;

    // Create connection handler
    public MEChannelHandler(EntityPlayer player) {
        this.player = player;
        this.bukkitPlayer = player.getBukkitEntity();
    }

    /**
     * Returning before super.write drops the packet, so the client never receives it.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
        // If we sent the packet already, don't re-send it
        if(this.packet.contains(packet))
            this.packet.remove(packet);

            // Entity Spawn Packets
        else if(packet instanceof PacketPlayOutSpawnEntityLiving) {
            // Get UUID of spawned entity
            UUID id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntityLiving.class, "b").get(packet);
            // A true result means the client must not see this entity, so the spawn packet is
            // swallowed.
            if(addPlayer(id))
                return;
        } else if(packet instanceof PacketPlayOutSpawnEntity) {
            // Get UUID of spawned entity
            UUID id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntity.class, "b").get(packet);
            if(addPlayer(id))
                return;
        }
        // Despawn Entity
        else if(packet instanceof PacketPlayOutEntityDestroy) {
            // Get entity ids
            int[] ids = (int[]) FieldUtils.getField(PacketPlayOutEntityDestroy.class, "a").get(packet);
            // Loop through ids to get the UUID
            for(int i : ids) {
                // The lookup uses the player's current world. Ids with no entity there, or a dead
                // one, are skipped and do not remove this viewer from a model.
                Entity ent = player.world.getEntity(i);
                if(ent == null || ent.dead)
                    continue;
                UUID id = ent.getUniqueID();
                removePlayer(id);
            }
        }

        super.write(ctx, packet, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        // Mount
        if (packet instanceof PacketPlayInSteerVehicle) {
            PacketPlayInSteerVehicle steer = (PacketPlayInSteerVehicle) packet;
            // Every steer packet is forwarded. Neither the fields nor the input are filtered.
            MountInput input = new MountInput(steer.b(), steer.c(), steer.d(), steer.e());
            // A vehicle model takes precedence. The passenger model is consulted only when the
            // player drives none.
            ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(bukkitPlayer);
            if (model != null) {
                model.getMountHandler().getController(bukkitPlayer).setInput(input);
            } else {
                model = ModelEngineAPI.api.getMountManager().getPassengerModel(bukkitPlayer);
                if (model != null)
                    model.getMountHandler().getController(bukkitPlayer).setInput(input);
            }
        }

        else if (packet instanceof PacketPlayInBlockDig) {
            // Check the status of digging
            switch (((PacketPlayInBlockDig) packet).d()) {
                case DROP_ALL_ITEMS:
                case DROP_ITEM:
                    // Both drop cases fall through on purpose. The arm swing the client sends
                    // right after a drop is marked for cancelling.
                    prevDrop = true; // Setting up to cancel
                default:
            }
        }

        else if (packet instanceof PacketPlayInArmAnimation) {
            // After dropping the item, a swing hand will be sent, cancel that
            if (prevDrop) {
                // Only the first swing after a drop is swallowed, and clearing the flag lets later
                // swings through.
                prevDrop = false;
                return;
            }
        }


        super.channelRead(ctx, packet);
    }

    /**
     * Remove player from the model
     * @param id - UUID of entity to remove
     */
    private void removePlayer(UUID id) {
        // Remove player
        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null) {
            // The removal runs async, so the model may still list the player briefly.
            model.removePlayerAsync(bukkitPlayer);
        }
    }

    /**
     * Add player to the model
     * @param id - UUID of spawned entity
     * @return true if the spawn packet should be cancelled
     */
    private boolean addPlayer(UUID id) {
        // Check if the id has a hitbox attached
        if(ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(id)) return true;

        // Add player
        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null) {
            model.addPlayerAsync(bukkitPlayer);
            // A modeled entity's base spawn is hidden only while the model is invisible. Otherwise
            // the player is added and the spawn goes through.
            return model.isInvisible();
        }

        return false;
    }

}
