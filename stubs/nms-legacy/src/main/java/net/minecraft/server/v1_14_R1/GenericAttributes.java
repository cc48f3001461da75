// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.GenericAttributes): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

public class GenericAttributes {
	public static final AttributeBase MAX_HEALTH = new AttributeBase(20);
}
