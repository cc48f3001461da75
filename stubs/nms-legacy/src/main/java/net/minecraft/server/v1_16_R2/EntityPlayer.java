// Stand-in for the 1.16.2-1.16.3 server internals (net.minecraft.server.v1_16_R2.EntityPlayer): only the members this plug-in calls.
package net.minecraft.server.v1_16_R2;

import java.util.UUID;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman {
	private final String name;
	public PlayerConnection playerConnection;

	public EntityPlayer(World world, UUID uuid, String name) {
		super(EntityTypes.PLAYER, world);
		this.uniqueID = uuid;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public CraftPlayer getBukkitEntity() {
		if (bukkitEntity == null)
			bukkitEntity = new CraftPlayer(this);
		return (CraftPlayer) bukkitEntity;
	}

	@Override
	public Packet<?> P() {
		return new PacketPlayOutNamedEntitySpawn(this);
	}
}
