// Stand-in for CraftBukkit 1.16.2-1.16.3 (org.bukkit.craftbukkit.v1_16_R2.CraftParticle): only the members this plug-in calls.
package org.bukkit.craftbukkit.v1_16_R2;

import net.minecraft.server.v1_16_R2.ParticleParam;
import org.bukkit.Particle;

public class CraftParticle {
	public static ParticleParam toNMS(Particle particle) {
		return new ParticleParam(particle);
	}
}
