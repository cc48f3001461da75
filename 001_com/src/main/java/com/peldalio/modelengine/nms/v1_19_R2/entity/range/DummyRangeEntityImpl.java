/*
 * Keeps a server-side area-effect-cloud entity pinned to a BaseEntity's location. The constructor
 * takes the world and starting coordinates from the base, then passes a task to level.n().c that
 * registers the entity through WorldHandlerImpl.addNewEntity. The overridden l() either removes
 * the entity once the base is dead or copies the base position onto it again. getBukkit exposes
 * the Bukkit wrapper of this entity.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.nms.v1_19_R2.world.WorldHandlerImpl;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * The cast requires the base's world to be a CraftWorld; any other World implementation throws
     * ClassCastException here, before the superclass constructor runs.
     */
    private static net.minecraft.server.level.WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld) base.getWorld()).getHandle();
    }

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.c, getLevel(base));
        this.base = base;

        Location l = base.getLocation();
        f(l.getX(), l.getY(), l.getZ());
        j(true);
        e(true);
        a(0f);

        // base is assigned above, so the entity handed to addNewEntity inside the lambda already
        // has its base set when the lambda runs.
        net.minecraft.server.level.WorldServer level = (net.minecraft.server.level.WorldServer) s;
        level.n().c(() -> WorldHandlerImpl.addNewEntity(level, this));
    }

    @Override
    public void l() {
        // A dead base ends this entity with RemovalReason.b and skips the position copy below.
        if (base.isDead()) {
            a(Entity.RemovalReason.b);
            return;
        }
        Location l = base.getLocation();
        f(l.getX(), l.getY(), l.getZ());
    }

    @Override
    public boolean dB() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
