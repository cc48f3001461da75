/*
 * Shared metadata keys, each pairing a fixed index with a DataWatcherRegistry serializer, from
 * which the fake-entity classes build their DataWatcher items. They are read-only constants with
 * no state of their own.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake;

import java.util.Optional;

import net.minecraft.core.Vector3f;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;

public class DataAccessors {
    public static final DataWatcherObject<Byte> COMMON_DATA = new DataWatcherObject<>(0, DataWatcherRegistry.a);
    public static final DataWatcherObject<Integer> AIR_TICK = new DataWatcherObject<>(1, DataWatcherRegistry.b);
    public static final DataWatcherObject<Optional<IChatBaseComponent>> CUSTOM_NAME = new DataWatcherObject<>(2, DataWatcherRegistry.f);
    public static final DataWatcherObject<Boolean> CUSTOM_NAME_VISIBLE = new DataWatcherObject<>(3, DataWatcherRegistry.i);
    public static final DataWatcherObject<Float> CLOUD_RADIUS = new DataWatcherObject<>(8, DataWatcherRegistry.c);
    /**
     * STAND_DATA and the three pose keys are used only by FakeArmorStand here.
     */
    public static final DataWatcherObject<Byte> STAND_DATA = new DataWatcherObject<>(15, DataWatcherRegistry.a);
    public static final DataWatcherObject<Vector3f> HEAD_POSE = new DataWatcherObject<>(16, DataWatcherRegistry.k);
    public static final DataWatcherObject<Vector3f> OFF_ARM_POSE = new DataWatcherObject<>(18, DataWatcherRegistry.k);
    public static final DataWatcherObject<Vector3f> MAIN_ARM_POSE = new DataWatcherObject<>(19, DataWatcherRegistry.k);
    /**
     * SIZE_DATA reuses index 16 with an integer serializer; FakeSlime is its only user, while
     * HEAD_POSE's 16 serves FakeArmorStand.
     */
    public static final DataWatcherObject<Integer> SIZE_DATA = new DataWatcherObject<>(16, DataWatcherRegistry.b);
}
