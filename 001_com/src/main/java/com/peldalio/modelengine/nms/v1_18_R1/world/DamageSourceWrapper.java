/*
 * Adapts a server-internal DamageSource to the IDamageSource interface by forwarding every query
 * and setter to the wrapped object. Setters change the wrapped source itself and return this
 * wrapper so calls can be chained. Entity and position results are converted from server types to
 * Bukkit types, and a null from the server is passed through as null.
 */
package com.peldalio.modelengine.nms.v1_18_R1.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.Data;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_18_R1.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

@Data
public class DamageSourceWrapper implements IDamageSource {
    /**
     * Never reassigned. Because the setters act on this object, any other code that holds the same
     * source sees those changes.
     */
    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

    @Override
    public IDamageSource sweep() {
        original.sweep();
        // Returning the wrapper rather than the underlying result keeps chained calls on the
        // IDamageSource type.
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
    public org.bukkit.entity.Entity getDirectEntity() {
        // The server entity may be absent, so it is checked before its Bukkit view is requested.
        net.minecraft.world.entity.Entity entity = original.k();
        return entity == null ? null : entity.getBukkitEntity();
    }

    @Nullable
    @Override
    public org.bukkit.entity.Entity getEntity() {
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
        // The vector is converted with CraftVector only when present.
        Vec3D vec3 = original.C();
        return vec3 == null ? null : CraftVector.toBukkit(vec3);
    }
}
