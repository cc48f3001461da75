/*
 * Adapts a server-internal DamageSource to the plugin's IDamageSource interface by forwarding each
 * query and flag setter to the wrapped object. Setters change that wrapped source in place and
 * return the wrapper so calls can be chained. Entity and position results are converted to Bukkit
 * types, and null passes through when the source has none.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.Data;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_19_R1.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Lombok builds the one-argument constructor for the final field, plus the getter, equals,
 * hashCode and toString.
 */
@Data
public class DamageSourceWrapper implements IDamageSource {

    /**
     * Every setter below mutates this shared instance, so any other holder of it sees the change.
     */
    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

    @Override
    public IDamageSource sweep() {
        // The flag is set on the wrapped source itself rather than on a copy, and this is returned
        // for chaining.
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

    @Override
    public @Nullable Entity getDirectEntity() {
        net.minecraft.world.entity.Entity entity = original.l();
        // A source with no direct entity yields null here instead of failing on the Bukkit
        // conversion.
        return entity == null ? null : entity.getBukkitEntity();
    }

    @Override
    public @Nullable Entity getEntity() {
        net.minecraft.world.entity.Entity entity = original.m();
        // Same null handling as getDirectEntity, applied to the other entity the source reports.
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

    @Override
    public @Nullable Vector getSourcePosition() {
        Vec3D pos = original.E();
        // The internal vector is converted to a Bukkit Vector only when a position is present.
        return pos == null ? null : CraftVector.toBukkit(pos);
    }
}
