/*
 * Sits in a player's Netty pipeline and filters traffic for model display. Outgoing spawn packets
 * register this player as a viewer of the matching modeled entity through addPlayer, and are
 * dropped when that entity is hitbox-bound or its model is invisible. Destroy packets resolve
 * their entity through the world's entity manager and unregister the viewer through removePlayer.
 * Incoming steer packets become a MountInput for the player's mount controller. A dig packet of
 * kind d or e arms prevDrop, which swallows the next arm-swing packet.
 */
package com.peldalio.modelengine.nms.v1_17_R1.packet;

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

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.network.protocol.game.PacketPlayInArmAnimation;
import net.minecraft.network.protocol.game.PacketPlayInBlockDig;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.World;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.bukkit.entity.Player;

public class MEChannelHandler extends ChannelDuplexHandler {

    /**
     * Packets placed here skip the spawn and destroy handling once: write removes the first equal
     * entry and forwards the packet unchanged.
     */
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();

    private final Player bukkitPlayer;
    private final EntityPlayer player;
    private boolean prevDrop;

    private World currentLevel;
    private PersistentEntitySectionManager<Entity> entityManager;

    public MEChannelHandler(EntityPlayer player) {
        this.player = player;
        bukkitPlayer = player.getBukkitEntity();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
        if (this.packet.contains(packet)) {
            this.packet.remove(packet);
        } else if (packet instanceof PacketPlayOutSpawnEntityLiving) {
            PacketPlayOutSpawnEntityLiving add = (PacketPlayOutSpawnEntityLiving) packet;
            // A true result returns before super.write, so this spawn never reaches the client.
            if (addPlayer(add.c()))
                return;

        } else if (packet instanceof PacketPlayOutNamedEntitySpawn) {
            PacketPlayOutNamedEntitySpawn add = (PacketPlayOutNamedEntitySpawn) packet;
            if (addPlayer(add.c()))
                return;

        } else if (packet instanceof PacketPlayOutSpawnEntity) {
            PacketPlayOutSpawnEntity add = (PacketPlayOutSpawnEntity) packet;
            if (addPlayer(add.c()))
                return;

        } else if (packet instanceof PacketPlayOutEntityDestroy) {
            int i = FieldUtils.getField(PacketPlayOutEntityDestroy.class, "a").getInt(packet);

            // The destroy packet only carries an entity id, so the entity is looked up
            // through the world's entity manager, fetched by reflection and cached per world.
            if(currentLevel == null || currentLevel != this.player.t) {
                currentLevel = this.player.t;
                entityManager = (PersistentEntitySectionManager) FieldUtils.getField(WorldServer.class, "G").get(this.player.t);
            }

            // Null when the manager has no entity for this id; then the packet is only forwarded.
            Entity ent = (Entity) entityManager.d().a(i);

            if(ent != null) {
                UUID id = ent.getUniqueID();
                removePlayer(id);
            }
        }

        super.write(ctx, packet, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        if(packet instanceof PacketPlayInSteerVehicle) {
            PacketPlayInSteerVehicle steer = (PacketPlayInSteerVehicle) packet;
            MountInput input = new MountInput(
                    steer.b(),
                    steer.c(),
                    steer.d(),
                    steer.e()
            );

            // A vehicle model wins, and the passenger model is only looked up when the player
            // drives no modeled vehicle. The steer packet is still forwarded afterwards.
            ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(bukkitPlayer);
            if(model != null)
                model.getMountHandler().getController(bukkitPlayer).setInput(input);
            else {
                model = ModelEngineAPI.api.getMountManager().getPassengerModel(bukkitPlayer);
                if(model != null) {
                    model.getMountHandler().getController(bukkitPlayer).setInput(input);
                }
            }
        } else if(packet instanceof PacketPlayInBlockDig) {
            PacketPlayInBlockDig dig = (PacketPlayInBlockDig) packet;
            switch (dig.d()) {
                // The flag stays set until the next arm-swing packet, however many other packets
                // arrive in between.
                case d, e -> prevDrop = true;
            }
        } else if(packet instanceof PacketPlayInArmAnimation) {
            // Only one swing is dropped per armed flag: the flag is cleared before returning, so
            // later swings pass.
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

    private boolean addPlayer(UUID id) {
        // Hitbox-bound entities return before any viewer is registered, so their spawn is always
        // dropped.
        if(ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(id))
            return true;

        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if(model != null) {
            model.addPlayerAsync(bukkitPlayer);
            // The player is registered either way, and the spawn is dropped only if the model is
            // invisible. For example, a visible model gets the player added and its spawn packet
            // still sent.
            return model.isInvisible();
        }
        return false;
    }
}
