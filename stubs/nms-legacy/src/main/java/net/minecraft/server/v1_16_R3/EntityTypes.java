// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EntityTypes): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import org.bukkit.entity.EntityType;

public class EntityTypes<T extends Entity> {
	public static final EntityTypes<EntityLiving> PIG = new EntityTypes<>(EntityType.PIG);
	public static final EntityTypes<EntityArmorStand> ARMOR_STAND = new EntityTypes<>(EntityType.ARMOR_STAND);
	public static final EntityTypes<EntityAreaEffectCloud> AREA_EFFECT_CLOUD = new EntityTypes<>(EntityType.AREA_EFFECT_CLOUD);
	public static final EntityTypes<EntityPlayer> PLAYER = new EntityTypes<>(EntityType.PLAYER);

	/** The Bukkit type the entity shows as. */
	public final EntityType bukkit;

	public EntityTypes(EntityType bukkit) {
		this.bukkit = bukkit;
	}
}
