/*
 * A silent living entity with no gravity, spawned into the world of the given location to act as a
 * hitbox. Effect queries, effect changes and armor go to the parent. Damage and interactions go to
 * the parent, scaled or skipped by passPercentage, and to every bound entity. The
 * setPosition(Location...) methods only buffer a target, which tick() applies once: shifted down
 * by half the height when no angle is given, or with an OBB built when one is. tick() also removes
 * this entity and its bound entities once the parent is removed.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.hitbox;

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

public class HitboxEntity extends EntityLiving implements IHitbox {

    private final EntityLiving parent;
    /**
     * Duplicates are possible. Binding an entity twice adds it twice, so it is damaged twice per
     * hit, and unbindEntity removes one occurrence per call.
     */
    private final List<EntityLiving> boundEntity = new ArrayList<>();
    private final EntitySize size;
    /**
     * With height 2 this is -1, and tick() applies it only when no angle is pending.
     */
    private final float yOffset;
    private final IHitboxActionListener listener;
    /**
     * Full width, height and depth used by the OBB in tick(), while size covers only width and
     * height.
     */
    private final Vector boxSize;

    /**
     * Fraction of damage given to the parent. At 0 or below, the parent gets neither damage nor
     * interactions.
     */
    private float passPercentage = 1;
    /**
     * Pending values from setPosition, which tick() consumes and clears.
     */
    private Location location;
    private EulerAngle angle;

    public HitboxEntity(Location location, LivingEntity parent, IHitboxActionListener listener, float width, float height, float depth) {
        super(EntityTypes.an, ((CraftWorld) location.getWorld()).getHandle());
        // Assigned before updateSize() runs, since this class's a(EntityPose) returns it for every
        // pose.
        size = EntitySize.b(width, height);
        updateSize();
        this.parent = ((CraftLivingEntity) parent).getHandle();
        this.listener = listener;
        yOffset = -height * 0.5f; // centers the box vertically on the location
        boxSize = new Vector(width, height, depth);

        this.collides = false;
        this.setNoGravity(true);
        this.setSilent(true);
        this.setPosition(location.getX(), location.getY(), location.getZ());

        // After joining the world with a CUSTOM spawn reason, one EntityLiving tick runs directly,
        // bypassing this class's own tick().
        t.addEntity(this, CreatureSpawnEvent.SpawnReason.CUSTOM);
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

    /*
     * Forward to parent
     */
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

    @Nullable
    @Override
    public MobEffect getEffect(MobEffectList mobeffectlist) {
        return parent.getEffect(mobeffectlist);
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

    /*
     * Send hurt to parent and bound entities instead
     */
    @Override
    public boolean damageEntity(DamageSource source, float damage) {
        // The listener hears every hit, even one that ends up hurting nothing.
        if (listener != null)
            listener.onHurt();

        boolean hurt = false;
        if (passPercentage > 0) {
            // With passPercentage 0.5 and damage 8, the parent takes 4, while each bound entity
            // takes the full 8.
            hurt = parent.damageEntity(source, passPercentage * damage);
        }
        for (EntityLiving entity : boundEntity) {
            // Because |= does not short-circuit, every bound entity takes damage whatever the
            // earlier results were.
            hurt |= entity.damageEntity(source, damage);
        }
        // True only when some target was hurt and this entity is not invulnerable to the source.
        return !this.isInvulnerable(source) && hurt;
    }

    @Override
    public Iterable<ItemStack> getArmorItems() {
        return parent.getArmorItems();
    }

    @Override
    public ItemStack getEquipment(EnumItemSlot equipmentSlot) {
        // Gives ItemStack.b for any slot, and setSlot below discards whatever it is handed.
        return ItemStack.b;
    }

    @Override
    public void setSlot(EnumItemSlot equipmentSlot, ItemStack itemStack) {
    }

    @Override
    public boolean q(Entity entity) {
        // Counts the parent as the same entity as this one.
        return this == entity || parent == entity;
    }

    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, EnumHand enumhand) {
        // Only EntityPlayer interactions are forwarded, and any other interactor gets result e.
        if (!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.e;

        if (listener != null)
            listener.onInteract();

        PlayerConnection connection = ((EntityPlayer) entityhuman).b;

        if (passPercentage > 0) {
            // Builds a use-entity packet aimed at the parent, keeping the player's crouch state
            // and hand, and passes it to the player's own connection. Each bound entity then gets
            // the same.
            connection.a(PacketPlayInUseEntity.a(parent, entityhuman.isCrouching(), enumhand));
        }
        for (EntityLiving ent : boundEntity) {
            connection.a(PacketPlayInUseEntity.a(ent, entityhuman.isCrouching(), enumhand));
        }
        // Result d is returned whenever the interactor is a player, even if no packet was
        // forwarded.
        return EnumInteractionResult.d;
    }

    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, Vec3D vec3d, EnumHand enumhand) {
        if (!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.e;

        if (listener != null)
            listener.onInteract();

        PlayerConnection connection = ((EntityPlayer) entityhuman).b;

        // Same as the method above, but the packets also carry the clicked position vec3d.
        if (passPercentage > 0)
            connection.a(PacketPlayInUseEntity.a(parent, entityhuman.isCrouching(), enumhand, vec3d));

        for (EntityLiving ent : boundEntity) {
            connection.a(PacketPlayInUseEntity.a(ent, entityhuman.isCrouching(), enumhand, vec3d));
        }
        return EnumInteractionResult.d;
    }

    @Override
    public EntitySize a(EntityPose pose) {
        return size;
    }

    @Override
    public boolean dm() {
        return false;
    }

    @Override
    public void setPosition(Location location) {
        // Only buffers the target, and an angle left by an earlier unconsumed call stays pending.
        this.location = location.clone();
    }

    @Override
    public void setPosition(Location location, EulerAngle angle) {
        this.location = location.clone();
        this.angle = angle;
    }

    @Override
    public void bindEntity(LivingEntity... entities) {
        for (LivingEntity le : entities) {
            EntityLiving en = ((CraftLivingEntity) le).getHandle();
            boundEntity.add(en);
            // Each bound entity's UUID is registered with the model ticker, and unbindEntity
            // reverses this.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void unbindEntity(LivingEntity... entities) {
        for (LivingEntity le : entities) {
            EntityLiving en = ((CraftLivingEntity) le).getHandle();
            boundEntity.remove(en);
            ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void passPercentage(float value) {
        passPercentage = value;
    }

    @Override
    public UUID getUniqueID() {
        return aj;
    }

    @Override
    public void tick() {
        // This override never calls super.tick(), so the only per-tick work is what follows.
        if (parent.isRemoved()) {
            RemovalReason source = parent.getRemovalReason();
            if (source == null)
                source = RemovalReason.b;

            // When the parent is removed, this entity should also be removed
            this.a(source);
            // Bound entities are also unregistered from the model ticker, but they stay in the
            // list.
            for (EntityLiving ent : boundEntity) {
                ent.a(source); // Forward remove reason to bound entity when this entity is removed
                ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(ent.getUniqueID());
            }
        } else if (this.location != null) {
            if (this.angle == null) {
                // With location y 64 and height 2, this entity and its bound entities are placed
                // at y 63.
                this.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                for (EntityLiving ent : boundEntity) {
                    ent.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                }
            } else {
                // With an angle, the raw location is used without yOffset, and bound entities are
                // placed there too.
                this.setPositionRaw(location.getX(), location.getY(), location.getZ());
                for (EntityLiving ent : boundEntity) {
                    ent.setPosition(location.getX(), location.getY(), location.getZ());
                }

                if (boxSize == null) {
                    return;
                }
                // Builds an OBB from the location, the pending angle, the full box size and the
                // location's yaw. It is drawn in the world when the seeOBB config flag is set.
                OBB obb = new OBB(location.toVector(), angle, boxSize, location.getYaw());
                if (ModelEngineAPI.api.getConfigManager().seeOBB) {
                    obb.visualize(location.getWorld());
                }
                try {
                    // Stored into Entity's aA field by reflection. An access failure is ignored,
                    // and the field keeps its old value.
                    FieldUtils.getField(Entity.class, "aA").set(this, obb);
                } catch (IllegalAccessException e) {
                }
                // Clearing angle means a later plain setPosition goes through the yOffset branch.
                this.angle = null;
            }
            // Cleared so each position is applied once, and ticks with no new setPosition leave
            // this entity where it is.
            this.location = null;
        }
    }
}
