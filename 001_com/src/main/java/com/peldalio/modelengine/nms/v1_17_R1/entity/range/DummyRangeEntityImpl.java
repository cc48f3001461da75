/*
 * Creates an invisible, gravity-free area-effect cloud with zero radius at a BaseEntity's location
 * and keeps it there. The constructor places the cloud and schedules it onto the server thread.
 * Each tick copies the base's position, or passes a removal reason to a once the base is dead.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.range;

import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAreaEffectCloud;
import net.minecraft.world.entity.EntityTypes;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;

public class DummyRangeEntityImpl extends EntityAreaEffectCloud implements DummyRangeEntity {

    private final BaseEntity<?> base;

    /**
     * The cast needs the base's Bukkit world to be a CraftWorld, so that its server-level handle
     * can go to the superclass constructor.
     */
    private static WorldServer getLevel(BaseEntity<?> base) {
        return ((CraftWorld) base.getWorld()).getHandle();
    }

    public DummyRangeEntityImpl(BaseEntity<?> base) {
        super(EntityTypes.b, getLevel(base));
        this.base = base;

        // Setting the position before registration means the cloud starts at the base's current
        // location, not at the world origin.
        Location loc = base.getLocation();
        setPosition(loc.getX(), loc.getY(), loc.getZ());
        setInvisible(true);
        setNoGravity(true);
        setRadius(0F);

        WorldServer world = (WorldServer) t;
        // Register with the world on the server thread
        world.getMinecraftServer().execute(() -> world.G.a(this));
    }

    /**
     * The death check runs first, so a dead base never moves the cloud again; after the removal
     * call the method returns at once.
     */
    public void tick() {
        if(base.isDead()) {
            this.a(Entity.RemovalReason.b);
            return;
        }

        // The cloud is re-placed on every tick, so it follows the base however far it moved since
        // the last tick.
        Location loc = base.getLocation();
        setPosition(loc.getX(), loc.getY(), loc.getZ());
    }

    public boolean dm_2() {
        return false;
    }

    @Override
    public org.bukkit.entity.Entity getBukkit() {
        return getBukkitEntity();
    }
}
