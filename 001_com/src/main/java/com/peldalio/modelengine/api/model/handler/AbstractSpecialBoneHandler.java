/*
 * Keeps, for one active model, the bones of one special kind and the fake entities that draw them,
 * both keyed by bone id, and passes lifecycle calls on to every fake entity. Subclasses fill both
 * maps in registerSpecialBone. The spawn, despawn and update methods then work on the fake
 * entities alone, while updateReference and forEach join the two maps by id.
 */
package com.peldalio.modelengine.api.model.handler;

import com.google.common.collect.Maps;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.nms.entity.fake.FakeEntity;

import java.util.Map;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

public abstract class AbstractSpecialBoneHandler<T extends ModelBone, R extends FakeEntity> {

    protected final ActiveModel model;
    /**
     * Both maps are concurrent, so they can be iterated while entries are added or removed.
     */
    protected final Map<String, T> bones = Maps.newConcurrentMap();
    protected final Map<String, R> fakeEntity = Maps.newConcurrentMap();

    public AbstractSpecialBoneHandler(ActiveModel model) {
        this.model = model;
    }

    public abstract void registerSpecialBone(T t);

    public void unregisterSpecialBone(String boneId) {
        bones.remove(boneId);
        fakeEntity.remove(boneId);
    }

    public void initialize() {
        // For each fake in turn, initialize runs first and then spawn.
        fakeEntity.values().forEach(fakeEntity1 -> {
            fakeEntity1.initialize();
            fakeEntity1.spawn();
        });
    }

    public void spawn() {
        fakeEntity.values().forEach(FakeEntity::spawn);
    }

    public void spawn(Player player) {
        try {
            // An exception from any fake ends the loop, and it is printed instead of being thrown
            // to the caller.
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
        // Points each fake entity at the bone now stored under the same id, so a fake follows a
        // bone that was replaced in the bones map.
        bones.keySet().forEach(boneId -> {
            T bone = bones.get(boneId);
            R fake = fakeEntity.get(boneId);
            fake.setBone(bone);
        });
    }

    protected void forEach(BiConsumer<T, R> consumer) {
        for (Map.Entry<String, T> entry : bones.entrySet()) {
            R fake = fakeEntity.get(entry.getKey());
            // Bones with no fake under their id are skipped, so the consumer only gets complete
            // pairs.
            if (fake == null)
                continue;
            consumer.accept(entry.getValue(), fake);
        }
    }

    public ActiveModel getModel() {
        return this.model;
    }

    public Map<String, T> getBones() {
        return this.bones;
    }

    public Map<String, R> getFakeEntity() {
        return this.fakeEntity;
    }
}
