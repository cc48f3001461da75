// Stand-in for CraftBukkit (org.bukkit.craftbukkit.v1_16_R3.CraftParticle): only the members this plug-in calls.
package org.bukkit.craftbukkit.v1_16_R3;

import net.minecraft.server.v1_16_R3.ParticleParam;
import org.bukkit.Particle;

public class CraftParticle {
	public static ParticleParam toNMS(Particle particle) {
		return new ParticleParam(particle);
	}
}
