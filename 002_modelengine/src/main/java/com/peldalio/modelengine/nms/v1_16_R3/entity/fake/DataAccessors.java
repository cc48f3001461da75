/*
 * Metadata accessors used to build the fake entities' packet data. Each accessor pairs a metadata
 * index with the serializer for its value type, and the client reads each entry by that pair.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake;

import java.util.Optional;

import net.minecraft.server.v1_16_R3.DataWatcherObject;
import net.minecraft.server.v1_16_R3.DataWatcherRegistry;
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.Vector3f;

public class DataAccessors {
    public static final DataWatcherObject<Byte> COMMON_DATA = new DataWatcherObject<>(0, DataWatcherRegistry.a);
    public static final DataWatcherObject<Integer> AIR_TICK = new DataWatcherObject<>(1, DataWatcherRegistry.b);
    public static final DataWatcherObject<Optional<IChatBaseComponent>> CUSTOM_NAME = new DataWatcherObject<>(2, DataWatcherRegistry.f);
    public static final DataWatcherObject<Boolean> CUSTOM_NAME_VISIBLE = new DataWatcherObject<>(3, DataWatcherRegistry.i);
    /**
     * Index 7 with a float serializer holds the area effect cloud's radius.
     */
    public static final DataWatcherObject<Float> CLOUD_RADIUS = new DataWatcherObject<>(7, DataWatcherRegistry.c);
    /**
     * Byte flags for the armor stand, changed bit by bit through NMSUtils.setBit.
     */
    public static final DataWatcherObject<Byte> STAND_DATA = new DataWatcherObject<>(14, DataWatcherRegistry.a);
    public static final DataWatcherObject<Vector3f> HEAD_POSE = new DataWatcherObject<>(15, DataWatcherRegistry.k);
    public static final DataWatcherObject<Vector3f> OFF_ARM_POSE = new DataWatcherObject<>(17, DataWatcherRegistry.k);
    public static final DataWatcherObject<Vector3f> MAIN_ARM_POSE = new DataWatcherObject<>(18, DataWatcherRegistry.k);
    /**
     * Shares index 15 with HEAD_POSE but uses an integer serializer, so it must only be sent for
     * an entity type whose index 15 is an integer.
     */
    public static final DataWatcherObject<Integer> SIZE_DATA = new DataWatcherObject<>(15, DataWatcherRegistry.b);
}
