// Stand-in for the server internals (net.minecraft.server.v1_16_R3.AttributeMapBase): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeMapBase {
	private final Map<AttributeBase, AttributeModifiable> attributes = new LinkedHashMap<>();

	public AttributeModifiable get(AttributeBase attribute) {
		return attributes.computeIfAbsent(attribute, AttributeModifiable::new);
	}

	/** The attributes clients are told about. */
	public Collection<AttributeModifiable> b() {
		return attributes.values();
	}
}
