// Stand-in for the server internals (net.minecraft.server.v1_16_R3.GenericAttributes): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class GenericAttributes {
	public static final AttributeBase MAX_HEALTH = new AttributeBase(20);
}
