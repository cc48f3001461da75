/*
 * Presents one model part as a name tag carried by a server-side EntityArmorStand named ent. Each
 * setter (position, rotation, custom name, visibility) changes ent first and then sends a teleport
 * or metadata packet built from it. Packets go to one viewer or to every online player the modeled
 * entity reports in range. spawnToWorld is the one path that hands ent to an actual server world.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.INameTag;

import net.minecraft.core.Vector3f;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.level.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.util.EulerAngle;

public class PacketNameTagA extends AbstractArmorStand implements INameTag {

	/**
	 * Used by the broadcast sendPackets to find the players in range.
	 */
	private final ModeledEntity modeledEntity;
	private final EntityArmorStand ent;

	public PacketNameTagA(Location location, PartEntity model) {
		super(model);

		World world = ((CraftWorld)location.getWorld()).getHandle();
		ent = new EntityArmorStand(world, location.getX(), location.getY(), location.getZ());
		ent.j(true);
		ent.t(true);

		modeledEntity = model.getActiveModel().getModeledEntity();
	}

	@Override
	public void spawn(Player viewer) {
		PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
		// True sends the full metadata set, so a new viewer sees the current name, visibility and
		// rotation.
		PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
		sendPackets(viewer, sel, emd);
	}

	@Override
	public void setPosition(Location location) {
		// Pitch is always sent as 0; only position and yaw follow the location.
		ent.a(location.getX(), location.getY(), location.getZ(), location.getYaw(), 0);
		PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
		sendPackets(tp);
	}

	@Override
	public void setRotation(EulerAngle rotation) {
		ent.a(toNMS(rotation));
		// False sends only changed entries, here the rotation just applied.
		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
		sendPackets(metadata);
	}

	@Override
	public void despawn(Player viewer) {
		PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.ae());
		sendPackets(viewer, destroy);
	}

	@Override
	public void spawnToWorld(org.bukkit.World world) {
		World w = ((CraftWorld)world).getHandle();
		// Hands ent to the NMS world through w.b, outside the packet-only path used by the other
		// methods.
		w.b(ent);
	}

	@Override
	public int getId() {
		return ent.ae();
	}

	/**
	 * Each packet goes, in order, to every online player in range, and null or offline entries are
	 * skipped.
	 */
	private void sendPackets(Packet<?>... packets) {
		for(Player pl : modeledEntity.getPlayerInRange()) {
			if(pl != null && pl.isOnline()) {
				NetworkManager nm = ((CraftPlayer)pl).getHandle().b.a();
				for(Packet<?> packet : packets)
					nm.a(packet);
			}
		}
	}

	/**
	 * A null viewer falls back to the broadcast form.
	 */
	private void sendPackets(Player player, Packet<?>... packets) {
		if (player == null) {
			sendPackets(packets);
			return;
		}

		NetworkManager nm = ((CraftPlayer)player).getHandle().b.a();
		for(Packet<?> packet : packets)
			nm.a(packet);
	}

	/**
	 * EulerAngle holds radians and the NMS vector takes degrees, so each axis is converted
	 * separately: for example, an X of π/2 becomes 90.0F.
	 */
	private Vector3f toNMS(EulerAngle old) {
		return new Vector3f((float)Math.toDegrees(old.getX()), (float)Math.toDegrees(old.getY()), (float)Math.toDegrees(old.getZ()));
	}

	@Override
	public void setCustomName(String name) {
		// Set through the Bukkit wrapper of ent, so the change shows in ent's metadata that is
		// sent next.
		ent.getBukkitEntity().setCustomName(name);
		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
		sendPackets(metadata);
	}

	@Override
	public void setCustomNameVisible(boolean visible) {
		// Like setCustomName, this changes ent through its Bukkit wrapper and then sends only the
		// changed metadata.
		ent.getBukkitEntity().setCustomNameVisible(visible);
		PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
		sendPackets(metadata);
	}
}
