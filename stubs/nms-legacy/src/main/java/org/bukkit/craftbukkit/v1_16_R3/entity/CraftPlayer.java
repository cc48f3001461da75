// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer): the Bukkit face of a connected player.
package org.bukkit.craftbukkit.v1_16_R3.entity;

import net.minecraft.server.v1_16_R3.EntityPlayer;
import org.bukkit.entity.Player;

public class CraftPlayer extends CraftLivingEntity implements Player {
	public CraftPlayer(EntityPlayer entity) {
		super(entity, entity.getName(), entity.playerConnection.networkManager.channel);
	}

	@Override
	public EntityPlayer getHandle() {
		return (EntityPlayer) entity;
	}
}
