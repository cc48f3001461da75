/*
 * Keeps, for one active model, two concurrent maps keyed by bone id: the special bones and the
 * fake entity each one drives. Subclasses fill both maps in registerSpecialBone. The shared
 * methods then pass each lifecycle call (initialize, spawn, despawn, update) to every stored fake
 * entity.
 */
package com.peldalio.modelengine.api.model.handler;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;

import java.util.Map;

import lombok.Getter;
import org.bukkit.entity.Player;

@Getter
public abstract class AbstractSpecialBoneHandler<T extends ModelBone, R extends FakeEntity> {

    protected final ActiveModel model;
    /**
     * Concurrent maps let these loops run while other threads add or remove bones, and they reject
     * a null key or value with an exception.
     */
    protected final Map<String, T> bones = Maps.newConcurrentMap();
    protected final Map<String, R> fakeEntity = Maps.newConcurrentMap();

    public AbstractSpecialBoneHandler(ActiveModel model) {
        this.model = model;
    }

    public abstract void registerSpecialBone(T bone);
    public void unregisterSpecialBone(String bone) {
        bones.remove(bone);
        fakeEntity.remove(bone);
    }

    public void initialize() {
        fakeEntity.values().forEach(fakeEntity -> {
            fakeEntity.initialize();
            fakeEntity.spawn();
        });
    }

    public void spawn() {
        fakeEntity.values().forEach(FakeEntity::spawn);
    }
    public void spawn(Player player) {
        try {
            // An exception from one fake entity ends the loop for the rest and is only printed, so
            // callers never see it.
            fakeEntity.values().forEach(fakeEntity -> fakeEntity.spawn(player));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void despawn() {
        fakeEntity.values().forEach(FakeEntity::despawn);
    }
    public void despawn(Player player) {
        fakeEntity.values().forEach(fakeEntity -> fakeEntity.despawn(player));
    }
    public void update() {
        fakeEntity.values().forEach(FakeEntity::update);
    }
    public void updateReference() {
        bones.keySet().forEach(boneId -> {
            T bone = bones.get(boneId);
            R fake = fakeEntity.get(boneId);
            // Re-links each fake entity to the bone stored under the same id, so both maps must
            // hold the same keys.
            fake.setBone(bone);
        });
    }
}
