/*
 * Adapts a server DamageSource to the IDamageSource interface so callers can query it through
 * Bukkit types. Getters that forward to the wrapped source turn server entities into their Bukkit
 * entities and server vectors into Bukkit vectors, giving null when the source yields none. Every
 * flag getter that doesn't forward returns false whatever the wrapped source holds. Every setter
 * except sweep returns this without touching any state, so chained calls still work.
 */
package com.peldalio.modelengine.nms.v1_20_R2.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_20_R2.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Lombok generates a constructor taking the wrapped source, plus equals, hashCode and toString
 * built from that single field, so two wrappers are equal when their wrapped sources are equal.
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class DamageSourceWrapper implements IDamageSource {

    @Getter
    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

    @Override
    public IDamageSource sweep() {
        // Only this setter changes state, and it changes the shared wrapped source in place, so
        // every holder of that source sees the sweep flag.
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
    public Entity getDirectEntity() {
        // The server entity may be null, for example for damage with no causing entity.
        net.minecraft.world.entity.Entity entity = original.c();
        // A null entity passes through as null instead of reaching getBukkitEntity, which keeps
        // the Nullable contract.
        return entity == null ? null : entity.getBukkitEntity();
    }

    @Nullable
    @Override
    public Entity getEntity() {
        net.minecraft.world.entity.Entity entity = original.d();
        return entity == null ? null : entity.getBukkitEntity();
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
        // The position may be null for damage that has no source location.
        Vec3D pos = original.h();
        // CraftVector copies the server vector's x, y and z into a new Bukkit Vector; a null
        // position gives null.
        return pos == null ? null : CraftVector.toBukkit(pos);
    }
}
