// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EntityPlayer): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.UUID;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman {
	private final String name;
	public PlayerConnection playerConnection;

	/**
	 * Takes a UUID and name; the server's constructor takes a game profile instead.
	 */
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
