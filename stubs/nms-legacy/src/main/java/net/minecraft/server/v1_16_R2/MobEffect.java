// Stand-in for the 1.16.2-1.16.3 server internals (net.minecraft.server.v1_16_R2.MobEffect): only the members this plug-in calls.
package net.minecraft.server.v1_16_R2;

public class MobEffect {
	private final MobEffectList type;

	public MobEffect(MobEffectList type) {
		this.type = type;
	}

	public MobEffectList getMobEffect() {
		return type;
	}
}
