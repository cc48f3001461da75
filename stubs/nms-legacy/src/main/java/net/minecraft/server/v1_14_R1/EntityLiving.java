// Stand-in for the 1.14 server internals (net.minecraft.server.v1_14_R1.EntityLiving): only the members this plug-in calls.
package net.minecraft.server.v1_14_R1;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftLivingEntity;
import org.bukkit.event.entity.EntityPotionEffectEvent;

public class EntityLiving extends Entity {
	/** Sideways and forward input of whoever steers it. */
	public float bb, be;
	/** Body yaw. */
	public float aN;
	protected boolean jumping;
	public boolean collides = true;
	private float headYaw;
	private DamageSource lastDamageSource;
	private final AttributeMapBase attributeMap = new AttributeMapBase();
	private final Map<MobEffectList, MobEffect> effects = new HashMap<>();
	private final Map<EnumItemSlot, ItemStack> equipment = new EnumMap<>(EnumItemSlot.class);

	public EntityLiving(EntityTypes<? extends EntityLiving> type, World world) {
		super(type, world);
		setHealth((float) getAttributeInstance(GenericAttributes.MAX_HEALTH).getValue());
	}

	@Override
	public CraftLivingEntity getBukkitEntity() {
		if (bukkitEntity == null)
			bukkitEntity = new CraftLivingEntity(this);
		return (CraftLivingEntity) bukkitEntity;
	}

	@Override
	public Packet<?> N() {
		return new PacketPlayOutSpawnEntityLiving(this);
	}

	public AttributeMapBase getAttributeMap() {
		return attributeMap;
	}

	public AttributeModifiable getAttributeInstance(AttributeBase attribute) {
		return attributeMap.get(attribute);
	}

	public float getHealth() {
		return datawatcher.get("health", 0F);
	}

	public void setHealth(float health) {
		datawatcher.set("health", Math.max(0, Math.min(health, (float) getAttributeInstance(GenericAttributes.MAX_HEALTH).getValue())));
	}

	public void setHeadRotation(float yaw) {
		headYaw = yaw;
	}

	/** Swings the given hand; no client is shown it here. */
	public void a(EnumHand hand) {
	}

	/** Damage as the server deals it, with its damage events (the attacker is the source's entity). */
	@Override
	public boolean damageEntity(DamageSource source, float amount) {
		if (dead || isInvulnerable(source))
			return false;
		lastDamageSource = source;
		Entity attacker = source.getEntity();
		((StandInServer) Bukkit.getServer()).damage(getBukkitEntity(), amount, attacker == null ? null : attacker.getBukkitEntity());
		return true;
	}

	public void die(DamageSource source) {
		dead = true;
	}

	/** The last damage source. */
	public DamageSource cE() {
		return lastDamageSource;
	}

	public Iterable<ItemStack> getArmorItems() {
		return List.of(getEquipment(EnumItemSlot.FEET), getEquipment(EnumItemSlot.LEGS), getEquipment(EnumItemSlot.CHEST), getEquipment(EnumItemSlot.HEAD));
	}

	public ItemStack getEquipment(EnumItemSlot slot) {
		return equipment.getOrDefault(slot, ItemStack.a);
	}

	public void setSlot(EnumItemSlot slot, ItemStack item) {
		equipment.put(slot, item);
	}

	public EnumMainHand getMainHand() {
		return EnumMainHand.RIGHT;
	}

	public boolean removeAllEffects() {
		boolean had = !effects.isEmpty();
		effects.clear();
		return had;
	}

	public boolean removeAllEffects(EntityPotionEffectEvent.Cause cause) {
		return removeAllEffects();
	}

	public Collection<MobEffect> getEffects() {
		return effects.values();
	}

	/** The active effects by type. */
	public Map<MobEffectList, MobEffect> cB() {
		return effects;
	}

	public boolean hasEffect(MobEffectList type) {
		return effects.containsKey(type);
	}

	public MobEffect getEffect(MobEffectList type) {
		return effects.get(type);
	}

	public boolean addEffect(MobEffect effect) {
		if (!d(effect))
			return false;
		effects.put(effect.getMobEffect(), effect);
		return true;
	}

	public boolean addEffect(MobEffect effect, EntityPotionEffectEvent.Cause cause) {
		return addEffect(effect);
	}

	/** Whether the effect may be applied; nothing is immune here. */
	public boolean d(MobEffect effect) {
		return cC();
	}

	/** Whether potions affect this entity at all. */
	public boolean cC() {
		return true;
	}

	/** Removes the effect without an event and returns it. */
	public MobEffect c(MobEffectList type) {
		return effects.remove(type);
	}

	public MobEffect c(MobEffectList type, EntityPotionEffectEvent.Cause cause) {
		return c(type);
	}

	public boolean removeEffect(MobEffectList type) {
		return c(type) != null;
	}

	public boolean removeEffect(MobEffectList type, EntityPotionEffectEvent.Cause cause) {
		return removeEffect(type);
	}
}
