/*
 * Creates and spawns a silent, gravity-free living entity that acts as a hitbox for a parent
 * living entity and for any entities bound to it. Potion-effect calls are forwarded to the parent,
 * damage goes to the parent scaled by passPercentage and to bound entities in full, and player
 * interactions are re-sent through the player's connection as use-entity packets aimed at the
 * parent and bound entities. Positions are buffered by setPosition and applied on the next tick,
 * where an angle also builds an OBB that replaces the bounding box; once the parent is dead, the
 * hitbox and its bound entities die with it.
 */
package com.peldalio.modelengine.nms.v1_16_R3.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;
import com.peldalio.modelengine.nms.v1_16_R3.NMSUtil_v1_16_R3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.v1_16_R3.AxisAlignedBB;
import net.minecraft.server.v1_16_R3.DamageSource;
import net.minecraft.server.v1_16_R3.EntityHuman;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntityPose;
import net.minecraft.server.v1_16_R3.EntitySize;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumHand;
import net.minecraft.server.v1_16_R3.EnumInteractionResult;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.EnumMainHand;
import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.MobEffect;
import net.minecraft.server.v1_16_R3.MobEffectList;
import net.minecraft.server.v1_16_R3.NonNullList;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R3.PlayerConnection;
import net.minecraft.server.v1_16_R3.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftLivingEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class HitboxEntity extends EntityLiving implements IHitbox {

    /**
     * Shared list of four ItemStack.b entries handed out as the armour of every hitbox.
     */
    private static final NonNullList<ItemStack> noArmor = NonNullList.a(4, ItemStack.b);

    private final EntityLiving parent;
    private final List<EntityLiving> boundEntity = new ArrayList<>();
    private final EntitySize size;
    private final float yOffset;
    private final IHitboxActionListener listener;
    private final Vector boxSize;
    private OBB obb;
    /**
     * Fraction of damage sent to the parent; at 0 or below the parent receives neither damage nor
     * forwarded interactions.
     */
    private float passPercentage = 1;
    /**
     * Pending position and angle set by setPosition; tick applies them once and clears them, so
     * with no new call the hitbox stays where it is.
     */
    private Location location;
    private EulerAngle angle;

    public HitboxEntity(Location location, LivingEntity parent, IHitboxActionListener listener, float width, float height, float depth) {
        super(EntityTypes.PIG, ((CraftWorld) location.getWorld()).getHandle());
        size = EntitySize.c(width, height);

        this.parent = ((CraftLivingEntity)parent).getHandle();
        this.listener = listener;
        // The given location is treated as the box centre: with height 2, a location at y 65
        // places the entity at y 64.
        yOffset = -height * 0.5f;
        boxSize = new Vector(width, height, depth);
        collides = false;
        setNoGravity(true);
        setSilent(true);
        this.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
        // Constructing the hitbox adds it to the world straight away with a CUSTOM spawn reason.
        this.world.addEntity(this, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    // Reroute effect methods to the parent, so effects work as usual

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
    public Map<MobEffectList, MobEffect> di() {
        return parent.di();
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
    public boolean dj() {
        return parent.dj();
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
    public boolean damageEntity(DamageSource damagesource, float amount) {
        // The listener is told of every hit before any damage is dealt, whether or not the damage
        // lands.
        if (listener != null)
            listener.onHurt();

        boolean hurt = false;
        if (passPercentage > 0)
            hurt = parent.damageEntity(damagesource, passPercentage * amount);
        for (EntityLiving le : boundEntity)
            hurt |= le.damageEntity(damagesource, amount);

        // Returns false when this hitbox is invulnerable to the source, even though the parent and
        // bound entities were already damaged.
        return !isInvulnerable(damagesource) && hurt;
    }

    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, EnumHand enumhand) {
        // Only player interactions are forwarded; each target gets its own use-entity packet
        // handed to the player's connection, and the hitbox itself returns PASS.
        if (!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.FAIL;

        if (listener != null)
            listener.onInteract();

        PlayerConnection connection = ((EntityPlayer) entityhuman).playerConnection;
        if (passPercentage > 0)
            connection.a(new NMSUtil_v1_16_R3.PacketPlayInUseModelEntity(parent, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, entityhuman.isSneaking()));
        for (EntityLiving le : boundEntity)
            connection.a(new NMSUtil_v1_16_R3.PacketPlayInUseModelEntity(le, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, entityhuman.isSneaking()));

        return EnumInteractionResult.PASS;
    }

    @Override
    public Iterable<ItemStack> getArmorItems() {
        return noArmor;
    }

    @Override
    public ItemStack getEquipment(EnumItemSlot enumItemSlot) {
        return ItemStack.b;
    }

    /**
     * Equipment writes are ignored, so the hitbox never holds items.
     */
    @Override
    public void setSlot(EnumItemSlot enumItemSlot, ItemStack itemStack) {

    }

    @Override
    public UUID getUniqueID() {
        return uniqueID;
    }

    @Override
    public AxisAlignedBB getBoundingBox() {
        // The OBB from the last angled update is used when present; an unangled update clears it
        // and restores the inherited box.
        return obb == null ? super.getBoundingBox() : obb;
    }

    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, Vec3D vec3d, EnumHand enumhand) {
        if (!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.FAIL;

        if (listener != null)
            listener.onInteract();

        PlayerConnection connection = ((EntityPlayer) entityhuman).playerConnection;
        if (passPercentage > 0)
            connection.a(new NMSUtil_v1_16_R3.PacketPlayInUseModelEntity(parent, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, entityhuman.isSneaking()));
        for (EntityLiving le : boundEntity)
            connection.a(new NMSUtil_v1_16_R3.PacketPlayInUseModelEntity(le, enumhand, PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, entityhuman.isSneaking()));

        return EnumInteractionResult.PASS;
    }

    @Override
    public void tick() {
        // The inherited tick logic is not run; this only follows the parent's death and applies
        // the buffered position.
        if (parent.dead) {
            // Uses the parent's dm() result as the death source, falling back to GENERIC when it
            // is null.
            DamageSource source = parent.dm();
            if (source == null)
                source = DamageSource.GENERIC;
            die(source);

            // Bound entities are killed and unregistered from the model ticker but stay in the
            // list.
            for (EntityLiving ent : boundEntity) {
                ent.die(source);
                ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(ent.getUniqueID());
            }
        } else if (location != null) {
            if (angle == null) {
                obb = null;
                // Without an angle, the hitbox and bound entities are all placed with the
                // half-height offset.
                this.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                for (EntityLiving le : boundEntity)
                    le.setPosition(location.getX(), location.getY() + yOffset, location.getZ());

            } else {
                // With an angle, all positions use the location itself, the same point the OBB is
                // built around.
                this.setPositionRaw(location.getX(), location.getY(), location.getZ());
                for (EntityLiving le : boundEntity)
                    le.setPosition(location.getX(), location.getY(), location.getZ());

                if (boxSize == null) return;

                // The OBB takes the location, the angle, the box size and the location's yaw; the
                // angle is then cleared so it applies to this tick only.
                obb = new OBB(location.toVector(), angle, boxSize, location.getYaw());
                if (ModelEngineAPI.api.getConfigManager().seeOBB)
                    obb.visualize(location.getWorld());
                angle = null;
            }
            location = null;
        }
    }

    @Override
    public EnumMainHand getMainHand() {
        return EnumMainHand.RIGHT;
    }

    @Override
    public Packet<?> P() {
        return null;
    }

    @Override
    public EntitySize a(EntityPose entitypose) {
        // Every pose reports the fixed size from the constructor.
        return size;
    }

    @Override
    public void setPosition(Location location) {
        // Cloned so later changes to the caller's Location do not move the pending position.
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
            EntityLiving livingEntity = ((CraftLivingEntity) le).getHandle();
            // Each call appends, so an entity bound twice is listed and damaged twice; binding
            // also registers its UUID with the model ticker.
            boundEntity.add(livingEntity);
            ModelEngineAPI.api.getModelManager().getModelTicker().registerHitboxBound(le.getUniqueId());
        }

    }

    @Override
    public void unbindEntity(LivingEntity... entities) {
        for (LivingEntity le : entities) {
            EntityLiving livingEntity = ((CraftLivingEntity) le).getHandle();
            boundEntity.remove(livingEntity);
            ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void passPercentage(float value) {
        passPercentage = value;
    }
}
