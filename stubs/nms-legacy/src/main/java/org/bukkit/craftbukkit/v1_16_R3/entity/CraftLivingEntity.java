// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_16_R3.entity.CraftLivingEntity): the Bukkit face of a living server entity.
package org.bukkit.craftbukkit.v1_16_R3.entity;

import io.netty.channel.Channel;
import net.minecraft.server.v1_16_R3.EntityLiving;
import org.bukkit.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
	public CraftLivingEntity(EntityLiving entity) {
		super(entity);
	}

	protected CraftLivingEntity(EntityLiving entity, String name, Channel channel) {
		super(entity, name, channel);
	}

	@Override
	public EntityLiving getHandle() {
		return (EntityLiving) entity;
	}
}
