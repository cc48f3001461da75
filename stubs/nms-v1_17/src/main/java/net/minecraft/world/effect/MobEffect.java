// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.effect.MobEffect, an effect on an entity).
package net.minecraft.world.effect;

public class MobEffect {

    private final MobEffectList effect;
    private final boolean ambient;

    public MobEffect(MobEffectList effect, boolean ambient) {
        this.effect = effect;
        this.ambient = ambient;
    }

    public MobEffectList getMobEffect() {
        return effect;
    }

    public boolean isAmbient() {
        return ambient;
    }
}
