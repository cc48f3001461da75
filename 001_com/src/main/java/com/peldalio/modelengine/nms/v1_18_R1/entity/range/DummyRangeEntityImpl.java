/*
 * Keeps an area-effect-cloud server entity attached to a BaseEntity, as the server-side side of
 * the DummyRangeEntity interface. The constructor builds it in the base's world, passes it the
 * base's current coordinates and schedules a call that takes the entity. Each later call to k()
 * copies the base's location again until the base reports it is dead.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {
    private final BaseEntity<?> base;

    /**
     * Static, because it is evaluated inside the super(...) arguments, before any instance state
     * exists.
     */
    private static WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld) base.getWorld()).getHandle();
    }

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.b, getLevel(base));
        this.base = base;
        Location loc = base.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());

        j(true);
        e(true);
        a(0.0F);

        WorldServer level = (WorldServer) this.t;
        level.n().execute(() -> level.P.a(this));
    }

    public void k() {
        // Once the base is dead, the method passes a removal reason and returns without
        // repositioning.
        if(this.base.isDead()) {
            a(Entity.RemovalReason.b);
            return;
        }

        Location loc = base.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());
    }

    public boolean dr_2() {
        // Always reports false, whatever the state of the base.
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
