/*
 * Keeps an invisible, gravity-free area effect cloud of radius 0 at the position of a model's base
 * entity. The constructor places it at the base's location and hands its addition to the world to
 * the server's task queue. Each tick after that it follows the base, and it removes itself once
 * the base is dead. Its override of d returns false for any compound.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;

import net.minecraft.server.v1_16_R3.EntityAreaEffectCloud;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.entity.Entity;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * Static because the world is needed in the super() call, before any field exists; the cast
     * assumes a CraftBukkit world.
     */
    private static WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld) base.getWorld()).getHandle();
    }
    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.AREA_EFFECT_CLOUD, getLevel(base));

        this.base = base;

        Location loc = base.getLocation();
        this.setPosition(loc.getX(), loc.getY(), loc.getZ());

        this.setInvisible(true);
        this.setNoGravity(true);
        this.setRadius(0);

        // Add the entity to the world on the server thread
        WorldServer level = (WorldServer) world;
        // Queued with execute, so the entity may not be in the world yet when the constructor
        // returns.
        level.getMinecraftServer().execute(() -> level.addEntity(this));
    }

    @Override
    public void tick() {
        // Death is checked first, so a dead base ends the cloud without one more move.
        if (base.isDead()) {
            this.die();
            return;
        }
        Location loc = base.getLocation();
        this.setPosition(loc.getX(), loc.getY(), loc.getZ());
    }

    @Override
    public boolean d(NBTTagCompound nbttagcompound) {
        return false;
    }

    @Override
    public Entity getBukkit() {
        return this.getBukkitEntity();
    }
}
