/*
 * Keeps an EntityAreaEffectCloud on a BaseEntity's location. The constructor places it at the
 * base's position and does not call WorldHandlerImpl.addNewEntity directly; it wraps that call in
 * a task passed to level.n().c. After that, each l() call either calls a(RemovalReason.b) once the
 * base is dead or copies the base's current coordinates onto it.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.nms.v1_20_R1.world.WorldHandlerImpl;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * Assumes the base's world is a CraftWorld; any other World implementation makes this cast
     * throw ClassCastException.
     */
    private static WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld)base.getWorld()).getHandle();
    }

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.c, getLevel(base));
        this.base = base;

        Location pos = base.getLocation();
        e(pos.getX(), pos.getY(), pos.getZ());
        j(true);    // Make it invisible.
        e(true);    // Make it invulnerable.
        a(0.0F);    // Set the radius to 0.
        WorldServer level = (WorldServer) this.dI();
        level.n().c(() -> {
            WorldHandlerImpl.addNewEntity(level, this);
        });
    }

    /**
     * Returns right after the removal call, so a dead base's location is never read again.
     */
    public void l() {
        if (base.isDead()) {
            a(RemovalReason.b);
            return;
        }

        Location pos = base.getLocation();
        e(pos.getX(), pos.getY(), pos.getZ());
    }

    public boolean dG() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }

}
