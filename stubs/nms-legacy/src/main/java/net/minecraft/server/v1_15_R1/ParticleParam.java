// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.ParticleParam): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

import org.bukkit.Particle;

public class ParticleParam {
	public final Particle particle;

	public ParticleParam(Particle particle) {
		this.particle = particle;
	}
}
