// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.core.particles.ParticleParam): only what the plug-in passes on.
package net.minecraft.core.particles;

public class ParticleParam {

    private final String name;

    public ParticleParam(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
