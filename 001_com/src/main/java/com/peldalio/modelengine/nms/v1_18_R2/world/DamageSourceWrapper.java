/*
 * Adapts a server DamageSource to the plugin's IDamageSource interface by delegating every call to
 * the one wrapped instance. Query methods return the delegate's value directly. Each setter-style
 * method changes that shared delegate in place and returns this wrapper, so calls can be chained
 * and any other holder of the same DamageSource sees the change. Entity and position getters
 * convert server types to their Bukkit counterparts and pass null through unchanged.
 */
package com.peldalio.modelengine.nms.v1_18_R2.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.Data;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_18_R2.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Lombok generates a constructor taking the wrapped source, plus a getter, equals, hashCode and
 * toString, so two wrappers compare equal when their wrapped sources are equal.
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
        // The delegate is changed in place and not copied, so both this wrapper and the caller's
        // DamageSource carry the flag afterwards.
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
        // When the delegate reports no entity the result is null; otherwise the server entity is
        // mapped to its Bukkit view.
        net.minecraft.world.entity.Entity entity = original.k();
        return entity == null ? null : entity.getBukkitEntity();
    }

    @Nullable
    @Override
    public Entity getEntity() {
        net.minecraft.world.entity.Entity entity = original.l();
        return entity == null ? null : entity.getBukkitEntity();
    }

    @Override
    public IDamageSource setNoAggro() {
        original.r();
        return this;
    }

    @Override
    public boolean isFire() {
        return original.s();
    }

    @Override
    public boolean isNoAggro() {
        return original.t();
    }

    @Override
    public String getMsgId() {
        return original.u();
    }

    @Override
    public IDamageSource setScalesWithDifficulty() {
        original.v();
        return this;
    }

    @Override
    public boolean scalesWithDifficulty() {
        return original.w();
    }

    @Override
    public boolean isMagic() {
        return original.x();
    }

    @Override
    public IDamageSource setMagic() {
        original.y();
        return this;
    }

    @Override
    public boolean isFall() {
        return original.z();
    }

    @Override
    public IDamageSource setIsFall() {
        original.A();
        return this;
    }

    @Override
    public boolean isCreativePlayer() {
        return original.B();
    }

    @Nullable
    @Override
    public Vector getSourcePosition() {
        // CraftVector converts the server vector to a Bukkit Vector; a null position yields null
        // without any conversion attempt.
        Vec3D position = original.C();
        return position == null ? null : CraftVector.toBukkit(position);
    }
}
