/*
 * Living entity spawned as a hitbox for a parent living entity. It forwards damage, potion effect
 * calls and player interactions to that parent and to any bound entities. Position updates from
 * setPosition(Location...) are only stored. tick() applies each one once, moving the box and its
 * bound entities. When an angle was supplied, tick() also builds an OBB and writes it into the
 * entity by reflection. When the parent is removed, tick() passes the parent's removal reason to
 * this entity and to every bound entity, and unregisters the bound entities from the model ticker.
 */
package com.peldalio.modelengine.nms.v1_17_R1.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;
import com.peldalio.modelengine.api.util.FieldUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.EnumHand;
import net.minecraft.world.EnumInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityPose;
import net.minecraft.world.entity.EntitySize;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMainHand;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

@SuppressWarnings("ALL")
public class HitboxEntity extends EntityLiving implements IHitbox {
	
	private final EntityLiving parent;
	private final List<EntityLiving> boundEntity = new ArrayList<>();
	private final EntitySize size;
	private final float yOffset;
	private final IHitboxActionListener listener;
	private final Vector boxSize;
	private float passPercentage = 1f;
	private Location location;
	private EulerAngle angle;

	public HitboxEntity(Location location, LivingEntity parent, IHitboxActionListener listener, float width, float height, float depth) {
		super(EntityTypes.an, ((CraftWorld) location.getWorld()).getHandle());
		// Assigned before updateSize runs. a(EntityPose) returns this same value for every pose.
		this.size = EntitySize.b(width, height);
		updateSize();
		this.parent = ((CraftLivingEntity) parent).getHandle();
		this.listener = listener;
		// Half the height, negated. A height of 2.0 gives -1.0, so without an angle the box sits
		// one block below the given location.
		this.yOffset = -0.5f * height;

		this.boxSize = new Vector(width, height, depth);
		this.collides = false;
		
		setNoGravity(true);
		setSilent(true);

		setPosition(location.getX(), location.getY() + yOffset, location.getZ());
		this.t.addEntity(this, CreatureSpawnEvent.SpawnReason.CUSTOM);

		super.tick();
	}

	@Override
	public boolean isInteractable() {
		return true;
	}

	@Override
	public EnumMainHand getMainHand() {
		return EnumMainHand.b;
	}

	@Override
	public Packet<?> getPacket() {
		return null;
	}

	@Override
	public boolean removeAllEffects() {
		return parent.removeAllEffects();
	}

	@Override
	public boolean removeAllEffects(EntityPotionEffectEvent.Cause cause) {
		return parent.removeAllEffects(cause);
	}

	@Override
	public Collection<MobEffect> getEffects() {
		return parent.getEffects();
	}

	@Override
	public Map<MobEffectList, MobEffect> dS() {
		return parent.dS();
	}

	@Override
	public boolean hasEffect(MobEffectList mobeffectlist) {
		return parent.hasEffect(mobeffectlist);
	}

	@Override
	@Nullable
	public MobEffect getEffect(MobEffectList mobeffectlist) {
		return parent.getEffect(mobeffectlist);
	}

	@Override
	public boolean addEffect(MobEffect mobeffect) {
		return parent.addEffect(mobeffect);
	}

	@Override
	public boolean addEffect(MobEffect mobeffect, EntityPotionEffectEvent.Cause cause) {
		return parent.addEffect(mobeffect, cause);
	}

	@Override
	public boolean addEffect(MobEffect mobeffect, @Nullable Entity entity) {
		return parent.addEffect(mobeffect, entity);
	}

	@Override
	public boolean addEffect(MobEffect mobeffect, @Nullable Entity entity, EntityPotionEffectEvent.Cause cause) {
		return parent.addEffect(mobeffect, entity, cause);
	}

	@Override
	public boolean c(MobEffect mobeffect) {
		return parent.c(mobeffect);
	}

	@Override
	public void c(MobEffect mobeffect, @Nullable Entity entity) {
		parent.c(mobeffect, entity);
	}

	@Override
	public boolean dT() {
		return parent.dT();
	}

	@Override
	public boolean damageEntity(DamageSource source, float amount) {
		if (listener != null) listener.onHurt();
		boolean hurt = false;
		// The listener is notified even if this entity turns out to be invulnerable. With
		// passPercentage 0.25 and an amount of 8, the parent takes 2, each bound entity takes the
		// full 8, and a value of 0 or below skips the parent entirely.
		if (passPercentage > 0)
			hurt = parent.damageEntity(source, passPercentage * amount);
		for (EntityLiving entityLiving : boundEntity)
			hurt |= entityLiving.damageEntity(source, amount);

		// Returns false for a source this entity is invulnerable to, even though the parent and
		// bound entities may already have been damaged.
		return !this.isInvulnerable(source) && hurt;
	}

	@Override
	public Iterable<ItemStack> getArmorItems() {
		return parent.getArmorItems();
	}

	@Override
	public ItemStack getEquipment(EnumItemSlot equipmentSlot) {
		return ItemStack.b;
	}

	@Override
	public void setSlot(EnumItemSlot equipmentSlot, ItemStack itemStack) {
	}

	@Override
	public boolean q(Entity entity) {
		// True for this entity and for its parent.
		return this == entity || parent == entity;
	}

	@Override
	public EnumInteractionResult a(EntityHuman entityhuman, EnumHand enumhand) {
		// Non-player humans get EnumInteractionResult.e without the listener being called.
		if (!(entityhuman instanceof EntityPlayer))
			return EnumInteractionResult.e;
		if (listener != null) listener.onInteract();

		PlayerConnection connection = ((EntityPlayer) entityhuman).b;
		// For each target, a PacketPlayInUseEntity is built and handed to the player's connection.
		// The parent is skipped when passPercentage is 0 or below, but bound entities are still
		// included.
		if (passPercentage > 0)
			connection.a(PacketPlayInUseEntity.a(parent, entityhuman.isCrouching(), enumhand));
		for (EntityLiving entityLiving : boundEntity)
			connection.a(PacketPlayInUseEntity.a(entityLiving, entityhuman.isCrouching(), enumhand));

		return EnumInteractionResult.d;
	}

	@Override
	public EnumInteractionResult a(EntityHuman entityhuman, Vec3D vec3d, EnumHand enumhand) {
		if (!(entityhuman instanceof EntityPlayer))
			return EnumInteractionResult.e;
		if (listener != null) listener.onInteract();

		PlayerConnection connection = ((EntityPlayer) entityhuman).b;
		// Same flow as the overload above, with the interaction point vec3d added to each packet.
		if (passPercentage > 0)
			connection.a(PacketPlayInUseEntity.a(parent, entityhuman.isCrouching(), enumhand, vec3d));
		for (EntityLiving entityLiving : boundEntity)
			connection.a(PacketPlayInUseEntity.a(entityLiving, entityhuman.isCrouching(), enumhand, vec3d));

		return EnumInteractionResult.d;
	}

	@Override
	public EntitySize a(EntityPose pose) {
		return size;
	}
	
	public boolean dm() {
		return false;
	}
	
	@Override
	public void setPosition(Location location) {
		// The location is only stored, and cloned so later changes by the caller do not move the
		// box. tick() applies it once, so when several calls arrive before a tick, only the last
		// one counts.
		this.location = location.clone();
	}
	
	@Override
	public void setPosition(Location location, EulerAngle angle) {
		this.location = location.clone();
		this.angle = angle;
	}
	
	@Override
	public void bindEntity(LivingEntity ... entities) {
		for (LivingEntity le : entities) {
			EntityLiving livingEntity = ((CraftLivingEntity) le).getHandle();
			// Duplicates are kept. Binding the same entity twice makes it receive damage and
			// interaction packets twice, and each unbindEntity call removes one occurrence.
			boundEntity.add(livingEntity);
			ModelEngineAPI.api.getModelManager().getModelTicker().registerHitboxBound(le.getUniqueId());
		}
	}

	@Override
	public void unbindEntity(LivingEntity ... entities) {
		for (LivingEntity le : entities) {
			EntityLiving livingEntity = ((CraftLivingEntity) le).getHandle();
			boundEntity.remove(livingEntity);
			ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(le.getUniqueId());
		}
	}

	@Override
	public void passPercentage(float value) {
		this.passPercentage = value;
	}

	@Override
	public UUID getUniqueID() {
		return aj;
	}

	@Override
	public void tick() {
		// Falls back to Entity.RemovalReason.b when the parent reports no reason. The bound list
		// itself is not emptied.
		if (parent.isRemoved()) {
			Entity.RemovalReason source = parent.getRemovalReason();
			if (source == null)
				source = Entity.RemovalReason.b;
			a(source);
			for (EntityLiving ent : boundEntity) {
				ent.a(source);
				ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(ent.getUniqueID());
			}
		} else if (location != null) {
			// Without an angle, the yOffset is applied to the box and to the bound entities. With
			// an angle, both use the raw location.
			if (angle == null) {
				setPosition(location.getX(), location.getY() + yOffset, location.getZ());
				for (EntityLiving livingEntity : boundEntity)
					livingEntity.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
			} else {
				setPositionRaw(location.getX(), location.getY(), location.getZ());
				for (EntityLiving livingEntity : boundEntity)
					livingEntity.setPosition(location.getX(), location.getY(), location.getZ());

				if (boxSize == null) return;
				OBB obb = new OBB(location.toVector(), angle, boxSize, location.getYaw());
				// Drawn in the world only when the config flag seeOBB is set.
				if (ModelEngineAPI.api.getConfigManager().seeOBB)
					obb.visualize(location.getWorld());
				try {
					// The OBB is written into Entity field aA. If that write throws
					// IllegalAccessException, the error is ignored and no OBB is stored.
					FieldUtils.getField(Entity.class, "aA").set(this, obb);
				} catch (IllegalAccessException ignored) {
				}
				// Clearing angle and location means each stored position is applied on one tick
				// only. Later ticks leave the box in place until setPosition is called again.
				angle = null;
			}
			location = null;
		}
	}
}
