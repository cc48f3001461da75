// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_16_R3.CraftServer): the server stand-in, with this version's world and entities.
package org.bukkit.craftbukkit.v1_16_R3;

import io.netty.channel.Channel;
import java.util.UUID;
import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumHand;
import net.minecraft.server.v1_16_R3.NetworkManager;
import net.minecraft.server.v1_16_R3.PacketPlayInSteerVehicle;
import net.minecraft.server.v1_16_R3.PlayerConnection;
import net.minecraft.server.v1_16_R3.WorldServer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class CraftServer extends StandInServer {
	public CraftServer(String bukkitVersion) {
		super(bukkitVersion);
	}

	@Override
	protected World newWorld(String name) {
		return new CraftWorld(name);
	}

	@Override
	protected Entity newEntity(EntityType type, World world, Location location) {
		WorldServer handle = ((CraftWorld) world).getHandle();
		net.minecraft.server.v1_16_R3.Entity entity = switch (type) {
			case AREA_EFFECT_CLOUD -> new net.minecraft.server.v1_16_R3.Entity(new EntityTypes<>(type), handle);
			case ARMOR_STAND -> new EntityArmorStand(handle, 0, 0, 0);
			// Only area effect clouds and armor stands get their own kind here. Every other type
			// becomes a plain insentient mob, unlike the server, which builds each type's own
			// class.
			default -> new EntityInsentient(new EntityTypes<EntityInsentient>(type), handle);
		};
		entity.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		return entity.getBukkitEntity();
	}

	@Override
	protected Player newPlayer(String name, UUID uuid, Channel channel, World world, Location location) {
		EntityPlayer handle = new EntityPlayer(((CraftWorld) world).getHandle(), uuid, name);
		handle.setLocation(location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
		NetworkManager networkManager = new NetworkManager(channel);
		// Here the connection sits as "network_manager" ahead of a handler already named
		// "packet_handler". The vanilla server registers the NetworkManager itself under the name
		// "packet_handler".
		channel.pipeline().addBefore("packet_handler", "network_manager", networkManager);
		new PlayerConnection(networkManager, handle);
		return handle.getBukkitEntity();
	}

	/** Leaving his world marks the server player dead; the server's world change does not leave him so. */
	@Override
	protected void moveToWorld(Player player, Location to) {
		super.moveToWorld(player, to);
		((CraftPlayer) player).getHandle().dead = false;
	}

	@Override
	protected Object newSteerPacket(float sideways, float forward, boolean jump, boolean sneak) {
		return new PacketPlayInSteerVehicle(sideways, forward, jump, sneak);
	}

	@Override
	protected void interactEntity(Player player, Entity entity, EquipmentSlot hand) {
		((CraftPlayer) player).getHandle().a(((CraftEntity) entity).getHandle(), hand == EquipmentSlot.HAND ? EnumHand.MAIN_HAND : EnumHand.OFF_HAND);
	}

	@Override
	protected void tickWorld() {
		for (World world : getWorlds())
			((CraftWorld) world).getHandle().doTick();
	}
}
