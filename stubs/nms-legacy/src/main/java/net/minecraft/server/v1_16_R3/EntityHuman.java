// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EntityHuman): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.StandInServer;

public class EntityHuman extends EntityLiving {
	public EntityHuman(EntityTypes<? extends EntityHuman> type, World world) {
		super(type, world);
	}

	/** A bare-handed hit, dealt by the server (with its damage events). */
	public void attack(Entity target) {
		((StandInServer) Bukkit.getServer()).damage(target.getBukkitEntity(), 1, getBukkitEntity());
	}
}
