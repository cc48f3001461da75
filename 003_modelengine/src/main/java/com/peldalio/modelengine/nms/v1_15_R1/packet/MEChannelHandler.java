/*
 * Sits in a player's Netty pipeline and watches entity packets in both directions to tie model
 * visibility and mount control to that player. For outgoing spawn packets it reads the entity UUID
 * by reflection and registers the player as a viewer of the matching modeled entity. The spawn
 * packet is dropped when the id is hitbox-bound or the model is invisible. Destroy packets
 * unregister the player from each live entity's model. Incoming steer input goes to the player's
 * vehicle or passenger model controller, and an item drop marks the next arm swing to be
 * swallowed.
 */
package com.peldalio.modelengine.nms.v1_15_R1.packet;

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

import net.minecraft.server.v1_15_R1.Entity;
import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketListenerPlayOut;
import net.minecraft.server.v1_15_R1.PacketPlayInArmAnimation;
import net.minecraft.server.v1_15_R1.PacketPlayInBlockDig;
import net.minecraft.server.v1_15_R1.PacketPlayInSteerVehicle;
import net.minecraft.server.v1_15_R1.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntity;
import net.minecraft.server.v1_15_R1.PacketPlayOutSpawnEntityLiving;

import org.bukkit.entity.Player;

public class MEChannelHandler extends ChannelDuplexHandler {
    private final EntityPlayer player;
    private final Player bukkitPlayer;
    /**
     * Set by a drop-item or drop-all dig action and cleared only when the next arm swing is
     * swallowed, so other packets in between leave it set.
     */
    private boolean prevDrop;

    /**
     * Outgoing packets listed here skip the spawn and destroy handling once; each match takes one
     * entry out of the list.
     */
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();

    public MEChannelHandler(EntityPlayer player) {
        this.player = player;
        this.bukkitPlayer = player.getBukkitEntity();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise)
            throws Exception {
        // Only the first matching entry is removed, and the packet then goes to super.write
        // untouched.
        if (this.packet.contains(packet)) {
            this.packet.remove(packet);
        } else if (packet instanceof PacketPlayOutSpawnEntityLiving) {
            UUID id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntityLiving.class, "b").get(packet);
            // Returning here skips super.write, so the client never receives this spawn packet.
            if (addPlayer(id))
                return;
        } else if (packet instanceof PacketPlayOutSpawnEntity) {
            UUID id = (UUID) FieldUtils.getField(PacketPlayOutSpawnEntity.class, "b").get(packet);
            if (addPlayer(id))
                return;
        } else if (packet instanceof PacketPlayOutEntityDestroy) {
            // Each id in the destroy packet is resolved against the player's world; ids with no
            // entity, or whose entity is already dead, are skipped and their models keep this
            // viewer.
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
            // The vehicle model wins; the passenger model is used only when the player has no
            // vehicle model, and the packet still continues down the pipeline either way.
            ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(bukkitPlayer);
            if (model != null)
                model.getMountHandler().getController(bukkitPlayer).setInput(input);
            else {
                model = ModelEngineAPI.api.getMountManager().getPassengerModel(bukkitPlayer);
                if (model != null)
                    model.getMountHandler().getController(bukkitPlayer).setInput(input);
            }
        } else if (packet instanceof PacketPlayInBlockDig) {
            // Only the two drop actions set the flag; every other dig action leaves it as it was.
            switch (((PacketPlayInBlockDig) packet).d()) {
                case DROP_ALL_ITEMS:
                case DROP_ITEM:
                    prevDrop = true;
                    break;
                default:
                    break;
            }
        } else if (packet instanceof PacketPlayInArmAnimation && prevDrop) {
            // Swallow the arm swing that follows an item drop
            prevDrop = false;
            return;
        }

        super.channelRead(ctx, packet);
    }

    /**
     * Unknown UUIDs are ignored; a found model drops this player from its viewers asynchronously.
     */
    private void removePlayer(UUID id) {
        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null) {
            model.removePlayerAsync(bukkitPlayer);
        }
    }

    /**
     * Returns true when the caller should suppress the spawn packet: a hitbox-bound id always does
     * so without registering a viewer, a known model registers the player and suppresses only when
     * invisible, and an unknown id returns false.
     */
    private boolean addPlayer(UUID id) {
        if (ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(id)) {
            return true;
        }

        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null) {
            model.addPlayerAsync(bukkitPlayer);
            return model.isInvisible();
        }
        return false;
    }
}
