/*
 * A living entity spawned at a location to act as a hitbox for a parent living entity. Damage and
 * interactions it receives are relayed to the parent when passPercentage is above zero, and to
 * every bound entity. Effect queries are answered by the parent, and equipment queries with fixed
 * values. Callers stage a position with setPosition, and the override of k() applies it on its
 * next run and then clears it. When the parent reports removal, k() removes the hitbox and its
 * bound entities instead. Binding registers an entity with the model ticker; unbinding and parent
 * removal unregister it.
 */
package com.peldalio.modelengine.nms.v1_18_R1.hitbox;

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
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftLivingEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

public class HitboxEntity extends EntityLiving implements IHitbox {
    private final EntityLiving parent;
    /**
     * A list, so binding one entity twice stores it twice: it then takes damage and gets packets
     * once per entry, and one unbind removes only one entry.
     */
    private final List<EntityLiving> boundEntity = new ArrayList<>();
    private final EntitySize size;
    /**
     * Negated half height: height 2 gives -1, so with no angle the entity sits one block below the
     * staged y.
     */
    private final float yOffset;
    private final IHitboxActionListener listener;
    private final Vector boxSize;
    /**
     * Multiplier for damage sent to the parent. At 0 or below, the parent gets neither damage nor
     * interaction packets, while bound entities still get full damage.
     */
    private float passPercentage = 1F;
    /**
     * Staged by setPosition, applied by k(), then reset to null.
     */
    private Location location;
    private EulerAngle angle;

    public HitboxEntity(Location location, LivingEntity parent, IHitboxActionListener listener, float width, float height, float depth) {
        super(EntityTypes.an, ((CraftWorld) location.getWorld()).getHandle());

        this.size = EntitySize.b(width, height);
        z_();
        this.parent = ((CraftLivingEntity) parent).getHandle();
        this.listener = listener;
        this.yOffset = -height * 0.5F;
        this.boxSize = new Vector(width, height, depth);
        collides = false;
        e(true);
        d(true);
        e(location.getX(), location.getY(), location.getZ());
        // Added to the world with spawn reason CUSTOM, so it is live before the constructor
        // returns.
        t.addFreshEntity(this, CreatureSpawnEvent.SpawnReason.CUSTOM);

        // Calls the superclass k() directly; the override would only check parent removal here,
        // since no position is staged yet.
        super.k();
    }

    @Override
    public boolean bh() {
        return true;
    }
    @Override
    public EnumMainHand eK() {
        return EnumMainHand.b;
    }
    @Override
    public Packet<?> S() {
        return null;
    }
    @Override
    public boolean dV() {
        return parent.dV();
    }
    @Override
    public boolean removeAllEffects(EntityPotionEffectEvent.Cause cause) {
        return parent.removeAllEffects(cause);
    }
    @Override
    public Collection<MobEffect> dW() {
        return parent.dW();
    }
    @Override
    public Map<MobEffectList, MobEffect> dX() {
        return parent.dX();
    }
    @Override
    public boolean a(MobEffectList mobeffectlist) {
        return parent.a(mobeffectlist);
    }
    @Nullable
    @Override
    public MobEffect b(MobEffectList mobeffectlist) {
        return parent.b(mobeffectlist);
    }
    @Override
    public boolean addEffect(MobEffect mobeffect, EntityPotionEffectEvent.Cause cause) {
        return parent.addEffect(mobeffect, cause);
    }
    @Override
    public boolean b(MobEffect mobeffect, @Nullable Entity entity) {
        return parent.b(mobeffect, entity);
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
    public boolean dY() {
        return parent.dY();
    }

    /**
     * The listener fires before any damage is dealt. With amount 10 and passPercentage 0.5, the
     * parent takes 5 and each bound entity takes 10. The result is true only if some target was
     * hurt and b(source) is false.
     */
    @Override
    public boolean a(DamageSource source, float amount) {
        if (listener != null)
            listener.onHurt();

        boolean hurt = false;
        if (passPercentage > 0F)
            hurt = parent.a(source, passPercentage * amount);

        for (EntityLiving livingEntity : boundEntity) {
            hurt |= livingEntity.a(source, amount);
        }
        return !b(source) && hurt;
    }

    @Override
    public Iterable<ItemStack> bC() {
        return parent.bC();
    }

    @Override
    public ItemStack b(EnumItemSlot equipmentSlot) {
        return ItemStack.b;
    }

    @Override
    public void a(EnumItemSlot equipmentSlot, ItemStack itemStack) {

    }

    public boolean q(Entity entity) {
        return this == entity || parent == entity;
    }

    /**
     * A human that is not an EntityPlayer gets result e and triggers nothing. For a player, the
     * listener fires, then a use-entity packet is built for the parent (only if passPercentage is
     * above 0) and for each bound entity, and each packet is passed to the player's connection
     * through a; the hitbox itself returns d.
     */
    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, EnumHand enumhand) {
        if (!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.e;

        if (listener != null)
            listener.onInteract();

        PlayerConnection connection = ((EntityPlayer) entityhuman).b;
        if (passPercentage > 0F)
            connection.a(PacketPlayInUseEntity.a(parent, entityhuman.bN(), enumhand));

        for (EntityLiving livingEntity : boundEntity) {
            connection.a(PacketPlayInUseEntity.a(livingEntity, entityhuman.bN(), enumhand));
        }
        return EnumInteractionResult.d;
    }

    /**
     * Same relay as the two-argument form, with the hit vector carried in each packet.
     */
    @Override
    public EnumInteractionResult a(EntityHuman entityhuman, Vec3D vec3d, EnumHand enumhand) {
        if (!(entityhuman instanceof EntityPlayer))
            return EnumInteractionResult.e;

        if (listener != null)
            listener.onInteract();

        PlayerConnection connection = ((EntityPlayer) entityhuman).b;
        if (passPercentage > 0F)
            connection.a(PacketPlayInUseEntity.a(parent, entityhuman.bN(), enumhand, vec3d));

        for (EntityLiving livingEntity : boundEntity) {
            connection.a(PacketPlayInUseEntity.a(livingEntity, entityhuman.bN(), enumhand, vec3d));
        }
        return EnumInteractionResult.d;
    }

    @Override
    public EntitySize a(EntityPose pose) {
        return size;
    }

    @Override
    public boolean dr() {
        return false;
    }

    /**
     * Cloned, so later changes to the caller's Location do not move the hitbox.
     */
    @Override
    public void setPosition(Location location) {
        this.location = location.clone();
    }

    /**
     * A non-null angle sends the next k() down the oriented path: no yOffset, o() instead of e()
     * for the hitbox, and an OBB is built.
     */
    @Override
    public void setPosition(Location location, EulerAngle angle) {
        this.location = location.clone();
        this.angle = angle;
    }

    @Override
    public void bindEntity(LivingEntity... entities) {
        for (LivingEntity bukkitEntity : entities) {
            EntityLiving livingEntity = ((CraftLivingEntity) bukkitEntity).getHandle();
            boundEntity.add(livingEntity);

            ModelEngineAPI.api.getModelManager().getModelTicker().registerHitboxBound(bukkitEntity.getUniqueId());
        }
    }

    @Override
    public void unbindEntity(LivingEntity... entities) {
        for (LivingEntity bukkitEntity : entities) {
            EntityLiving livingEntity = ((CraftLivingEntity) bukkitEntity).getHandle();
            boundEntity.remove(livingEntity);

            ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(bukkitEntity.getUniqueId());
        }
    }

    @Override
    public void passPercentage(float value) {
        this.passPercentage = value;
    }

    @Override
    public UUID getUniqueID() {
        return ak;
    }

    @Override
    public void k() {
        // When the parent reports removal, its dp() reason is reused for the hitbox and all bound
        // entities, with RemovalReason.b when that reason is null.
        if (parent.do_()) {
            Entity.RemovalReason source = parent.dp();
            if (source == null)
                source = RemovalReason.b;
            a(source);
            
            // Bound entities stay in the list; only their ticker registration is dropped.
            for (EntityLiving ent : boundEntity) {
                ent.a(source);

                ModelEngineAPI.api.getModelManager().getModelTicker().unregisterHitboxBound(ent.cm());
            }
        } else if (location != null) {
            // Example: staged y 64 and height 2 put the hitbox and bound entities at y 63.
            if (angle == null) {
                e(location.getX(), location.getY() + yOffset, location.getZ());
                for (EntityLiving livingEntity : boundEntity) {
                    livingEntity.e(location.getX(), location.getY() + yOffset, location.getZ());
                }
            } else {
                // No lowering on this path: bound entities go to the raw location through e().
                o(location.getX(), location.getY(), location.getZ());
                for (EntityLiving livingEntity : boundEntity) {
                    livingEntity.e(location.getX(), location.getY(), location.getZ());
                }
                if (boxSize == null)
                    return;

                // Built from the location vector, the angle, the width, height and depth, and the
                // yaw. It is drawn only when the config flag seeOBB is set, then stored in Entity
                // field aC.
                OBB obb = new OBB(location.toVector(), angle, boxSize, location.getYaw());
                if (ModelEngineAPI.api.getConfigManager().seeOBB)
                    obb.visualize(location.getWorld());
                
                try {
                    FieldUtils.getField(Entity.class, "aC").set(this, obb);
                } catch (IllegalAccessException ignored) {}
                // Cleared, so an OBB is built again only when setPosition supplies another angle.
                angle = null;
            }
            // With the location cleared, later calls do nothing until setPosition stages a new
            // one.
            location = null;
        }
    }
}
