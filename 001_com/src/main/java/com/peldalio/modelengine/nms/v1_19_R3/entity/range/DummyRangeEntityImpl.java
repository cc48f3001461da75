/*
 * Keeps an area effect cloud entity pinned to a BaseEntity's position. The constructor builds it
 * in the base's world at the base's coordinates, sets several flags, and hands a callback that
 * registers it through WorldHandlerImpl.addNewEntity to level.n().c rather than registering
 * inline. The overridden l() then copies the base's coordinates again on each call, or calls a
 * with RemovalReason.b once the base is dead.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.nms.v1_19_R3.world.WorldHandlerImpl;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    /**
     * Assumes the base's world is a CraftWorld, so any other World type fails the cast here and in
     * the constructor.
     */
    private static WorldServer getLevel(BaseEntity<?> baseEntity) {
        return ((CraftWorld) baseEntity.getWorld()).getHandle();
    }

    private final BaseEntity<?> base;

    public DummyRangeEntityImpl(BaseEntity<?> baseEntity) {
        super(EntityTypes.c, getLevel(baseEntity));
        this.base = baseEntity;
        Location loc = baseEntity.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());
        j(true);
        e(true);
        a(0.0F);
        WorldServer level = (WorldServer) H;
        level.n().c(() -> WorldHandlerImpl.addNewEntity(level, this));
    }

    @Override
    public void l() {

        // A dead base ends the sync: the location is not copied again after the removal call.
        if (base.isDead()) {
            a(Entity.RemovalReason.b);
            return;
        }
        Location loc = base.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }

    @Override
    public boolean dE() {
        return false;
    }
}
