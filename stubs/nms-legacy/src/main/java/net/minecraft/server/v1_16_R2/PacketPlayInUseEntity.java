// Stand-in for the 1.16.2-1.16.3 server internals (net.minecraft.server.v1_16_R2.PacketPlayInUseEntity): only the members this plug-in calls.
package net.minecraft.server.v1_16_R2;

/** A click on an entity, as the server reads it; the plug-in builds its own and hands them to the player's connection. */
public abstract class PacketPlayInUseEntity {
	/** The clicked entity. */
	public abstract Entity a(World world);

	public abstract PacketPlayInUseEntity.EnumEntityUseAction b();

	public abstract EnumHand c();

	/** Where on the entity it was clicked. */
	public abstract Vec3D d();

	/** Whether the player sneaked. */
	public abstract boolean e();

	public enum EnumEntityUseAction {
		INTERACT, INTERACT_AT
	}
}
