/*
 * An area-effect-cloud entity that tracks a BaseEntity: construction places it at the base's
 * location and queues WorldHandlerImpl.addNewEntity for it, and each call to l() copies the base's
 * current coordinates again. Once the base reports dead, l() instead calls a with RemovalReason.b.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.nms.v1_20_R3.world.WorldHandlerImpl;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * Static so it can run inside the super(...) argument list, before any instance field is
     * assigned.
     */
    private static WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld) base.getWorld()).getHandle();
    }

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.c, getLevel(base));
        this.base = base;

        Location spawn = base.getLocation();
        // Starts at the base's coordinates, the same copy that l() repeats on every call.
        a_(spawn.getX(), spawn.getY(), spawn.getZ());

        j(true);
        e(true);
        a(0.0F);

        // Add the entity to the level through a deferred task
        WorldServer level = (WorldServer) dM();
        level.o().c(() -> WorldHandlerImpl.addNewEntity(level, this));
    }

    public void l() {
        // The return skips the coordinate copy, so a dead base's last position is never applied.
        if (base.isDead()) {
            a(RemovalReason.b);
            return;
        }

        Location spawn = base.getLocation();
        a_(spawn.getX(), spawn.getY(), spawn.getZ());
    }

    public boolean dK() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
