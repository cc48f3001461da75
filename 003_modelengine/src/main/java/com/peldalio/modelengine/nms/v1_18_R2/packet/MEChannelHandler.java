/*
 * Per-player Netty handler that sits between the server and one player's connection. Outbound
 * spawn, destroy and pickup packets are checked against modeled entities and VFX: the player is
 * added or removed as a viewer, and the packet may be dropped or rewritten. Inbound steering input
 * goes to the mount controller, and an arm swing that comes right after a drop dig action is
 * swallowed. The handler keeps state for that connection: the one-time bypass list, the drop flag,
 * and an entity manager cached per level.
 */
package com.peldalio.modelengine.nms.v1_18_R2.packet;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.nms.MountInput;
import com.peldalio.modelengine.api.util.FieldUtils;
import com.peldalio.modelengine.api.vfx.VFXEntity;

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
import net.minecraft.network.protocol.game.PacketPlayOutCollect;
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

    // Packets queued here pass through write unchanged once
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();

    private final Player bukkitPlayer;
    private final EntityPlayer player;
    // Set by a drop action so the arm swing that follows it is swallowed
    private boolean prevDrop;
    /**
     * The entity manager is read by reflection and cached together with the level it came from, so
     * it is fetched again only after the player's level changes.
     */
    private PersistentEntitySectionManager<Entity> entityManager;
    private World currentLevel;

    public MEChannelHandler(EntityPlayer player) {
        this.player = player;
        // The Bukkit view is kept because every model, VFX and mount call identifies the viewer by
        // it.
        bukkitPlayer = player.getBukkitEntity();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // List.contains and remove use equals and remove one match, so a queued packet skips all
        // the handling below and is written as it is.
        if (packet.contains(msg)) {
            packet.remove(msg);
        } else if (msg instanceof PacketPlayOutSpawnEntityLiving spawn) {
            // When addPlayer returns true, the method returns without calling super.write, so the
            // spawn packet never reaches the client.
            if (addPlayer(spawn.c()))
                return;
        } else if (msg instanceof PacketPlayOutNamedEntitySpawn spawn) {
            if (addPlayer(spawn.c()))
                return;
        } else if (msg instanceof PacketPlayOutSpawnEntity spawn) {
            if (addPlayer(spawn.c()))
                return;
        } else if (msg instanceof PacketPlayOutEntityDestroy destroy) {
            int[] array = convert(destroy.b());

            // The destroy and pickup branches both look up entity IDs in the level that is current
            // when the packet is written.
            if (currentLevel == null || currentLevel != player.s) {
                currentLevel = player.s;
                entityManager = (PersistentEntitySectionManager<Entity>) FieldUtils.getField(WorldServer.class, "O").get(player.s);
            }

            for (int i : array) {
                Entity entity = entityManager.d().a(i);
                // Entities that are not found, or for which dp() is true, are skipped; the others
                // lose this player as a viewer.
                if (entity != null && !entity.dp())
                    removePlayer(entity.cm());
            }
        } else if (msg instanceof PacketPlayOutCollect collect) {
            int id = collect.c();

            if (currentLevel == null || currentLevel != player.s) {
                currentLevel = player.s;
                entityManager = (PersistentEntitySectionManager<Entity>) FieldUtils.getField(WorldServer.class, "O").get(player.s);
            }

            Entity entity = entityManager.d().a(id);
            if (entity != null) {
                UUID uuid = entity.cm();
                ModeledEntity modeledEntity = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(uuid);
                if (modeledEntity != null) {
                    // Redirect the pickup animation to the first part entity of the first model
                    for (ActiveModel model : modeledEntity.getAllActiveModel().values()) {
                        for (PartEntity partEntity : model.getPartEntities().values()) {
                            id = partEntity.getId();

                            if (id != 0) {
                                // The collector and the third field are copied, so only the
                                // collected ID changes.
                                msg = new PacketPlayOutCollect(collect.b(), id, collect.d());
                                break;
                            }
                        }

                        break;
                    }
                }
            }
        }
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PacketPlayInSteerVehicle steer) {
            MountInput input = new MountInput(steer.b(), steer.c(), steer.d(), steer.e());
            ModeledEntity model = ModelEngineAPI.api.getMountManager().getVehicleModel(bukkitPlayer);
            // A vehicle model takes priority; the passenger model receives the input only when the
            // player drives no model.
            if (model != null) {
                model.getMountHandler().getController(bukkitPlayer).setInput(input);
            } else {
                model = ModelEngineAPI.api.getMountManager().getPassengerModel(bukkitPlayer);
                if (model != null) {
                    model.getMountHandler().getController(bukkitPlayer).setInput(input);
                }
            }
        } else if (msg instanceof PacketPlayInBlockDig dig) {
            switch (dig.d()) {
                // Only the dig actions d and e set the flag, and other dig packets leave it as it
                // is.
                case d, e -> prevDrop = true;
            }
        } else if (msg instanceof PacketPlayInArmAnimation) {
            // Only one swing is consumed per flag, and packets of other kinds in between do not
            // clear it.
            if (prevDrop) {
                prevDrop = false;
                return;
            }
        }

        super.channelRead(ctx, msg);
    }

    private void removePlayer(UUID uuid) {
        ModeledEntity modeledEntity = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(uuid);
        // A modeled entity takes precedence over a VFX with the same UUID; if neither matches,
        // nothing happens.
        if (modeledEntity != null) {
            modeledEntity.removePlayerAsync(bukkitPlayer);
        } else {
            VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(uuid);
            if (vfx != null) {
                vfx.despawn(bukkitPlayer);
            }
        }
    }

    private boolean addPlayer(UUID uuid) {
        // The return value tells write whether to drop the spawn packet. Hitbox-bound UUIDs are
        // dropped without registering a viewer. A modeled entity always gains the viewer but is
        // hidden only when invisible. A VFX spawns its own display and drops the packet. Unknown
        // UUIDs pass through.
        if (ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(uuid))
            return true;
        ModeledEntity modeledEntity = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(uuid);
        if (modeledEntity != null) {
            modeledEntity.addPlayerAsync(bukkitPlayer);
            return modeledEntity.isInvisible();
        } else {
            VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(uuid);
            if (vfx != null) {
                vfx.spawn(bukkitPlayer);
                return true;
            }
        }
        return false;
    }

    /**
     * Two overloads cover the plain and the relocated fastutil IntList; the static type of the
     * list that destroy.b() returns picks one at compile time. An empty list gives an empty array.
     */
    private int[] convert(IntList list) {
        return list.toArray(new int[0]);
    }

    private int[] convert(org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.IntList list) {
        return list.toArray(new int[0]);
    }
}
