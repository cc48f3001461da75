// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.effect.MobEffectList, an effect kind).
package net.minecraft.world.effect;

public class MobEffectList {

    private final String name;

    public MobEffectList(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
