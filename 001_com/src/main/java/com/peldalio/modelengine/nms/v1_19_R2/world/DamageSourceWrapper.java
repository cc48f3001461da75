/*
 * Adapts a server DamageSource to the plugin's IDamageSource interface by forwarding every query
 * and setter to the single wrapped instance it holds. Setter-style methods call through and then
 * return this same wrapper so calls can be chained. Entity and position results are converted to
 * their Bukkit forms, and a null from the source is passed through as null.
 */
package com.peldalio.modelengine.nms.v1_19_R2.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.Data;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_19_R2.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

@Data
public class DamageSourceWrapper implements IDamageSource {
    /**
     * The only state; it is final and never replaced, so every call through this wrapper reaches
     * the same object that any other holder of the raw source sees.
     */
    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

    @Override
    public IDamageSource sweep() {
        // Returns this wrapper rather than a new one, so a chain of setters keeps acting on one
        // wrapped source.
        original.sweep();
        return this;
    }

    @Override
    public boolean isProjectile() {
        return original.a();
    }

    @Override
    public IDamageSource setProjectile() {
        original.b();
        return this;
    }

    @Override
    public boolean isExplosion() {
        return original.c();
    }

    @Override
    public IDamageSource setExplosion() {
        original.d();
        return this;
    }

    @Override
    public boolean isBypassArmor() {
        return original.e();
    }

    @Override
    public boolean isDamageHelmet() {
        return original.f();
    }

    @Override
    public float getFoodExhaustion() {
        return original.g();
    }

    @Override
    public boolean isBypassInvul() {
        return original.h();
    }

    @Override
    public boolean isBypassMagic() {
        return original.i();
    }

    @Override
    public @Nullable Entity getDirectEntity() {
        // A null server entity is returned as null instead of being dereferenced; otherwise the
        // entity's Bukkit view is returned.
        net.minecraft.world.entity.Entity e = original.k();
        return e == null ? null : e.getBukkitEntity();
    }

    @Override
    public @Nullable Entity getEntity() {
        net.minecraft.world.entity.Entity e = original.l();
        return e == null ? null : e.getBukkitEntity();
    }

    @Override
    public IDamageSource setNoAggro() {
        original.s();
        return this;
    }

    @Override
    public boolean isFire() {
        return original.t();
    }

    @Override
    public boolean isNoAggro() {
        return original.u();
    }

    @Override
    public String getMsgId() {
        return original.v();
    }

    @Override
    public IDamageSource setScalesWithDifficulty() {
        original.w();
        return this;
    }

    @Override
    public boolean scalesWithDifficulty() {
        return original.x();
    }

    @Override
    public boolean isMagic() {
        return original.y();
    }

    @Override
    public IDamageSource setMagic() {
        original.z();
        return this;
    }

    @Override
    public boolean isFall() {
        return original.A();
    }

    @Override
    public IDamageSource setIsFall() {
        original.B();
        return this;
    }

    @Override
    public boolean isCreativePlayer() {
        return original.C();
    }

    @Override
    public @Nullable Vector getSourcePosition() {
        // CraftVector converts the server vector to a Bukkit Vector; null is passed through
        // unchanged.
        Vec3D vec = original.D();
        return vec == null ? null : CraftVector.toBukkit(vec);
    }
}
