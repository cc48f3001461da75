// Stand-in for the 1.16.1 server internals (net.minecraft.server.v1_16_R1.AttributeBase): only the members this plug-in calls.
package net.minecraft.server.v1_16_R1;

public class AttributeBase {
	public final double defaultValue;

	public AttributeBase(double defaultValue) {
		this.defaultValue = defaultValue;
	}
}
