/*
 * Sits in one player's Netty pipeline and rewrites traffic for modeled entities. Outgoing spawn
 * packets for known entities register the player as a viewer of that model. They are swallowed
 * when the entity is hitbox-bound or the model is invisible. Outgoing destroy packets unregister
 * the player from the model of each entity that still resolves. Incoming steer input goes to the
 * player's mount controller, and an arm swing right after block dig action d or e is dropped.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.packet;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.util.FieldUtils;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import it.unimi.dsi.fastutil.ints.IntList;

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
     * Packets queued here pass through write with none of the spawn or destroy handling; each
     * match is removed, so it bypasses that handling only once.
     */
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();
    private final Player bukkitPlayer;
    private final EntityPlayer player;
    /**
     * Set by block dig actions d or e and cleared by the next arm animation, which is then not
     * passed on.
     */
    private boolean prevDrop;

    // entity tracking related
    private World currentLevel;
    /**
     * Cached alongside currentLevel and re-read only when player.t differs by reference from the
     * cached value.
     */
    private PersistentEntitySectionManager<Entity> entityManager;

    public MEChannelHandler(EntityPlayer player) {
        this.player = player;
        this.bukkitPlayer = player.getBukkitEntity();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
        // Checked before the type branches, so a queued spawn packet is sent even for an invisible
        // model.
        if (this.packet.contains(packet)) {
            this.packet.remove(packet);
        } else if (packet instanceof PacketPlayOutSpawnEntityLiving) {
            PacketPlayOutSpawnEntityLiving add = (PacketPlayOutSpawnEntityLiving) packet;
            // Here and in the two branches below, returning skips super.write, so the spawn never
            // reaches the client.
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
            // The convert overload is picked by the static type of b(): one takes fastutil's
            // IntList, the other the copy relocated under CraftBukkit's libs package.
            int[] ids = convert(((PacketPlayOutEntityDestroy) packet).b());
            if (currentLevel == null || currentLevel != player.t) {
                currentLevel = player.t;
                // the level's entity manager is not exposed, so it is read by reflection
                entityManager = (PersistentEntitySectionManager<Entity>) FieldUtils.getField(WorldServer.class, "G").get(player.t);
            }
            for (int i : ids) {
                Entity ent = entityManager.d().a(i);
                // Ids that no longer resolve, or resolve to a removed entity, are skipped, so only
                // live entities unregister the viewer.
                if (ent == null || ent.isRemoved()) {
                    continue;
                }

                UUID id = ent.getUniqueID();
                removePlayer(id);
            }
        }

        super.write(ctx, packet, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        if (packet instanceof PacketPlayInSteerVehicle) {
            PacketPlayInSteerVehicle steer = (PacketPlayInSteerVehicle) packet;
            // Input goes to the controller of the vehicle model, else of the passenger model; with
            // neither it is dropped, but the packet still continues down the pipeline.
            MountInput input = new MountInput(steer.b(), steer.c(), steer.d(), steer.e());
            ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(bukkitPlayer);
            if (model != null) {
                model.getMountHandler().getController(bukkitPlayer).setInput(input);
            } else {
                model = ModelEngineAPI.api.getMountManager().getPassengerModel(bukkitPlayer);
                if (model != null) {
                    model.getMountHandler().getController(bukkitPlayer).setInput(input);
                }
            }
        } else if (packet instanceof PacketPlayInBlockDig) {
            switch (((PacketPlayInBlockDig) packet).d()) {
                case d:
                case e:
                    prevDrop = true;
                    break;
                default:
                    break;
            }
        } else if (packet instanceof PacketPlayInArmAnimation) {
            // Swallows only the first arm animation after the flag is set; later swings pass
            // normally.
            if (prevDrop) {
                prevDrop = false;
                return;
            }
        }

        super.channelRead(ctx, packet);
    }

    private void removePlayer(UUID id) {
        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null) {
            model.removePlayerAsync(bukkitPlayer);
        }
    }

    /**
     * True means suppress the spawn: always for hitbox-bound ids, for modeled entities only when
     * invisible; unknown ids give false and the spawn goes through.
     */
    private boolean addPlayer(UUID id) {
        // hitbox are handled already
        if (ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(id))
            return true;

        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null) {
            // The viewer is added whatever the visibility; only the return value depends on it.
            model.addPlayerAsync(bukkitPlayer);
            return model.isInvisible();
        }

        return false;
    }

    private int[] convert(IntList list) {
        return list.toArray(new int[0]);
    }

    private int[] convert(org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.IntList list) {
        return list.toArray(new int[0]);
    }
}
