/*
 * Adapts a server damage source to the plugin's IDamageSource interface, so plugin code can read
 * it without handling server classes directly. Some queries forward to the wrapped source, and the
 * entity and position queries convert server objects into their Bukkit counterparts, passing null
 * through when the server returns none.
 */
package com.peldalio.modelengine.nms.v1_20_R3.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_20_R3.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Lombok generates a constructor taking the wrapped source, a getter for it, and equals, hashCode
 * and toString built from it, so two wrappers around equal sources compare equal.
 */
@Getter
@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class DamageSourceWrapper implements IDamageSource {
    /**
     * Set once by the generated constructor and read by every forwarding method; the wrapper holds
     * no other state.
     */
    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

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

    @Override
    @Nullable
    public Entity getDirectEntity() {
        net.minecraft.world.entity.Entity entity = original.c();
        return entity == null ? null : entity.getBukkitEntity();
    }

    @Override
    @Nullable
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

    @Override
    @Nullable
    public Vector getSourcePosition() {
        Vec3D vec = original.h();
        return vec == null ? null : CraftVector.toBukkit(vec);
    }
}
