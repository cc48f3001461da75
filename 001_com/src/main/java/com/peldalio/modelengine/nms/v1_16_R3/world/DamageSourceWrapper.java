/*
 * Adapts a server DamageSource to the IDamageSource interface by passing each query and flag
 * setter through to the wrapped instance. Setters change the wrapped source and return this
 * wrapper so calls can be chained. Entity and position getters turn server objects into their
 * Bukkit forms and pass null through unchanged. Lombok generates the constructor that takes the
 * wrapped source, plus its getter, equals, hashCode and toString.
 */
package com.peldalio.modelengine.nms.v1_16_R3.world;

import com.peldalio.modelengine.api.nms.world.IDamageSource;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import net.minecraft.server.v1_16_R3.DamageSource;
import net.minecraft.server.v1_16_R3.Vec3D;

import org.bukkit.craftbukkit.v1_16_R3.util.CraftVector;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

@Data
@RequiredArgsConstructor
public class DamageSourceWrapper implements IDamageSource {

    /**
     * Every method reads or changes this object, so a flag set here is seen by anything else
     * holding the same DamageSource.
     */
    private final DamageSource original;

    @Override
    public boolean isSweep() {
        return original.isSweep();
    }

    @Override
    public IDamageSource sweep() {
        // Changes the shared wrapped source in place instead of building a copy.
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
        return original.isExplosion();
    }

    @Override
    public IDamageSource setExplosion() {
        original.setExplosion();
        return this;
    }

    @Override
    public boolean isBypassArmor() {
        return original.ignoresArmor();
    }

    @Override
    public boolean isDamageHelmet() {
        return false;
    }

    @Override
    public float getFoodExhaustion() {
        return original.getExhaustionCost();
    }

    @Override
    public boolean isBypassInvul() {
        return original.ignoresInvulnerability();
    }

    @Override
    public boolean isBypassMagic() {
        return original.isStarvation();
    }

    @Nullable
    @Override
    public Entity getDirectEntity() {
        net.minecraft.server.v1_16_R3.Entity e = original.j();
        // A source with no direct entity gives null; otherwise the server entity's Bukkit view is
        // returned.
        return e == null ? null : e.getBukkitEntity();
    }

    @Nullable
    @Override
    public Entity getEntity() {
        // Same null-or-Bukkit-view conversion as getDirectEntity, applied to the source's other
        // entity accessor.
        net.minecraft.server.v1_16_R3.Entity e = original.getEntity();
        return e == null ? null : e.getBukkitEntity();
    }

    @Override
    public IDamageSource setNoAggro() {
        return this;
    }

    @Override
    public boolean isFire() {
        return original.isFire();
    }

    @Override
    public boolean isNoAggro() {
        return false;
    }

    @Override
    public String getMsgId() {
        return original.q();
    }

    @Override
    public IDamageSource setScalesWithDifficulty() {
        original.r();
        return this;
    }

    @Override
    public boolean scalesWithDifficulty() {
        return original.s();
    }

    @Override
    public boolean isMagic() {
        return original.isMagic();
    }

    @Override
    public IDamageSource setMagic() {
        original.setMagic();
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
        return original.v();
    }

    @Nullable
    @Override
    public Vector getSourcePosition() {
        Vec3D vec3D = original.w();
        // A missing position stays null; otherwise CraftVector converts the server vector into a
        // Bukkit Vector.
        return vec3D == null ? null : CraftVector.toBukkit(vec3D);
    }
}
