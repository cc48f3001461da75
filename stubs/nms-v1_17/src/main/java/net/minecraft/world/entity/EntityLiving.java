// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.entity.EntityLiving): health, attributes, effects,
// equipment and movement input, under the names the plug-in uses (bo, bq input; bn jumping, read by name).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectList;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeMapBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.StandInServer;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.event.entity.EntityPotionEffectEvent;

public class EntityLiving extends Entity {

    /** Sideways and forward input. */
    public float bo;
    public float bq;
    protected boolean bn;
    public boolean collides = true;

    private final AttributeMapBase attributes = new AttributeMapBase();
    private final Map<MobEffectList, MobEffect> effects = new HashMap<>();
    private final Map<EnumItemSlot, ItemStack> equipment = new EnumMap<>(EnumItemSlot.class);
    private float health;
    private float headRotation;
    private float bodyRotation;

    public EntityLiving(EntityTypes<?> type, World world) {
        super(type, world);
        this.health = (float) getMaxHealth();
    }

    @Override
    public CraftLivingEntity getBukkitEntity() {
        return (CraftLivingEntity) super.getBukkitEntity();
    }

    @Override
    public Packet<?> getPacket() {
        return new PacketPlayOutSpawnEntityLiving(this);
    }

    // --- health and attributes

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, (float) getMaxHealth()));
        getDataWatcher().markDirty();
    }

    public double getMaxHealth() {
        return getAttributeInstance(GenericAttributes.a).getValue();
    }

    public AttributeModifiable getAttributeInstance(AttributeBase attribute) {
        return attributes.a(attribute);
    }

    public AttributeMapBase getAttributeMap() {
        return attributes;
    }

    /** Damage as the server deals it, with its damage events (the attacker is the source's entity). */
    @Override
    public boolean damageEntity(DamageSource source, float amount) {
        // Unlike the server's hurt, this never lowers health itself, nor applies armor, knockback
        // or the hurt cooldown; it returns true whenever the entity is not invulnerable and still
        // has health.
        if (isInvulnerable(source) || health <= 0)
            return false;
        Entity attacker = source.getEntity();
        ((StandInServer) Bukkit.getServer()).damage(getBukkitEntity(), amount, attacker == null ? null : attacker.getBukkitEntity());
        return true;
    }

    // --- effects

    public boolean removeAllEffects() {
        return removeAllEffects(null);
    }

    /**
     * Only clears the map, with the cause ignored; the server also fires effect events and undoes
     * each effect's attribute changes.
     */
    public boolean removeAllEffects(EntityPotionEffectEvent.Cause cause) {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }

    public Collection<MobEffect> getEffects() {
        return effects.values();
    }

    public Map<MobEffectList, MobEffect> dS() {
        return effects;
    }

    public boolean hasEffect(MobEffectList effect) {
        return effects.containsKey(effect);
    }

    @Nullable
    public MobEffect getEffect(MobEffectList effect) {
        return effects.get(effect);
    }

    public boolean addEffect(MobEffect effect) {
        return addEffect(effect, (Entity) null);
    }

    public boolean addEffect(MobEffect effect, EntityPotionEffectEvent.Cause cause) {
        return addEffect(effect, null, cause);
    }

    public boolean addEffect(MobEffect effect, @Nullable Entity source) {
        return addEffect(effect, source, null);
    }

    /**
     * The server merges a new effect into one of the same kind and fires the potion effect event;
     * here it simply replaces it, and source and cause are ignored.
     */
    public boolean addEffect(MobEffect effect, @Nullable Entity source, EntityPotionEffectEvent.Cause cause) {
        if (!c(effect))
            return false;
        effects.put(effect.getMobEffect(), effect);
        return true;
    }

    /** Whether the effect can be applied. */
    public boolean c(MobEffect effect) {
        // Always true in this stub; the server refuses some effects for some mobs.
        return true;
    }

    /** Applies the effect without the checks. */
    public void c(MobEffect effect, @Nullable Entity source) {
        effects.put(effect.getMobEffect(), effect);
    }

    /** Whether every effect on the entity is ambient. */
    public boolean dT() {
        for (MobEffect effect : effects.values())
            if (!effect.isAmbient())
                return false;
        return true;
    }

    // --- equipment

    public Iterable<ItemStack> getArmorItems() {
        Collection<ItemStack> armor = new ArrayList<>();
        for (EnumItemSlot slot : new EnumItemSlot[]{EnumItemSlot.c, EnumItemSlot.d, EnumItemSlot.e, EnumItemSlot.f})
            armor.add(getEquipment(slot));
        return armor;
    }

    public ItemStack getEquipment(EnumItemSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.b);
    }

    public void setSlot(EnumItemSlot slot, ItemStack item) {
        equipment.put(slot, item);
    }

    public EnumMainHand getMainHand() {
        return EnumMainHand.b;
    }

    /** Whether other entities can push this one. */
    public boolean dm() {
        return !isRemoved();
    }

    // --- rotation and input

    @Override
    public float getHeadRotation() {
        return headRotation;
    }

    @Override
    public void setHeadRotation(float yaw) {
        this.headRotation = yaw;
    }

    /** Sets the body rotation. */
    public void m(float yaw) {
        this.bodyRotation = yaw;
    }

    public void setJumping(boolean jumping) {
        this.bn = jumping;
    }
}
