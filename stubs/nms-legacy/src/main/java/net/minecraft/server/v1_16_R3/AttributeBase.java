// Stand-in for the server internals (net.minecraft.server.v1_16_R3.AttributeBase): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class AttributeBase {
	public final double defaultValue;

	public AttributeBase(double defaultValue) {
		this.defaultValue = defaultValue;
	}
}
