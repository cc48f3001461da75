// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.EntityArmorStand): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

public class EntityArmorStand extends EntityLiving {
	private int disabledSlots;

	public EntityArmorStand(World world, double x, double y, double z) {
		super(EntityTypes.ARMOR_STAND, world);
		setPosition(x, y, z);
	}

	public boolean isMarker() {
		return datawatcher.get("marker", false);
	}

	public void setMarker(boolean flag) {
		datawatcher.set("marker", flag);
	}

	public void setSmall(boolean flag) {
		datawatcher.set("small", flag);
	}

	public void setHeadPose(Vector3f pose) {
		datawatcher.set("headPose", pose);
	}

	/** Saves into the tag. */
	public void b(NBTTagCompound tag) {
		tag.setInt("DisabledSlots", disabledSlots);
	}

	/** Loads from the tag. */
	public void a(NBTTagCompound tag) {
		disabledSlots = tag.getInt("DisabledSlots");
	}
}
