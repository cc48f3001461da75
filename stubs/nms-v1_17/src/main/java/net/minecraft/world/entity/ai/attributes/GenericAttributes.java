// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.ai.attributes.GenericAttributes): the attributes named.
package net.minecraft.world.entity.ai.attributes;

public class GenericAttributes {

    /** Max health. */
    public static final AttributeBase a = new AttributeBase("generic.max_health", 20);
}
