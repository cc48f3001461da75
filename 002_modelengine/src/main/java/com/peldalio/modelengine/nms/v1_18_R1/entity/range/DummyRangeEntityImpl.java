/*
 * Keeps an area-effect-cloud entity attached to a BaseEntity. The constructor places it at the
 * base's location and passes itself to level.P.a through the executor from level.n(). Each k()
 * call either removes it once the base is dead or moves it back onto the base's current location.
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
        WorldServer level = (WorldServer) t;
        level.n().execute(() -> {
            level.P.a(this);
        });
    }

    /**
     * Checked before moving, so a dead base ends this entity with Entity.RemovalReason.b instead
     * of following its last location.
     */
    public void k() {
        if(base.isDead()) {
            a(Entity.RemovalReason.b);
            return;
        }
        Location loc = base.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());
    }

    public boolean dr() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
