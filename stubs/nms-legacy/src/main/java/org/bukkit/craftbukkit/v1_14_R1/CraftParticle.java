// Stand-in for CraftBukkit 1.14 (org.bukkit.craftbukkit.v1_14_R1.CraftParticle): only the members this plug-in calls.
package org.bukkit.craftbukkit.v1_14_R1;

import net.minecraft.server.v1_14_R1.ParticleParam;
import org.bukkit.Particle;

public class CraftParticle {
	public static ParticleParam toNMS(Particle particle) {
		return new ParticleParam(particle);
	}
}
