/*
 * Provides a separate living entity that serves as the damageable, clickable box of a parent
 * entity. It spawns itself in the location's world during construction and forwards potion
 * effects, damage and interactions to the parent and to any bound entities. Positions queued
 * through setPosition take effect only on the next tick: either as a plain move shifted down by
 * half the height, or, when an angle came with them, as a raw move plus an OBB that replaces the
 * normal bounding box. Once the parent is dead, the tick kills the hitbox and its bound entities.
 */
package com.peldalio.modelengine.nms.v1_16_R2.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;
import com.peldalio.modelengine.nms.v1_16_R2.NMSUtil_v1_16_R2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.v1_16_R2.AxisAlignedBB;
import net.minecraft.server.v1_16_R2.DamageSource;
import net.minecraft.server.v1_16_R2.EntityHuman;
import net.minecraft.server.v1_16_R2.EntityLiving;
import net.minecraft.server.v1_16_R2.EntityPlayer;
import net.minecraft.server.v1_16_R2.EntityPose;
import net.minecraft.server.v1_16_R2.EntitySize;
import net.minecraft.server.v1_16_R2.EntityTypes;
import net.minecraft.server.v1_16_R2.EnumHand;
import net.minecraft.server.v1_16_R2.EnumInteractionResult;
import net.minecraft.server.v1_16_R2.EnumItemSlot;
import net.minecraft.server.v1_16_R2.EnumMainHand;
import net.minecraft.server.v1_16_R2.ItemStack;
import net.minecraft.server.v1_16_R2.MobEffect;
import net.minecraft.server.v1_16_R2.MobEffectList;
import net.minecraft.server.v1_16_R2.NonNullList;
import net.minecraft.server.v1_16_R2.Packet;
import net.minecraft.server.v1_16_R2.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R2.PlayerConnection;
import net.minecraft.server.v1_16_R2.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R2.entity.CraftLivingEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class HitboxEntity extends EntityLiving implements IHitbox {

    /**
     * Shared by all instances and returned from getArmorItems: four entries, each ItemStack.b.
     */
    private static final NonNullList<ItemStack> noArmor = NonNullList.a(4, ItemStack.b);

    private final EntityLiving parent;
    /**
     * A list, so binding the same entity twice stores it twice, and it then receives forwarded
     * damage and packets twice; unbindEntity removes one occurrence at a time.
     */
    private final List<EntityLiving> boundEntity = new ArrayList<>();
    private final EntitySize size;
    /**
     * Negative half height: with height 2, the spawn point and every plain move sit 1 block below
     * the given location.
     */
    private final float yOffset;
    private final IHitboxActionListener listener;
    private final Vector boxSize;
    private OBB obb;
    /**
     * Scales only the damage forwarded to the parent. At 0 or below, the parent gets neither
     * damage nor interaction packets, while bound entities are unaffected.
     */
    private float passPercentage = 1.0f;
    /**
     * Pending position written by setPosition and consumed by tick, which resets it to null; null
     * means no move is pending.
     */
    private Location location;
    private EulerAngle angle;

    /**
     * Create new hitbox entity.
     * @param location The initial spawn location of the hitbox
     * @param parent The entity this hitbox belongs to
     * @param listener The listener that will listen for hitbox actions
     */
    public HitboxEntity(Location location, LivingEntity parent, IHitboxActionListener listener, float width, float height, float depth) {
        // The world handle comes from a CraftWorld cast, so the location's world must be a
        // CraftBukkit world.
        super(EntityTypes.PIG, ((CraftWorld) location.getWorld()).getHandle());
        this.size = EntitySize.c(width, height);
        this.parent = ((CraftLivingEntity) parent).getHandle();
        this.listener = listener;
        this.yOffset = -height * 0.5f;
        this.boxSize = new Vector(width, height, depth);

        super.collides = false;
        super.setNoGravity(true);
        super.setSilent(true);
        super.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
        // Spawning happens inside the constructor with reason CUSTOM, so creating an instance
        // already places it in the world.
        super.world.addEntity(this, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    /*
     * Forward effect methods
     */

    @Override
    public boolean removeAllEffects() {
        // Each effect method here acts on the parent and returns the parent's result, so effects
        // applied to the hitbox land on the parent.
        return parent.removeAllEffects();
    }

    @Override
    public boolean removeAllEffects(EntityPotionEffectEvent.Cause cause) {
        return parent.removeAllEffects(cause);
    }

    @Override
    public Collection<MobEffect> getEffects() {
        return this.parent.getEffects();
    }

    @Override
    public Map<MobEffectList, MobEffect> dh() {
        return this.parent.dh();
    }

    @Override
    public boolean hasEffect(MobEffectList effectType) {
        return this.parent.hasEffect(effectType);
    }

    @Nullable
    @Override
    public MobEffect getEffect(MobEffectList effectType) {
        return this.parent.getEffect(effectType);
    }

    @Override
    public boolean addEffect(MobEffect effect) {
        return this.parent.addEffect(effect);
    }

    @Override
    public boolean addEffect(MobEffect effect, EntityPotionEffectEvent.Cause cause) {
        return this.parent.addEffect(effect, cause);
    }

    @Override
    public boolean d(MobEffect effect) {
        return this.parent.d(effect);
    }

    @Override
    public boolean di() {
        return this.parent.di();
    }

    @Nullable
    @Override
    public MobEffect c(@Nullable MobEffectList effectType) {
        return this.parent.c(effectType);
    }

    @Nullable
    @Override
    public MobEffect c(@Nullable MobEffectList effectType, EntityPotionEffectEvent.Cause cause) {
        return this.parent.c(effectType, cause);
    }

    @Override
    public boolean removeEffect(MobEffectList effectType) {
        return this.parent.removeEffect(effectType);
    }

    @Override
    public boolean removeEffect(MobEffectList effectType, EntityPotionEffectEvent.Cause cause) {
        return this.parent.removeEffect(effectType, cause);
    }

    /*
     * Damage handling
     */

    @Override
    public boolean damageEntity(DamageSource source, float f) {

        // propagate hurt event to listeners
        if(listener != null) listener.onHurt();

        // let's the parent handle the damage first, the cancellable return value is later used as our return value
        boolean hurt = false;

        // if passPercentage is equal or less than 0, we want to override the damage handling and just do nothing
        if(passPercentage > 0.0f)
            hurt = parent.damageEntity(source, passPercentage * f);

        // Bound entities get the unscaled amount: with passPercentage 0.5 and f 10, the parent
        // takes 5 and each bound entity takes 10. All forwarding happens before the hitbox's own
        // invulnerability check, so the damage lands even when this method returns false.
        for(EntityLiving livingEntity : boundEntity)
            hurt |= livingEntity.damageEntity(source, f);

        // combine the forwarded result with this entity's own invulnerability check
        return !isInvulnerable(source) && hurt;
    }

    public EnumInteractionResult a(EntityHuman human, EnumHand hand) {
        // Non-player humans get FAIL before the listener fires. Players trigger onInteract and one
        // INTERACT packet per target on their own connection, and bound entities are addressed
        // whatever passPercentage is.
        if(!(human instanceof EntityPlayer)) return EnumInteractionResult.FAIL;

        if(listener != null) listener.onInteract();

        // forward the use entity packet for the parent and the bound entities
        PlayerConnection connection = ((EntityPlayer)human).playerConnection;
        if(passPercentage > 0.0f)
            connection.a(new NMSUtil_v1_16_R2.PacketPlayInUseModelEntity(
                    parent, hand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, human.isSneaking()));

        for(EntityLiving livingEntity : boundEntity)
            connection.a(new NMSUtil_v1_16_R2.PacketPlayInUseModelEntity(
                    livingEntity, hand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, human.isSneaking()));

        // Players always get PASS, whatever the forwarded packets lead to.
        return EnumInteractionResult.PASS;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Equipment
    ///////////////////////////////////////////////////////////////////////////

    public Iterable<ItemStack> getArmorItems() {
        return noArmor;
    }

    /**
     * Every slot reads as ItemStack.b, and setSlot below discards its arguments, so no slot keeps
     * an item.
     */
    public ItemStack getEquipment(EnumItemSlot enumitemslot) {
        return ItemStack.b;
    }

    public void setSlot(EnumItemSlot slot, ItemStack item) {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Physics
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public UUID getUniqueID() {
        return uniqueID;
    }

    @Override
    public AxisAlignedBB getBoundingBox() {
        // obb is set only in tick when an angle was given. It is set back to null when a position
        // without an angle is applied.
        return obb == null ? super.getBoundingBox() : obb;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interactions
    ///////////////////////////////////////////////////////////////////////////

    public EnumInteractionResult a(EntityHuman human, Vec3D vec3d, EnumHand hand) {
        // Same flow as the two-argument overload, but the packets use INTERACT_AT, and the vec3d
        // position is not passed on.
        if(!(human instanceof EntityPlayer)) return EnumInteractionResult.FAIL;

        if(listener != null) listener.onInteract();

        // forward the use entity packet for the parent and the bound entities
        PlayerConnection connection = ((EntityPlayer)human).playerConnection;
        if(passPercentage > 0.0f)
            connection.a(new NMSUtil_v1_16_R2.PacketPlayInUseModelEntity(
                    parent, hand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, human.isSneaking()));

        for(EntityLiving livingEntity : boundEntity)
            connection.a(new NMSUtil_v1_16_R2.PacketPlayInUseModelEntity(
                    livingEntity, hand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, human.isSneaking()));

        return EnumInteractionResult.PASS;
    }

    ///////////////////////////////////////////////////////////////////////////
    // AI
    ///////////////////////////////////////////////////////////////////////////

    public void tick() {
        // super.tick is never called, so the only work per tick is the death check and applying a
        // pending position.
        if(parent.dead) {
            // The parent's dl() value becomes the death source for the hitbox and every bound
            // entity, or GENERIC if it is null. Bound entities are unregistered from the model
            // ticker but stay in the list.
            DamageSource source = parent.dl();
            if(source == null) {
                source = DamageSource.GENERIC;
            }
            die(source);
            for(EntityLiving ent : boundEntity) {
                ent.die(source);
                ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(ent.getUniqueID());
            }

        } else if(location != null) {
            // apply the position set since the last tick
            if(angle == null) {
                // Plain move: dropping obb returns getBoundingBox to the inherited box, and the
                // hitbox and bound entities all get the half-height y offset.
                obb = null;
                super.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                for(EntityLiving livingEntity : boundEntity)
                    livingEntity.setPosition(location.getX(), location.getY() + yOffset, location.getZ());

            } else {
                // Angled move: the raw location is used with no y offset, through setPositionRaw
                // for the hitbox itself, while bound entities still go through setPosition.
                super.setPositionRaw(location.getX(), location.getY(), location.getZ());
                for(EntityLiving livingEntity : boundEntity)
                    livingEntity.setPosition(location.getX(), location.getY(), location.getZ());
                if(boxSize == null) return;

                // Built from the location's vector, the queued angle, the width/height/depth box
                // size and the location's yaw. visualize runs only when the seeOBB config flag is
                // on.
                obb = new OBB(location.toVector(), angle, boxSize, location.getYaw());
                if(ModelEngineAPI.api.getConfigManager().seeOBB)
                    obb.visualize(location.getWorld());

                // Clearing angle means the next position queued without an angle becomes a plain
                // move.
                angle = null;
            }
            location = null;
        }
    }

    public EnumMainHand getMainHand() {
        return EnumMainHand.RIGHT;
    }

    @Override
    public Packet<?> P() {
        return null;
    }

    /**
     * Returns the fixed hitbox size regardless of pose.
     */
    public EntitySize a(EntityPose pose) {
        return size;
    }

    @Override
    public void setPosition(Location location) {
        // Stores a copy, so later changes to the caller's Location don't move the hitbox. An angle
        // queued earlier and not yet consumed is kept, so the next tick still does an angled move.
        this.location = location.clone();
    }

    @Override
    public void setPosition(Location location, EulerAngle angle) {
        this.location = location.clone();
        this.angle = angle;
    }

    @Override
    public void bindEntity(LivingEntity... entities) {
        for(LivingEntity le : entities) {
            EntityLiving livingEntity = ((CraftLivingEntity) le).getHandle();
            // Each bound entity is registered with the model ticker by UUID; unbindEntity undoes
            // both the list entry and the registration.
            boundEntity.add(livingEntity);
            ModelEngineAPI.api.getModelManager().getModelTicker().registerHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void unbindEntity(LivingEntity... entities) {
        for(LivingEntity le : entities) {
            EntityLiving livingEntity = ((CraftLivingEntity) le).getHandle();
            boundEntity.remove(livingEntity);
            ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void passPercentage(float value) {
        // No range check: values above 1 scale forwarded damage up, and values at or below 0 stop
        // all forwarding to the parent.
        passPercentage = value;
    }
}
