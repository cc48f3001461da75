/*
 * A silent, gravity-free living entity of pig type that adds itself to the world when constructed
 * and acts as a hitbox for a parent entity. Every potion effect method reads or writes the
 * parent's effects. Damage goes to the parent scaled by passPercentage and in full to each bound
 * entity. Player interactions are re-sent as use packets naming the parent and each bound entity.
 * Placement takes two steps: setPosition only stores a cloned location and an optional angle, and
 * tick applies it once, either as a plain box or, with an angle, as an OBB that getBoundingBox
 * then returns. Once the parent is dead, tick kills the hitbox and its bound entities.
 */
package com.peldalio.modelengine.nms.v1_16_R1.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;
import com.peldalio.modelengine.nms.v1_16_R1.NMSUtil_v1_16_R1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.v1_16_R1.AxisAlignedBB;
import net.minecraft.server.v1_16_R1.DamageSource;
import net.minecraft.server.v1_16_R1.EntityHuman;
import net.minecraft.server.v1_16_R1.EntityLiving;
import net.minecraft.server.v1_16_R1.EntityPlayer;
import net.minecraft.server.v1_16_R1.EntityPose;
import net.minecraft.server.v1_16_R1.EntitySize;
import net.minecraft.server.v1_16_R1.EntityTypes;
import net.minecraft.server.v1_16_R1.EnumHand;
import net.minecraft.server.v1_16_R1.EnumInteractionResult;
import net.minecraft.server.v1_16_R1.EnumItemSlot;
import net.minecraft.server.v1_16_R1.EnumMainHand;
import net.minecraft.server.v1_16_R1.ItemStack;
import net.minecraft.server.v1_16_R1.MobEffect;
import net.minecraft.server.v1_16_R1.MobEffectList;
import net.minecraft.server.v1_16_R1.NonNullList;
import net.minecraft.server.v1_16_R1.Packet;
import net.minecraft.server.v1_16_R1.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R1.PlayerConnection;
import net.minecraft.server.v1_16_R1.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R1.entity.CraftLivingEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class HitboxEntity extends EntityLiving implements IHitbox {

    /* For the armor */
    private static final NonNullList<ItemStack> noArmor = NonNullList.a(4, ItemStack.b);

    private final EntityLiving parent;
    /**
     * Entities that share this hitbox's damage, interactions and placement. Because this is a
     * List, binding the same entity twice makes it take damage and interactions twice, and
     * unbinding removes one copy.
     */
    private final List<EntityLiving> boundEntity = new ArrayList<>();
    private final EntitySize size;
    /**
     * Half the height, downward, so an unrotated box is centered on the given location: a location
     * at y 10 with height 2 puts the entity at y 9.
     */
    private final float yOffset;
    private final IHitboxActionListener listener;
    private final Vector boxSize;
    /**
     * Set only by a rotated placement in tick and cleared by the next unrotated one. While it is
     * set, it replaces the default bounding box.
     */
    private OBB obb;
    /**
     * Share of damage passed to the parent. A value of 1 passes all of it, and 0 or less stops
     * both damage and interaction forwarding to the parent; bound entities are not affected either
     * way.
     */
    private float passPercentage = 1f;

    /**
     * Pending placement from setPosition, applied and cleared by the next tick. Null means no move
     * is pending.
     */
    private Location location;
    private EulerAngle angle;

    public HitboxEntity(Location location, LivingEntity parent, IHitboxActionListener listener, float width, float height, float depth) {
        super(EntityTypes.PIG, ((CraftWorld) location.getWorld()).getHandle());

        this.size = EntitySize.c(width, height);
        this.parent = ((CraftLivingEntity) parent).getHandle();
        this.listener = listener;
        this.yOffset = -height * 0.5f;
        this.boxSize = new Vector(width, height, depth);

        collides = false;
        setNoGravity(true);
        setSilent(true);

        // Placed with the y offset already applied, matching what an unrotated tick does.
        setPosition(location.getX(), location.getY() + yOffset, location.getZ());

        this.world.addEntity(this, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    /* Intercept some methods for the potion effect */
    @Override
    public boolean removeAllEffects() {
        // Each effect method below returns the parent's result, so effects added to the hitbox
        // land on the parent and queries report the parent's effects.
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
    public Map<MobEffectList, MobEffect> dh() {
        return parent.dh();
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
    public boolean d(MobEffect mobeffect) {
        return parent.d(mobeffect);
    }

    @Override
    public boolean di() {
        return parent.di();
    }

    @Override
    @Nullable
    public MobEffect c(@Nullable MobEffectList mobeffectlist) {
        return parent.c(mobeffectlist);
    }

    @Override
    @Nullable
    public MobEffect c(@Nullable MobEffectList mobeffectlist, EntityPotionEffectEvent.Cause cause) {
        return parent.c(mobeffectlist, cause);
    }

    @Override
    public boolean removeEffect(MobEffectList mobeffectlist) {
        return parent.removeEffect(mobeffectlist);
    }

    @Override
    public boolean removeEffect(MobEffectList mobeffectlist, EntityPotionEffectEvent.Cause cause) {
        return parent.removeEffect(mobeffectlist, cause);
    }

    @Override
    public boolean damageEntity(DamageSource damagesource, float amount) {
        if(listener != null) listener.onHurt();

        boolean hurt = false;
        // With passPercentage 0.5, a hit of 10 reaches the parent as 5, while each bound entity
        // still takes the full 10.
        if(passPercentage > 0) hurt = parent.damageEntity(damagesource, passPercentage * amount); // Only if 0< passPercentage
        for(EntityLiving livingEntity : boundEntity)
            hurt |= livingEntity.damageEntity(damagesource, amount);

        // The parent and bound entities have already been damaged before the invulnerability
        // check, so a false result does not mean nothing was hurt.
        return !isInvulnerable(damagesource) && hurt;
    }

    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, EnumHand enumhand) {
        // Only an EntityPlayer has the connection that the packets below are sent through, so any
        // other human fails.
        if(!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.FAIL;
        if(listener != null) listener.onInteract();

        EntityPlayer player = (EntityPlayer) entityhuman;
        PlayerConnection connection = player.playerConnection;
        // Each target gets an INTERACT use packet carrying the hand and the player's sneaking
        // state, passed to the player's connection.
        if(passPercentage > 0) // Only if 0< passPercentage
            connection.a(new NMSUtil_v1_16_R1.PacketPlayInUseModelEntity(parent, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, entityhuman.isSneaking()));

        for(EntityLiving livingEntity : boundEntity)
            connection.a(new NMSUtil_v1_16_R1.PacketPlayInUseModelEntity(livingEntity, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, entityhuman.isSneaking()));

        // PASS is returned whether or not any packet was sent.
        return EnumInteractionResult.PASS;
    }

    @Override
    public Iterable<ItemStack> getArmorItems() {
        // Always an empty four-slot list, and getEquipment always returns the empty stack while
        // setSlot discards its argument, so the hitbox never holds equipment.
        return noArmor;
    }

    @Override
    public ItemStack getEquipment(EnumItemSlot enumItemSlot) {
        return ItemStack.b;
    }

    @Override
    public void setSlot(EnumItemSlot enumItemSlot, ItemStack itemStack) {}

    @Override
    public UUID getUniqueID() {
        return this.uniqueID;
    }

    @Override
    public AxisAlignedBB getBoundingBox() {
        return obb == null ? super.getBoundingBox() : obb;
    }

    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, Vec3D vec3d, EnumHand enumhand) {
        if(!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.FAIL;
        if(listener != null) listener.onInteract();

        EntityPlayer player = (EntityPlayer) entityhuman;
        PlayerConnection connection = player.playerConnection;

        if(passPercentage > 0) // Only if 0< passPercentage
            connection.a(new NMSUtil_v1_16_R1.PacketPlayInUseModelEntity(parent, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, entityhuman.isSneaking()));

        for(EntityLiving livingEntity : boundEntity)
            connection.a(new NMSUtil_v1_16_R1.PacketPlayInUseModelEntity(livingEntity, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, entityhuman.isSneaking()));

        return EnumInteractionResult.PASS;
    }

    @Override
    public void tick() {
        if(parent.dead) {
            // The parent's `dl()` result, or GENERIC when that is null, is used as the death cause
            // for the hitbox and every bound entity. Each bound entity is also unregistered from
            // the model ticker.
            DamageSource source = parent.dl();
            if(source == null) source = DamageSource.GENERIC;
            die(source);
            for(EntityLiving ent : boundEntity) {
                ent.die(source);
                ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(ent.getUniqueID());
            }
        } else if (location != null) {
            // Without an angle, the OBB is dropped and the hitbox and bound entities move to the
            // location shifted by yOffset.
            if (angle == null) {
                obb = null;
                setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                for (EntityLiving livingEntity : boundEntity)
                    livingEntity.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
            } else {
                // A rotated placement skips the y offset for the hitbox and bound entities alike.
                // The OBB built below from the location, angle, box size and yaw then serves as
                // the bounding box.
                setPositionRaw(location.getX(), location.getY(), location.getZ());
                for (EntityLiving livingEntity : boundEntity)
                    livingEntity.setPosition(location.getX(), location.getY(), location.getZ());

                if(boxSize == null) return;
                obb = new OBB(location.toVector(), angle, boxSize, location.getYaw());

                if (ModelEngineAPI.api.getConfigManager().seeOBB)
                    obb.visualize(location.getWorld());

                // The angle is cleared and the box is kept until the next unrotated move, which
                // falls back to the default box.
                angle = null;
            }
            // Clearing makes each stored placement apply on one tick only. Without another
            // setPosition the hitbox stays where it is.
            location = null;
        }
    }

    @Override
    public EnumMainHand getMainHand() {
        return EnumMainHand.RIGHT;
    }

    @Override
    public Packet<?> O() {
        return null;
    }

    @Override
    public EntitySize a(EntityPose entitypose) {
        // The same size is returned for every pose.
        return this.size;
    }

    @Override
    public void setPosition(Location location) {
        // Cloned so that later changes to the caller's Location do not move the hitbox before tick
        // applies it.
        this.location = location.clone();
    }

    @Override
    public void setPosition(Location location, EulerAngle angle) {
        this.location = location.clone();
        // The angle is only stored here; tick uses it once and then sets it back to null.
        this.angle = angle;
    }

    @Override
    public void bindEntity(LivingEntity... entities) {
        for(LivingEntity le : entities) {
            EntityLiving livingEntity =  ((CraftLivingEntity) le).getHandle();
            this.boundEntity.add(livingEntity);
            // Each bound entity's UUID is registered with the model ticker. Unbinding or the
            // parent's death unregisters it.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void unbindEntity(LivingEntity... entities) {
        for(LivingEntity le : entities) {
            EntityLiving livingEntity = ((CraftLivingEntity) le).getHandle();
            this.boundEntity.remove(livingEntity);
            ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void passPercentage(float value) {
        // No range check is made: values above 1 scale parent damage up, and any value at or below
        // 0 stops forwarding to the parent.
        this.passPercentage = value;
    }
}
