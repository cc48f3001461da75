/*
 * Creates a zero-radius area effect cloud in the base entity's world at the base's position. Each
 * k() call then moves it back onto the base, and once the base is dead it removes itself.
 * getBukkit exposes the Bukkit wrapper of this cloud.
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
     * Unwraps the base's Bukkit world to the server level; the cast assumes the world is a
     * CraftWorld and throws otherwise.
     */
    private static WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld) base.getWorld()).getHandle();
    }

    private final BaseEntity<?> base;

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.c, getLevel(base));
        this.base = base;

        Location location = base.getLocation();
        // Starting at the base's location means the cloud is placed correctly before the first k()
        // call moves it.
        this.e(location.getX(), location.getY(), location.getZ()); // moveTo
        j(true); // setInvulnerable
        e(true); // no gravity
        // A zero radius means the cloud covers no area.
        a(0f); // setRadius

        // The add is passed as a task to level.n().c rather than done inline, and it comes after
        // every setting above has been applied.
        WorldServer level = (WorldServer) this.s;
        level.n().c(() -> level.P.a(this)); // addFreshEntity
    }

    public void k() {

        // follows the base entity and removes itself once the base is dead

        if (this.base.isDead()) {
            this.a(Entity.RemovalReason.b);
        } else {
            Location location = this.base.getLocation();
            this.e(location.getX(), location.getY(), location.getZ()); // moveTo
        }
    }

    public boolean dx_2() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return this.getBukkitEntity();
    }
}
