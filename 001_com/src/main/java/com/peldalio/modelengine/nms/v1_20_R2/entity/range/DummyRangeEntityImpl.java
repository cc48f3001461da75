package com.peldalio.modelengine.nms.v1_20_R2.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.nms.v1_20_R2.world.WorldHandlerImpl;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * The cast assumes the base's Bukkit world is a CraftWorld.
     */
    private static WorldServer getLevel(BaseEntity<?> entity) {
        return ((CraftWorld) (entity.getWorld())).getHandle();
    }

    public DummyRangeEntityImpl(BaseEntity<?> entity) {
        super(EntityTypes.c, getLevel(entity));
        this.base = entity;

        // Starting coordinates come from the base, so the entity begins where the base stands.
        Location loc = entity.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());

        j(true);
        e(true);
        a(0.0F);
        WorldServer worldServer = (WorldServer) dL();

        // Register the entity with the world on its own task queue
        worldServer.n().c(() -> WorldHandlerImpl.addNewEntity(worldServer, this));
    }

    /**
     * A dead base ends following: coordinates are left untouched after a is called.
     */
    public void l() {
        if (base.isDead()) {
            a(Entity.RemovalReason.b);
            return;
        }

        Location loc = base.getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());
    }

    public boolean dJ() {
        return false;
    }

    /**
     * Hands out the Bukkit view of this same entity for the DummyRangeEntity interface.
     */
    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
