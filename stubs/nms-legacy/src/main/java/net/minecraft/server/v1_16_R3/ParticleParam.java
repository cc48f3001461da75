// Stand-in for the server internals (net.minecraft.server.v1_16_R3.ParticleParam): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

import org.bukkit.Particle;

public class ParticleParam {
	public final Particle particle;

	public ParticleParam(Particle particle) {
		this.particle = particle;
	}
}
