/*
 * Describes a damage source through boolean flag queries, some paired with setters that return an
 * IDamageSource so calls can be chained, plus food exhaustion, a message id, and the direct
 * entity, causing entity and source position, each of which may be null.
 */
package com.peldalio.modelengine.api.nms.world;

import javax.annotation.Nullable;

import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

public interface IDamageSource {
    boolean isSweep();
    IDamageSource sweep();
    boolean isProjectile();
    IDamageSource setProjectile();
    boolean isExplosion();
    IDamageSource setExplosion();
    boolean isBypassArmor();
    boolean isDamageHelmet();
    float getFoodExhaustion();
    boolean isBypassInvul();
    boolean isBypassMagic();
    @Nullable Entity getDirectEntity();
    @Nullable Entity getEntity();
    IDamageSource setNoAggro();
    boolean isFire();
    boolean isNoAggro();
    String getMsgId();
    IDamageSource setScalesWithDifficulty();
    boolean scalesWithDifficulty();
    boolean isMagic();
    IDamageSource setMagic();
    boolean isFall();
    IDamageSource setIsFall();
    boolean isCreativePlayer();
    @Nullable Vector getSourcePosition();
}
