// Stand-in for the server internals (net.minecraft.server.v1_16_R3.EntityArmorStand): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class EntityArmorStand extends EntityLiving {
	public EntityArmorStand(World world, double x, double y, double z) {
		super(EntityTypes.ARMOR_STAND, world);
		setPosition(x, y, z);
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
}
