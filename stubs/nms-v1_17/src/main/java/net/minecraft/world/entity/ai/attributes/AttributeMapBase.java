// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.ai.attributes.AttributeMapBase, an entity's attributes).
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMapBase {

    private final Map<AttributeBase, AttributeModifiable> attributes = new LinkedHashMap<>();

    public AttributeModifiable a(AttributeBase attribute) {
        return attributes.computeIfAbsent(attribute, AttributeModifiable::new);
    }

    /** The attributes sent to clients. */
    public Collection<AttributeModifiable> b() {
        return attributes.values();
    }
}
