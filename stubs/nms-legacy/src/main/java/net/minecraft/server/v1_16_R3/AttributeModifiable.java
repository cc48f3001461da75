// Stand-in for the server internals (net.minecraft.server.v1_16_R3.AttributeModifiable): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class AttributeModifiable {
	private final AttributeBase attribute;
	private double value;

	public AttributeModifiable(AttributeBase attribute) {
		this.attribute = attribute;
		this.value = attribute.defaultValue;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}
