// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.ai.attributes.AttributeModifiable, an attribute's value on an entity).
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifiable {

    private final AttributeBase attribute;
    private double value;

    public AttributeModifiable(AttributeBase attribute) {
        this.attribute = attribute;
        this.value = attribute.getDefault();
    }

    public double getValue() {
        return value;
    }

    /** Sets the base value. */
    public void a(double value) {
        this.value = value;
    }
}
