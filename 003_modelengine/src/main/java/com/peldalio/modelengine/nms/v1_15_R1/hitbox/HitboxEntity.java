/*
 * A pig-typed living entity, spawned in its constructor, that acts as a hitbox standing in for a
 * parent entity. Potion-effect calls go to the parent. Damage goes to the parent scaled by
 * passPercentage and at full strength to each bound entity. Player interactions become
 * PacketPlayInUseModelEntity packets, passed to that player's connection, for the parent and each
 * bound entity. setPosition only stores a pending location. tick() applies it once and, when an
 * angle came with it, installs an OBB that getBoundingBox returns. Once the parent is dead, each
 * tick kills the hitbox and its bound entities.
 */
package com.peldalio.modelengine.nms.v1_15_R1.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;
import com.peldalio.modelengine.nms.v1_15_R1.NMSUtil_v1_15_R1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.v1_15_R1.AxisAlignedBB;
import net.minecraft.server.v1_15_R1.DamageSource;
import net.minecraft.server.v1_15_R1.EntityHuman;
import net.minecraft.server.v1_15_R1.EntityLiving;
import net.minecraft.server.v1_15_R1.EntityPlayer;
import net.minecraft.server.v1_15_R1.EntityPose;
import net.minecraft.server.v1_15_R1.EntitySize;
import net.minecraft.server.v1_15_R1.EntityTypes;
import net.minecraft.server.v1_15_R1.EnumHand;
import net.minecraft.server.v1_15_R1.EnumInteractionResult;
import net.minecraft.server.v1_15_R1.EnumItemSlot;
import net.minecraft.server.v1_15_R1.EnumMainHand;
import net.minecraft.server.v1_15_R1.ItemStack;
import net.minecraft.server.v1_15_R1.MobEffect;
import net.minecraft.server.v1_15_R1.MobEffectList;
import net.minecraft.server.v1_15_R1.NonNullList;
import net.minecraft.server.v1_15_R1.Packet;
import net.minecraft.server.v1_15_R1.PacketPlayInUseEntity;
import net.minecraft.server.v1_15_R1.PlayerConnection;
import net.minecraft.server.v1_15_R1.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_15_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftLivingEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class HitboxEntity extends EntityLiving implements IHitbox {

    /**
     * Four entries, each ItemStack.a, shared by every hitbox. Armor is never stored, since setSlot
     * discards everything.
     */
    private static final NonNullList<ItemStack>  noArmor = NonNullList.a(4, ItemStack.a);
    private final EntityLiving parent;
    /**
     * A list, so binding the same entity twice adds it twice, and it is then damaged and sent
     * packets twice per event.
     */
    private final List<EntityLiving> boundEntity = new ArrayList<>();
    private final EntitySize size;
    private final float yOffset;
    private final IHitboxActionListener listener;
    private final Vector boxSize;
    /**
     * Null unless the last applied position carried an angle. getBoundingBox then falls back to
     * the default box.
     */
    private OBB obb;
    /**
     * Fraction of damage passed to the parent. Any value at or below 0 also stops interactions
     * from reaching the parent.
     */
    private float passPercentage = 1;

    private Location location;
    private EulerAngle angle;

    public HitboxEntity(Location location, LivingEntity parent, IHitboxActionListener listener, float width, float height, float depth) {
        super( EntityTypes.PIG , ((CraftWorld) location.getWorld()).getHandle());

        this.size = EntitySize.c(width, height);
        this.parent = ((CraftLivingEntity)parent).getHandle();
        this.listener = listener;
        // Half the height, negated. For height 2 the hitbox sits 1 below the given location when
        // no angle is set.
        this.yOffset = -height * 0.5f;
        this.boxSize = new Vector(width, height, depth);

        collides = false;
        setNoGravity(true);
        setSilent(true);
        setPosition(location.getX(), location.getY() + yOffset, location.getZ());

        // Spawned last, after size, parent and offset are set.
        world.addEntity(this, CreatureSpawnEvent.SpawnReason.CUSTOM);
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
    public Map<MobEffectList, MobEffect> cQ() {
        return parent.cQ();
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
    public boolean cR() {
        return parent.cR();
    }

    @Nullable
    @Override
    public MobEffect c(@Nullable MobEffectList mobeffectlist) {
        return parent.c(mobeffectlist);
    }

    @Nullable
    @Override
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
    public boolean damageEntity(DamageSource damagesource, float f) {
        // The listener hears of every hit, before any damage is passed on.
        if (listener != null)
            listener.onHurt();
        boolean hurt = false;
        // Example: passPercentage 0.5 and f 10 pass 5 to the parent. Bound entities always receive
        // the full 10.
        if (passPercentage > 0)
            hurt = parent.damageEntity(damagesource, passPercentage * f);

        for (EntityLiving ent : boundEntity) {
            hurt |= ent.damageEntity(damagesource, f);
        }
        // True only if some target reported being hurt and the hitbox itself is not invulnerable
        // to the source. The hitbox's own health is not touched.
        return !isInvulnerable(damagesource) && hurt;
    }

    public boolean b(EntityHuman entityhuman, EnumHand enumhand) {
        // Non-player humans get false without the listener being told.
        if (!(entityhuman instanceof EntityPlayer))
            return false;
        if (listener != null)
            listener.onInteract();

        PlayerConnection connection = ((EntityPlayer) entityhuman).playerConnection;

        if (passPercentage > 0) {
            // The packet names the parent rather than the hitbox, using INTERACT and the player's
            // sneaking state.
            PacketPlayInUseEntity packet = new NMSUtil_v1_15_R1.PacketPlayInUseModelEntity(parent, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, entityhuman.isSneaking());
            connection.a(packet);
        }

        for (EntityLiving ent : boundEntity) {
            PacketPlayInUseEntity packet = new NMSUtil_v1_15_R1.PacketPlayInUseModelEntity(ent, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, entityhuman.isSneaking());
            connection.a(packet);
        }
        // Returns true for any player, whether or not any packet was sent.
        return true;
    }

    public Iterable<ItemStack> getArmorItems() {
        return noArmor;
    }

    public ItemStack getEquipment(EnumItemSlot enumitemslot) {
        return ItemStack.a;
    }

    public void setSlot(EnumItemSlot enumitemslot, ItemStack itemstack) {
    }

    @Override
    public UUID getUniqueID() {
        return uniqueID;
    }

    @Override
    public AxisAlignedBB getBoundingBox() {
        // An OBB is only set by tick() after an angled setPosition.
        return obb == null ? super.getBoundingBox() : obb;
    }

    public EnumInteractionResult a(EntityHuman entityhuman, Vec3D vec3d, EnumHand enumhand) {
        // Same forwarding as b(), but with INTERACT_AT and a PASS result.
        if (!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.FAIL;
        if (listener != null)
            listener.onInteract();

        PlayerConnection connection = ((EntityPlayer) entityhuman).playerConnection;

        if (passPercentage > 0) {
            PacketPlayInUseEntity packet = new NMSUtil_v1_15_R1.PacketPlayInUseModelEntity(parent, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, entityhuman.isSneaking());
            connection.a(packet);
        }

        for (EntityLiving ent : boundEntity) {
            PacketPlayInUseEntity packet = new NMSUtil_v1_15_R1.PacketPlayInUseModelEntity(ent, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, entityhuman.isSneaking());
            connection.a(packet);
        }
        return EnumInteractionResult.PASS;
    }

    public void tick() {
        // Checked every tick. This branch does not clear location, so a pending position is never
        // applied once the parent is dead.
        if (parent.dead) {
            // The parent's cT() result is reused as the cause of death, or GENERIC when it is
            // null.
            DamageSource damageSource = parent.cT();
            if (damageSource == null)
                damageSource = DamageSource.GENERIC;
            die(damageSource);
            for (EntityLiving ent : boundEntity) {
                ent.die(damageSource);
                // Bound entities are unregistered from the model ticker as they die, matching the
                // registration in bindEntity.
                ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(ent.getUniqueID());
            }
        } else if (location != null) {
            if (angle == null) {
                obb = null;
                // Without an angle, the hitbox is offset down by yOffset and bound entities sit
                // exactly at the location.
                setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                for (EntityLiving ent : boundEntity) {
                    ent.setPosition(location.getX(), location.getY(), location.getZ());
                }
            } else {
                // With an angle, the offsets swap: the hitbox sits raw at the location and bound
                // entities are offset by yOffset.
                setPositionRaw(location.getX(), location.getY(), location.getZ());
                for(EntityLiving ent : boundEntity) {
                    ent.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                }

                if (boxSize == null) return;

                // Built from the location point, the Euler angle, the width/height/depth box and
                // the location's yaw.
                obb = new OBB(location.toVector(), angle, boxSize, location.getYaw());

                if (ModelEngineAPI.api.getConfigManager().seeOBB)
                    obb.visualize(location.getWorld());

                // The angle is consumed. A later position without an angle falls back to the
                // default box.
                angle = null;
            }
            // Clearing the pending location means each setPosition call is applied on one tick
            // only.
            location = null;
        }
    }

    public EnumMainHand getMainHand() {
        return EnumMainHand.RIGHT;
    }

    @Override
    public Packet<?> L() {
        return null;
    }

    public EntitySize a(EntityPose entitypose) {
        return this.size;
    }

    @Override
    public void setPosition(Location location) {
        // Cloned so later changes to the caller's Location don't move the hitbox before tick()
        // runs.
        this.location = location.clone();
    }

    @Override
    public void setPosition(Location location, EulerAngle angle) {
        this.location = location.clone();
        // The angle is stored with the location. tick() then builds an OBB and clears the angle.
        this.angle = angle;
    }

    @Override
    public void bindEntity(LivingEntity... entities) {
        for (LivingEntity le : entities) {
            EntityLiving livingEntity = ((CraftLivingEntity)le).getHandle();
            boundEntity.add(livingEntity);
            // The ticker is given the UUID of each bound entity, and unbindEntity and parent death
            // unregister it.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void unbindEntity(LivingEntity... entities) {
        for (LivingEntity le : entities) {
            EntityLiving livingEntity = ((CraftLivingEntity)le).getHandle();
            // List.remove drops only the first occurrence, so an entity bound twice stays bound
            // once.
            boundEntity.remove(livingEntity);
            ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void passPercentage(float value) {
        passPercentage = value;
    }
}
