/*
 * Keeps an area-effect-cloud entity pinned to a BaseEntity owner. The constructor resolves the
 * owner's server level, copies the owner's coordinates into e, sets flags, and hands the level's
 * n().c a lambda that passes this entity to O.a. Each later k call either re-copies the owner's
 * coordinates or, once the owner is dead, calls a with a removal reason. ds always answers false.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * Static because it runs inside the super(...) argument list, before this.base exists; the
     * cast requires the owner's world to be a CraftWorld.
     */
    private static WorldServer getLevel(BaseEntity<?> entity) {
        return ((CraftWorld) entity.getWorld()).getHandle();
    }

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.b, getLevel(base));
        this.base = base;

        Location location = base.getLocation();
        e(location.getX(), location.getY(), location.getZ());
        j(true);
        e(true);
        a(0.0F);

        ((WorldServer) s)
                .n()
                .c(() -> ((WorldServer) s).O.a(this));
    }

    @Override
    public void k() {

        // Make sure this entity removes itself when the owner dies
        if (base.isDead()) {
            a(Entity.RemovalReason.b);
            // Returning here keeps a dead owner's last location from being copied again after
            // removal was requested.
            return;
        }
        Location location = base.getLocation();
        e(location.getX(), location.getY(), location.getZ());
    }

    @Override
    public boolean ds() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
