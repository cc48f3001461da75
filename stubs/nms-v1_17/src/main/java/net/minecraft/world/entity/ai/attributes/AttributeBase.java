// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.ai.attributes.AttributeBase, an attribute kind).
package net.minecraft.world.entity.ai.attributes;

public class AttributeBase {

    private final String name;
    private final double defaultValue;

    public AttributeBase(String name, double defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public double getDefault() {
        return defaultValue;
    }
}
