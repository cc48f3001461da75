// Stand-in for CraftBukkit 1.18.1 (org.bukkit.craftbukkit.v1_18_R1.CraftParticle): only the members the plug-in calls.
package org.bukkit.craftbukkit.v1_18_R1;

import net.minecraft.core.particles.ParticleParam;

import org.bukkit.Particle;
import org.bukkit.block.data.BlockData;

public class CraftParticle {

    public static ParticleParam toNMS(Particle particle, BlockData data) {
        return new ParticleParam(particle.name() + " " + data.getMaterial());
    }
}
