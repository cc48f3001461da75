/*
 * A silent, gravity-free, pig-typed living entity that is spawned at construction and acts as the
 * clickable, damageable box of a parent living entity. Potion-effect queries and changes go to the
 * parent. Damage and player interactions go to the parent, scaled or gated by passPercentage, and
 * to every bound entity. setPosition only stores a copy of the requested position. The next tick
 * applies it, builds an OBB to use as the bounding box when an angle was given, and then clears
 * the stored values. When the parent is dead, tick kills this entity and every bound entity with
 * the parent's damage source.
 */
package com.peldalio.modelengine.nms.v1_14_R1.hitbox;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;
import com.peldalio.modelengine.nms.v1_14_R1.NMSUtil_v1_14_R1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.v1_14_R1.AxisAlignedBB;
import net.minecraft.server.v1_14_R1.DamageSource;
import net.minecraft.server.v1_14_R1.EntityHuman;
import net.minecraft.server.v1_14_R1.EntityLiving;
import net.minecraft.server.v1_14_R1.EntityPlayer;
import net.minecraft.server.v1_14_R1.EntityPose;
import net.minecraft.server.v1_14_R1.EntitySize;
import net.minecraft.server.v1_14_R1.EntityTypes;
import net.minecraft.server.v1_14_R1.EnumHand;
import net.minecraft.server.v1_14_R1.EnumInteractionResult;
import net.minecraft.server.v1_14_R1.EnumItemSlot;
import net.minecraft.server.v1_14_R1.EnumMainHand;
import net.minecraft.server.v1_14_R1.ItemStack;
import net.minecraft.server.v1_14_R1.MobEffect;
import net.minecraft.server.v1_14_R1.MobEffectList;
import net.minecraft.server.v1_14_R1.NonNullList;
import net.minecraft.server.v1_14_R1.Packet;
import net.minecraft.server.v1_14_R1.PacketPlayInUseEntity;
import net.minecraft.server.v1_14_R1.PlayerConnection;
import net.minecraft.server.v1_14_R1.Vec3D;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_14_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_14_R1.entity.CraftLivingEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class HitboxEntity extends EntityLiving implements IHitbox {

    /**
     * These four shared empty stacks are the armor reported for every hitbox, and setSlot ignores
     * writes, so the hitbox never holds equipment.
     */
    private final static NonNullList<ItemStack> noArmor = NonNullList.a(4, ItemStack.a);
    private final EntityLiving parent;
    /**
     * This list accepts duplicates. Binding the same entity twice adds it twice, and each unbind
     * removes one entry.
     */
    private final List<EntityLiving> boundEntity = new ArrayList<>();
    private final EntitySize size;
    /**
     * This is half the height below the given location. Example: height 2 gives -1, so the entity
     * sits one block below the requested Y. Only the constructor and the unangled tick apply it.
     */
    private final float yOffset;
    private final IHitboxActionListener listener;
    private final Vector boxSize;

    /**
     * This stays null until an angled position is ticked. An unangled tick resets it, so
     * getBoundingBox falls back to the inherited box.
     */
    private OBB obb;
    /**
     * Example: 20 damage at 0.5 sends 10 to the parent, while bound entities always take the full
     * 20. At 0 or below the parent gets neither damage nor interaction packets.
     */
    private float passPercentage = 1;

    /**
     * These are pending values, set by setPosition and consumed and nulled by the next tick.
     */
    private Location location;
    private EulerAngle angle;

    public HitboxEntity(Location location, LivingEntity parent, IHitboxActionListener listener, float width, float height, float depth) {
        super(EntityTypes.PIG, ((CraftWorld)location.getWorld()).getHandle());

        this.size = EntitySize.c(width, height);
        this.parent = ((CraftLivingEntity)parent).getHandle();
        this.listener = listener;
        this.yOffset = -height * 0.5f;
        this.boxSize = new Vector(width, height, depth);

        collides = false;
        setNoGravity(true);
        setSilent(true);
        setPosition(location.getX(), location.getY() + yOffset,location.getZ());

        // The entity is added to the world only after every field is set, so tick and
        // getBoundingBox never see them unset.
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
    public Map<MobEffectList, MobEffect> cB() {
        return parent.cB();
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
    public boolean cC() {
        return parent.cC();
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
    public boolean damageEntity(DamageSource damagesource, float f) {
        // The listener is told before any damage is applied, even when the call ends up returning
        // false.
        if (this.listener != null)
            this.listener.onHurt();

        boolean hurt = false;
        if (passPercentage > 0)
            hurt = parent.damageEntity(damagesource, f * passPercentage);

        for (EntityLiving ent : boundEntity) {
            hurt |= ent.damageEntity(damagesource, f);
        }
        // This returns false when the hitbox is invulnerable to the source, even though the parent
        // and bound entities may already have been hurt.
        return !isInvulnerable(damagesource) && hurt;
    }

    public boolean b(EntityHuman entityhuman, EnumHand enumhand) {
        // Each target gets a PacketPlayInUseModelEntity with INTERACT and the player's sneaking
        // state, passed to that player's connection. The method returns true even when
        // passPercentage blocks the parent.
        if (!(entityhuman instanceof EntityPlayer)) // ignore interactions from non-players
            return false;

        if (this.listener != null)
            this.listener.onInteract();

        PlayerConnection connection = ((EntityPlayer)entityhuman).playerConnection;

        if (passPercentage > 0)
            connection.a(new NMSUtil_v1_14_R1.PacketPlayInUseModelEntity(parent, enumhand,
                PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, entityhuman.isSneaking()));
        for (EntityLiving ent : boundEntity) {
            connection.a(new NMSUtil_v1_14_R1.PacketPlayInUseModelEntity(ent, enumhand,
                PacketPlayInUseEntity.EnumEntityUseAction.INTERACT, entityhuman.isSneaking()));
        }
        return true;
    }

    @Override
    public Iterable<ItemStack> getArmorItems() {
        return noArmor;
    }

    @Override
    public ItemStack getEquipment(EnumItemSlot enumItemSlot) {
        return ItemStack.a;
    }

    @Override
    public void setSlot(EnumItemSlot enumItemSlot, ItemStack itemStack) { }

    @Override
    public UUID getUniqueID() {
        return uniqueID;
    }

    @Override
    public AxisAlignedBB getBoundingBox() {
        return obb == null ? super.getBoundingBox() : obb; // use the obb as bounding box once it exists
    }

    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, Vec3D vec3d, EnumHand enumhand) {
        // This is the INTERACT_AT counterpart of b: non-players get FAIL, and players get PASS
        // after the packets are sent.
        if (!(entityhuman instanceof EntityPlayer)) // ignore interactions from non-players
            return EnumInteractionResult.FAIL;

        if (this.listener != null)
            this.listener.onInteract();

        PlayerConnection connection = ((EntityPlayer)entityhuman).playerConnection;
        if (passPercentage > 0)
            connection.a(new NMSUtil_v1_14_R1.PacketPlayInUseModelEntity(parent, enumhand,
                PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, entityhuman.isSneaking()));
        for (EntityLiving ent : boundEntity) {
            connection.a(new NMSUtil_v1_14_R1.PacketPlayInUseModelEntity(ent, enumhand,
                    PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT, entityhuman.isSneaking()));
        }
        return EnumInteractionResult.PASS;
    }

    @Override
    public void tick() {
        if (parent.dead) {

            // Without a source from cE(), GENERIC is used.
            DamageSource source = parent.cE();
            if (source == null)
                source = DamageSource.GENERIC;

            this.die(source);
            for (EntityLiving ent : boundEntity) {
                ent.die(source);
                // Bound entities are unregistered from the ticker but stay in boundEntity.
                ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(ent.getUniqueID());
            }
        } else if (location != null) {
            // With no angle, the plain axis-aligned box is used, and this entity and every bound
            // entity move to the location shifted by yOffset.
            if (angle == null) {
                obb = null;
                setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                for (EntityLiving ent : boundEntity) {
                    ent.setPosition(location.getX(), location.getY() + yOffset, location.getZ());
                }
            } else {
                // update our location
                this.locX = location.getX();
                this.locY = location.getY();
                this.locZ = location.getZ();
                for (EntityLiving ent : boundEntity) {
                    ent.setPosition(location.getX(), location.getY(), location.getZ());
                }
                if (boxSize == null) return;
                obb = new OBB(location.toVector(), angle, boxSize, location.getYaw());
                // The OBB is only drawn in the world when the config's seeOBB flag is on.
                if (ModelEngineAPI.api.getConfigManager().seeOBB)
                    obb.visualize(location.getWorld());
                angle = null;
            }
            // Clearing the pending values applies each stored position once; ticks with no new
            // position leave the hitbox in place.
            location = null;
        }
    }

    @Override
    public EnumMainHand getMainHand() {
        return EnumMainHand.RIGHT;
    }

    @Override
    public Packet<?> N() {
        return null;
    }

    @Override
    public EntitySize a(EntityPose pose) {
        return size;
    }

    @Override
    public void setPosition(Location location) {
        // The copy keeps later edits to the caller's Location from moving the pending position.
        this.location = location.clone();
    }

    @Override
    public void setPosition(Location location, EulerAngle angle) {
        this.location = location.clone();
        // setPosition(Location) does not clear an angle that is still pending, so an earlier angle
        // can be applied with a later location.
        this.angle = angle;
    }

    @Override
    public void bindEntity(LivingEntity... entArray) {
        for (LivingEntity le : entArray) {
            EntityLiving el = ((CraftLivingEntity) le).getHandle();
            boundEntity.add(el);
            // Each entity is registered with the model ticker by its Bukkit UUID as it is added.
            ModelEngineAPI.api.getModelManager().getModelTicker().registerHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void unbindEntity(LivingEntity... entArray) {
        for (LivingEntity le : entArray) {
            EntityLiving el = ((CraftLivingEntity) le).getHandle();
            boundEntity.remove(el);
            ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(le.getUniqueId());
        }
    }

    @Override
    public void passPercentage(float value) {
        // The value is not clamped. Values above 1 amplify the damage sent to the parent, and 0 or
        // less cuts the parent off.
        this.passPercentage = value;
    }
}
