/*
 * Wraps a server DamageSource behind the plugin's IDamageSource interface, forwarding queries to
 * it and converting server entities and vectors to their Bukkit forms. Some queries read the
 * wrapped source. The other flag queries answer a constant, and their setters only return the
 * wrapper. Lombok generates the constructor that takes the wrapped source, plus equals, hashCode
 * and toString, so equality and hashing follow the wrapped source.
 */
package com.peldalio.modelengine.nms.v1_19_R3.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_19_R3.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class DamageSourceWrapper implements IDamageSource {

    /**
     * Fixed at construction and exposed through the generated getOriginal(); the forwarding
     * methods all read this one object.
     */
    @Getter
    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

    /**
     * Changes the wrapped source itself, so anyone else holding it sees the change; returning this
     * lets calls be chained.
     */
    @Override
    public IDamageSource sweep() {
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

    /**
     * A null from c() is returned as null instead of calling getBukkitEntity on it.
     */
    @Override
    public @Nullable Entity getDirectEntity() {
        net.minecraft.world.entity.Entity entity = original.c();
        if (entity == null)
            return null;
        return entity.getBukkitEntity();
    }

    /**
     * Same null handling as getDirectEntity, but reading d().
     */
    @Override
    public @Nullable Entity getEntity() {
        net.minecraft.world.entity.Entity entity = original.d();
        if (entity == null)
            return null;
        return entity.getBukkitEntity();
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

    /**
     * A null position from h() is returned as null; otherwise it is converted to a Bukkit Vector.
     */
    @Override
    public @Nullable Vector getSourcePosition() {
        Vec3D pos = original.h();
        if (pos == null)
            return null;
        return CraftVector.toBukkit(pos);
    }
}
