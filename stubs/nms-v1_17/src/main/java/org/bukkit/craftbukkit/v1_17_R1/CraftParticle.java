// Stand-in for CraftBukkit 1.17 (org.bukkit.craftbukkit.v1_17_R1.CraftParticle): only the members the plug-in calls.
package org.bukkit.craftbukkit.v1_17_R1;

import net.minecraft.core.particles.ParticleParam;

import org.bukkit.Particle;

public class CraftParticle {

    public static ParticleParam toNMS(Particle particle) {
        return new ParticleParam(particle.name());
    }
}
