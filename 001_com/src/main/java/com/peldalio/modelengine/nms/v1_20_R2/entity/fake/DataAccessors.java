/*
 * Constant metadata keys, each pairing a slot index with a DataWatcherRegistry serializer, for
 * building synced entity data values without a live entity.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake;

import java.util.Optional;

import net.minecraft.core.Vector3f;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.network.syncher.DataWatcherRegistry;

public class DataAccessors {

    /**
     * Index 0 holds one byte of flags.
     */
    public static final DataWatcherObject<Byte> COMMON_DATA = new DataWatcherObject<>(0, DataWatcherRegistry.a);

    public static final DataWatcherObject<Integer> AIR_TICK = new DataWatcherObject<>(1, DataWatcherRegistry.b);
    public static final DataWatcherObject<Optional<IChatBaseComponent>> CUSTOM_NAME = new DataWatcherObject<>(2, DataWatcherRegistry.g);
    public static final DataWatcherObject<Boolean> CUSTOM_NAME_VISIBLE = new DataWatcherObject<>(3, DataWatcherRegistry.k);
    /**
     * Indexes 4 to 7 have no key here, so this key jumps straight to 8.
     */
    public static final DataWatcherObject<Float> CLOUD_RADIUS = new DataWatcherObject<>(8, DataWatcherRegistry.d);

    /**
     * Indexes 15 to 19 have no single meaning; each applies only to entity types whose metadata
     * defines those slots. Index 17 has no key here.
     */
    public static final DataWatcherObject<Byte> STAND_DATA = new DataWatcherObject<>(15, DataWatcherRegistry.a);
    public static final DataWatcherObject<Vector3f> HEAD_POSE = new DataWatcherObject<>(16, DataWatcherRegistry.m);
    public static final DataWatcherObject<Vector3f> OFF_ARM_POSE = new DataWatcherObject<>(18, DataWatcherRegistry.m);
    public static final DataWatcherObject<Vector3f> MAIN_ARM_POSE = new DataWatcherObject<>(19, DataWatcherRegistry.m);

    /**
     * Shares index 16 with HEAD_POSE but uses a different serializer, so only one of the two fits
     * any given entity type.
     */
    public static final DataWatcherObject<Integer> SIZE_DATA = new DataWatcherObject<>(16, DataWatcherRegistry.b);
}
