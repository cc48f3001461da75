// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.MobEffect): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

public class MobEffect {
	private final MobEffectList type;

	public MobEffect(MobEffectList type) {
		this.type = type;
	}

	public MobEffectList getMobEffect() {
		return type;
	}
}
