// Stand-in for the server internals (net.minecraft.server.v1_16_R3.PacketPlayInUseEntity): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

/** A click on an entity, as the server reads it; the plug-in builds its own and hands them to the player's connection. */
public abstract class PacketPlayInUseEntity {
	/** The clicked entity. */
	public abstract Entity a(World world);

	public abstract PacketPlayInUseEntity.EnumEntityUseAction b();

	public abstract EnumHand c();

	public enum EnumEntityUseAction {
		INTERACT, INTERACT_AT
	}
}
