// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.entity.Entity): the entity state the plug-in reads and
// writes, under the names it uses (aA bounding box, aW size, aX eye height read by name).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.EnumHand;
import net.minecraft.world.EnumInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.level.World;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.entity.StandInEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;

public class Entity {

    private final int id = StandInEntity.nextEntityId();
    private final EntityTypes<?> type;
    private final DataWatcher dataWatcher = new DataWatcher();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CraftEntity bukkitEntity;

    /** The world. */
    public World t;
    protected UUID aj = StandInEntity.nextUniqueId();
    /** Position at the start of the last tick. */
    public double L;
    public double M;
    public double N;
    /** Fall distance. */
    public float K;
    /** Step height. */
    public float O_2 = 0.6f;

    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private Vec3D mot = Vec3D.a;
    private AxisAlignedBB aA;
    private EntitySize aW;
    private float aX;

    private boolean noGravity;
    private boolean silent;
    private boolean invisible;
    private EntityPose pose = EntityPose.a;
    private RemovalReason removalReason;

    public Entity(EntityTypes<?> type, World world) {
        this.type = type;
        this.t = world;
        this.aW = type.getSize();
        this.aX = aW.b * 0.85f;
        setPosition(0, 0, 0);
    }

    public int getId() {
        return id;
    }

    public UUID getUniqueID() {
        return aj;
    }

    public EntityTypes<?> getEntityType() {
        return type;
    }

    public DataWatcher getDataWatcher() {
        return dataWatcher;
    }

    public World getWorld() {
        return t;
    }

    public CraftEntity getBukkitEntity() {
        if (bukkitEntity == null)
            bukkitEntity = CraftEntity.getEntity(this);
        return bukkitEntity;
    }

    /** The spawn packet the tracker sends to players who come in range. */
    public Packet<?> getPacket() {
        return new PacketPlayOutSpawnEntity(this);
    }

    public void tick() {
        L = x;
        M = y;
        N = z;
    }

    // --- position

    public double locX() {
        return x;
    }

    public double locY() {
        return y;
    }

    public double locZ() {
        return z;
    }

    public void setPositionRaw(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (bukkitEntity != null)
            bukkitEntity.syncLocation();
    }

    /** Moves the entity and its box. */
    public void setPosition(double x, double y, double z) {
        setPositionRaw(x, y, z);
        float half = aW.a / 2f;
        aA = new AxisAlignedBB(x - half, y, z - half, x + half, y + aW.b, z + half);
    }

    /** Teleports to the position, passengers included. */
    public void g(double x, double y, double z) {
        setPosition(x, y, z);
        for (Entity passenger : passengers)
            passenger.g(x, y, z);
    }

    public void setLocation(double x, double y, double z, float yaw, float pitch) {
        setPosition(x, y, z);
        setYRot(yaw);
        setXRot(pitch);
    }

    public void move(EnumMoveType type, Vec3D delta) {
        setPosition(x + delta.b, y + delta.c, z + delta.d);
    }

    public float getYRot() {
        return yaw;
    }

    public void setYRot(float yaw) {
        this.yaw = yaw;
        if (bukkitEntity != null)
            bukkitEntity.syncLocation();
    }

    public float getXRot() {
        return pitch;
    }

    public void setXRot(float pitch) {
        this.pitch = pitch;
        if (bukkitEntity != null)
            bukkitEntity.syncLocation();
    }

    public float getBukkitYaw() {
        return yaw;
    }

    public float getHeadRotation() {
        return 0;
    }

    public void setHeadRotation(float yaw) {
    }

    public Vec3D getMot() {
        return mot;
    }

    public void setMot(Vec3D mot) {
        this.mot = mot;
    }

    public void setMot(double x, double y, double z) {
        setMot(new Vec3D(x, y, z));
    }

    // --- box and size

    public AxisAlignedBB getBoundingBox() {
        return aA;
    }

    public void a(AxisAlignedBB box) {
        this.aA = box;
    }

    public EntitySize a(EntityPose pose) {
        return type.getSize();
    }

    /** Takes the size for the current pose and rebuilds the box around the feet. */
    public void updateSize() {
        aW = a(pose);
        aX = aW.b * 0.85f;
        setPosition(x, y, z);
    }

    public float getWidth() {
        return aW.a;
    }

    public float getHeadHeight() {
        return aX;
    }

    // --- flags

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
        dataWatcher.markDirty();
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
        dataWatcher.markDirty();
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
        dataWatcher.markDirty();
    }

    public void setPose(EntityPose pose) {
        this.pose = pose;
        dataWatcher.markDirty();
    }

    public boolean isCrouching() {
        return pose == EntityPose.f;
    }

    public boolean isInteractable() {
        return false;
    }

    public boolean isInvulnerable(DamageSource source) {
        return isRemoved();
    }

    /** Whether the other entity counts as this one, or as an ally of it. */
    public boolean q(Entity other) {
        return this == other;
    }

    // --- riding

    public boolean startRiding(Entity vehicle) {
        return a(vehicle, false);
    }

    /** Starts riding the vehicle; force skips the checks a vehicle may make. */
    public boolean a(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle)
            return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public List<Entity> getPassengers() {
        return passengers;
    }

    // --- interaction and damage

    public EnumInteractionResult a(EntityHuman human, EnumHand hand) {
        return EnumInteractionResult.d;
    }

    public EnumInteractionResult a(EntityHuman human, Vec3D at, EnumHand hand) {
        return EnumInteractionResult.d;
    }

    public boolean damageEntity(DamageSource source, float amount) {
        return false;
    }

    // --- removal

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    /** Removes the entity from its world with the given reason. */
    public void a(RemovalReason reason) {
        if (removalReason != null)
            return;
        removalReason = reason;
        stopRiding();
        for (Entity passenger : new ArrayList<>(passengers))
            passenger.stopRiding();
        if (t instanceof WorldServer world)
            world.removeEntity(this);
    }

    /** Is no longer removed (a player whom the server moved to another world). */
    public void unsetRemoved() {
        removalReason = null;
    }

    public enum RemovalReason {
        /** Killed. */
        a,
        /** Discarded. */
        b,
        /** Unloaded with its chunk. */
        c,
        /** Unloaded with its player. */
        d,
        /** Changed dimension. */
        e
    }
}
