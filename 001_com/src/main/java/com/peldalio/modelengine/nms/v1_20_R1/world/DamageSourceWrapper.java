/*
 * Adapts a server-internal DamageSource to the plugin's IDamageSource interface by holding it in a
 * single final field. Queries the wrapped source supports are forwarded to it, and entity and
 * position results are converted to Bukkit types, with null passed through. The other flag queries
 * report false, and the other setters return this, so chained calls still work.
 */
package com.peldalio.modelengine.nms.v1_20_R1.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.Data;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_20_R1.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Lombok generates a constructor taking the wrapped source, a getter for it, and equals, hashCode
 * and toString based on that one field.
 */
@Data
public class DamageSourceWrapper implements IDamageSource {

    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

    @Override
    public IDamageSource sweep() {
        // This marks the wrapped source itself, so the change is visible to any other holder of
        // the same DamageSource, and returning this keeps chaining possible.
        original.sweep();
        return this;
    }

    @Override
    public boolean isProjectile() {
        return false;
    }

    @Override
    public IDamageSource setProjectile() {
        return this;
    }

    @Override
    public boolean isExplosion() {
        return false;
    }

    @Override
    public IDamageSource setExplosion() {
        return this;
    }

    @Override
    public boolean isBypassArmor() {
        return false;
    }

    @Override
    public boolean isDamageHelmet() {
        return false;
    }

    @Override
    public float getFoodExhaustion() {
        return original.a();
    }

    @Override
    public boolean isBypassInvul() {
        return false;
    }

    @Override
    public boolean isBypassMagic() {
        return false;
    }

    @Nullable
    @Override
    public org.bukkit.entity.Entity getDirectEntity() {
        // The wrapped source may have no direct entity, and then null is returned instead of
        // converting it.
        net.minecraft.world.entity.Entity e =  original.c();
        return e == null ? null : e.getBukkitEntity();
    }

    @Nullable
    @Override
    public org.bukkit.entity.Entity getEntity() {
        // Same null guard as the direct entity, applied to the value from d().
        net.minecraft.world.entity.Entity e = original.d();
        return e == null ? null : e.getBukkitEntity();
    }

    @Override
    public IDamageSource setNoAggro() {
        return this;
    }

    @Override
    public boolean isFire() {
        return false;
    }

    @Override
    public boolean isNoAggro() {
        return false;
    }

    @Override
    public String getMsgId() {
        return original.e();
    }

    @Override
    public IDamageSource setScalesWithDifficulty() {
        return this;
    }

    @Override
    public boolean scalesWithDifficulty() {
        return original.f();
    }

    @Override
    public boolean isMagic() {
        return false;
    }

    @Override
    public IDamageSource setMagic() {
        return this;
    }

    @Override
    public boolean isFall() {
        return false;
    }

    @Override
    public IDamageSource setIsFall() {
        return this;
    }

    @Override
    public boolean isCreativePlayer() {
        return original.g();
    }

    @Nullable
    @Override
    public Vector getSourcePosition() {
        // A source without a position yields null; otherwise the internal vector is converted to a
        // Bukkit Vector.
        Vec3D pos = original.h();
        return pos == null ? null : CraftVector.toBukkit(pos);
    }
}
