// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.AttributeBase): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

public class AttributeBase {
	public final double defaultValue;

	public AttributeBase(double defaultValue) {
		this.defaultValue = defaultValue;
	}
}
