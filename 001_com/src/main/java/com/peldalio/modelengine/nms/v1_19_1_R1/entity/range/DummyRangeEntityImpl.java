/*
 * Keeps an area-effect-cloud entity tied to a BaseEntity. The constructor places it at the base's
 * coordinates in the base's world, then passes a task to the level's n().c(...) that registers it
 * through WorldHandlerImpl.addNewEntity. Each k() call either copies the base's coordinates again
 * or, once the base reports dead, calls a with a removal reason.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.nms.v1_19_1_R1.world.WorldHandlerImpl;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;

@SuppressWarnings("deprecation")
public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * This is a static helper because the world has to be known before super runs, and no instance
     * member can be used at that point.
     */
    private static WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld) base.getWorld()).getHandle();
    }

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.c, getLevel(base));
        this.base = base;
        Location loc = base.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());

        j(true);
        e(true);
        a(0.0F);
        
        WorldServer serverLevel = (WorldServer) s;
        serverLevel.n().c(() -> WorldHandlerImpl.addNewEntity(serverLevel, this));
    }

    /**
     * The dead check runs first on every call, so a dead base is no longer followed from the first
     * k() after it dies.
     */
    public void k() {
        if (base.isDead())
            a(Entity.RemovalReason.b);
        else {
            Location loc = base.getLocation();
            e(loc.getX(), loc.getY(), loc.getZ());
        }
    }

    public boolean dw_2() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
