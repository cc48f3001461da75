// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.EntityTypes): the constants the plug-in names, and the
// kinds the stand-in server creates for Bukkit entity types.
package net.minecraft.world.entity;

import org.bukkit.entity.EntityType;

public class EntityTypes<T extends Entity> {

    public static final EntityTypes<EntityLiving> an = new EntityTypes<>(EntityType.SLIME, 80);
    public static final EntityTypes<Entity> AREA_EFFECT_CLOUD = new EntityTypes<>(EntityType.AREA_EFFECT_CLOUD, 160);
    public static final EntityTypes<Entity> ARMOR_STAND = new EntityTypes<>(EntityType.ARMOR_STAND, 160);
    public static final EntityTypes<Entity> PLAYER = new EntityTypes<>(EntityType.PLAYER, 512);

    private final EntityType bukkitType;
    private final EntitySize size;
    private final int trackingRange;

    public EntityTypes(EntityType bukkitType, int trackingRange) {
        this.bukkitType = bukkitType;
        this.size = EntitySize.b(bukkitType.getWidth(), bukkitType.getHeight());
        this.trackingRange = trackingRange;
    }

    public EntityType getBukkitType() {
        return bukkitType;
    }

    public EntitySize getSize() {
        return size;
    }

    /** Blocks within which players see the entity. */
    public int getTrackingRange() {
        return trackingRange;
    }
}
