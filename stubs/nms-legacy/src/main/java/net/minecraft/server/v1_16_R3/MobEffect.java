// Stand-in for the server internals (net.minecraft.server.v1_16_R3.MobEffect): only the members this plug-in calls.
package net.minecraft.server.v1_16_R3;

public class MobEffect {
	private final MobEffectList type;

	public MobEffect(MobEffectList type) {
		this.type = type;
	}

	public MobEffectList getMobEffect() {
		return type;
	}
}
