/*
 * Adapts a server damage source to the IDamageSource interface by forwarding every query and
 * setter to the wrapped DamageSource. Setter-style methods change the wrapped object in place and
 * return this wrapper, so calls can be chained. Entity and position getters convert server objects
 * to their Bukkit equivalents and pass null through unchanged.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.Data;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_19_R1.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Lombok generates a constructor that takes the final field, a getOriginal accessor, and equals,
 * hashCode and toString based on the wrapped source, so two wrappers around equal sources compare
 * equal.
 */
@Data
public class DamageSourceWrapper implements IDamageSource {
    /**
     * Never reassigned; every method reads or mutates this one object.
     */
    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

    @Override
    public IDamageSource sweep() {
        // Mutates the shared DamageSource itself rather than a copy, so any other holder of the
        // same source sees the change; returning this lets setters chain.
        original.sweep();
        return this;
    }

    @Override
    public boolean isProjectile() {
        return original.b();
    }

    @Override
    public IDamageSource setProjectile() {
        original.c();
        return this;
    }

    @Override
    public boolean isExplosion() {
        return original.d();
    }

    @Override
    public IDamageSource setExplosion() {
        original.e();
        return this;
    }

    @Override
    public boolean isBypassArmor() {
        return original.f();
    }

    @Override
    public boolean isDamageHelmet() {
        return original.g();
    }

    @Override
    public float getFoodExhaustion() {
        return original.h();
    }

    @Override
    public boolean isBypassInvul() {
        return original.i();
    }

    @Override
    public boolean isBypassMagic() {
        return original.j();
    }

    @Nullable
    @Override
    public Entity getDirectEntity() {
        net.minecraft.world.entity.Entity entity = original.l();
        // A null entity yields null instead of failing on getBukkitEntity, which is why the method
        // is marked Nullable.
        return entity == null ? null : entity.getBukkitEntity();
    }

    @Nullable
    @Override
    public Entity getEntity() {
        net.minecraft.world.entity.Entity entity = original.m();
        return entity == null ? null : entity.getBukkitEntity();
    }

    @Override
    public IDamageSource setNoAggro() {
        original.t();
        return this;
    }

    @Override
    public boolean isFire() {
        return original.u();
    }

    @Override
    public boolean isNoAggro() {
        return original.v();
    }

    @Override
    public String getMsgId() {
        return original.w();
    }

    @Override
    public IDamageSource setScalesWithDifficulty() {
        original.x();
        return this;
    }

    @Override
    public boolean scalesWithDifficulty() {
        return original.y();
    }

    @Override
    public boolean isMagic() {
        return original.z();
    }

    @Override
    public IDamageSource setMagic() {
        original.A();
        return this;
    }

    @Override
    public boolean isFall() {
        return original.B();
    }

    @Override
    public IDamageSource setIsFall() {
        original.C();
        return this;
    }

    @Override
    public boolean isCreativePlayer() {
        return original.D();
    }

    @Nullable
    @Override
    public Vector getSourcePosition() {
        Vec3D vector = original.E();
        // Same null pass-through as the entity getters; otherwise CraftVector converts the server
        // vector to a Bukkit Vector with the same coordinates.
        return vector == null ? null : CraftVector.toBukkit(vector);
    }
}
