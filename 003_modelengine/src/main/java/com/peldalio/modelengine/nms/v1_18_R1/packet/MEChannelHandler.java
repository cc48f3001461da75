/*
 * Sits in a player's Netty pipeline and filters traffic in both directions. Each outgoing spawn
 * packet is checked by entity UUID against the model manager. A matching modeled entity or VFX
 * gets the player added, and the packet is dropped for hitbox-bound entities, invisible models and
 * VFX. Each outgoing destroy packet is forwarded, and also removes the player from the models or
 * VFX of the destroyed ids, which are resolved through an entity manager cached per world.
 * Incoming steer input goes to the player's mount controller, and the first arm-swing read after
 * either of two dig statuses is swallowed.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ModeledEntity;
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
     * Packets in this list skip all handling below: when one is written, one matching entry is
     * removed and the packet is forwarded unchanged, so it is never dropped or treated as a spawn
     * or destroy.
     */
    public List<Packet<PacketListenerPlayOut>> packet = new ArrayList<>();

    private final Player bukkitPlayer;
    private final EntityPlayer player;
    /**
     * Set by a dig packet with status d or e, and cleared by the next arm animation read, which is
     * then not passed on.
     */
    private boolean prevDrop;

    /**
     * The world the entity manager was last read from, compared by reference with player.t so that
     * the reflective lookup in write runs again only when that value changes.
     */
    private World currentLevel;
    private PersistentEntitySectionManager<Entity> entityManager;

    public MEChannelHandler(EntityPlayer player) {
        this.player = player;
        this.bukkitPlayer = player.getBukkitEntity();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
        if (this.packet.contains((Packet<?>) packet)) {
            this.packet.remove(packet);
        } else if (packet instanceof PacketPlayOutSpawnEntityLiving add) {
            if (addPlayer(add.c()))
                return;
        } else if (packet instanceof PacketPlayOutNamedEntitySpawn add) {
            if (addPlayer(add.c()))
                return;
        } else if (packet instanceof PacketPlayOutSpawnEntity add) {
            if (addPlayer(add.c()))
                return;

        } else if (packet instanceof PacketPlayOutEntityDestroy) {
            // The ids to resolve; the destroy packet itself is always forwarded at the end of
            // write.
            int[] ids = convert(((PacketPlayOutEntityDestroy) packet).b());
            if (currentLevel == null || currentLevel != player.t) {
                currentLevel = player.t;
                // Reads the WorldServer field named P by reflection, then uses it to resolve each
                // destroyed id back to an entity.
                entityManager = (PersistentEntitySectionManager<Entity>) FieldUtils.getField(WorldServer.class, "P").get(player.t);
            }

            for (int i : ids) {
                Entity ent = entityManager.d().a(i);

                // Ids that resolve to no entity, or for which ent.do_() is true, leave model and
                // VFX state untouched.
                if (ent != null && !ent.do_()) {
                    UUID id = ent.cm();
                    removePlayer(id);
                }
            }
        }

        super.write(ctx, packet, promise);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object packet) throws Exception {
        if (packet instanceof PacketPlayInSteerVehicle steer) {
            // The four values of the steer packet are copied into a MountInput in that order.
            MountInput input = new MountInput(steer.b(), steer.c(), steer.d(), steer.e());

            // The vehicle model takes precedence; the passenger model is asked only when no
            // vehicle model is found, and the input is discarded if neither exists.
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
                case d:
                case e:
                    prevDrop = true;
                    break;
            }
        } else if (packet instanceof PacketPlayInArmAnimation) {
            // Returning here swallows exactly one arm animation after a flagged dig, so that swing
            // never reaches the next handler.
            if (prevDrop) {
                prevDrop = false;
                return;
            }
        }


        super.channelRead(ctx, packet);
    }

    private void removePlayer(UUID id) {
        // Tries a modeled entity first and falls back to a VFX with the same UUID; an unknown id
        // does nothing.
        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null)
            model.removePlayerAsync(bukkitPlayer);
        else {
            VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(id);
            if (vfx != null)
                vfx.despawn(bukkitPlayer);
        }
    }

    private boolean addPlayer(UUID id) {
        // Returns true when the native spawn packet must be dropped. Hitbox-bound ids are always
        // dropped. A modeled entity gets the player added and is dropped only if invisible. A VFX
        // is spawned for the player and always dropped. Anything else passes.
        if (ModelEngineAPI.api.getModelManager().getModelTicker().isHitboxBound(id))
            return true;

        ModeledEntity model = ModelEngineAPI.api.getModelManager().getModeledEntityNoHitbox(id);
        if (model != null) {
            model.addPlayerAsync(bukkitPlayer);
            return model.isInvisible();
        }

        VFXEntity vfx = ModelEngineAPI.api.getModelManager().getVFX(id);
        if (vfx != null) {
            vfx.spawn(bukkitPlayer);
            return true;
        }

        return false;
    }

    private int[] convert(IntList list) {
        // toArray with a zero-length array allocates a new array sized to the list, so ids 5 and 9
        // give {5, 9}.
        return list.toArray(new int[0]);
    }

    // Overload for the fastutil IntList relocated into CraftBukkit's libs
    private int[] convert(org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.IntList list) {
        return list.toArray(new int[0]);
    }
}
