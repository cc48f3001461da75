/*
 * Keeps an area effect cloud at the location of a BaseEntity. The constructor places it at
 * base.getLocation() in base's CraftWorld handle and hands level.P.a(this) to level.n().c as a
 * lambda. k() copies base's location again on each call until base.isDead(). getBukkit exposes it
 * through getBukkitEntity().
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * Static so that it can run inside the super(...) argument list, before any field is assigned.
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

        WorldServer level = (WorldServer) s;
        level.n().c(() -> level.P.a(this));
    }

    public void k() {
        // When base is dead, a is called with RemovalReason.b and the method returns, so no
        // location copy happens in that call.
        if (base.isDead()) {
            a(Entity.RemovalReason.b);
            return;
        }

        Location loc = base.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());
    }

    public boolean dw() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return this.getBukkitEntity();
    }
}
