/*
 * Extends EntityAreaEffectCloud as a placeholder entity tied to a BaseEntity. It is created in the
 * base's world at the base's location. Each k() call either moves it to the base's current
 * location or removes it once base.isDead() is true.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    /**
     * Static so it can run inside the super(...) argument. The cast throws ClassCastException if
     * base.getWorld() is not a CraftWorld.
     */
    private static WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld)base.getWorld()).getHandle();
    }

    private final BaseEntity<?> base;

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.c, getLevel(base));
        this.base = base;
        Location loc = base.getLocation();
        // The position is set before the flags and before the add is queued.
        e(loc.getX(), loc.getY(), loc.getZ());

        j(true);
        e(true);
        a(0.0F);

        WorldServer level = (WorldServer) s;
        // Adding to the level is wrapped in a lambda passed to level.n().c(...) rather than called
        // inline.
        level.n().c(() -> level.P.a(this));
    }

    public void k() {
        // The check comes first, so a dead base triggers removal and the return skips the move.
        if(base.isDead()) {
            a(Entity.RemovalReason.b);
            return;
        }
        // The position is copied every call, so it follows the base with no offset.
        Location loc = base.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());
    }

    public boolean dx() {
        return false;
    }

    /**
     * Returns the Bukkit wrapper from getBukkitEntity().
     */
    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
