// Stand-in for the server internals (net.minecraft.server.v1_16_R3.DamageSource): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class DamageSource {
	public static final DamageSource GENERIC = new DamageSource();
}
