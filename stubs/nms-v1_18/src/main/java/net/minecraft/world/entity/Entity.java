// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.Entity): the entity state the plug-in reads and
// writes, under the names it uses (aC bounding box, aY size, aZ eye height read by name).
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
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;

public class Entity {

    private final int id = StandInEntity.nextEntityId();
    private final EntityTypes<?> type;
    private final DataWatcher dataWatcher = new DataWatcher();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private CraftEntity bukkitEntity;

    /** The world. */
    public World t;
    protected UUID ak = StandInEntity.nextUniqueId();
    /** Position at the start of the last tick. */
    public double M;
    public double N;
    public double O;
    /** Fall distance, under both names the plug-in writes. */
    public float L;
    public float L_2;
    /** Step height. */
    public float P = 0.6f;

    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private Vec3D mot = Vec3D.a;
    private AxisAlignedBB aC;
    private EntitySize aY;
    private float aZ;

    private boolean noGravity;
    private boolean silent;
    private boolean invisible;
    private EntityPose pose = EntityPose.a;
    private RemovalReason removalReason;

    public Entity(EntityTypes<?> type, World world) {
        this.type = type;
        this.t = world;
        this.aY = type.getSize();
        this.aZ = aY.b * 0.85f;
        e(0, 0, 0);
    }

    /** The id. */
    public int ae() {
        return id;
    }

    /** The unique id. */
    public UUID cm() {
        return ak;
    }

    public EntityTypes<?> getEntityType() {
        return type;
    }

    /** The data values. */
    public DataWatcher ai() {
        return dataWatcher;
    }

    /** The world. */
    public World cA() {
        return t;
    }

    public CraftEntity getBukkitEntity() {
        if (bukkitEntity == null)
            bukkitEntity = CraftEntity.getEntity(this);
        return bukkitEntity;
    }

    /** The spawn packet the tracker sends to players who come in range. */
    public Packet<?> S() {
        return new PacketPlayOutSpawnEntity(this);
    }

    /** The tick. */
    public void k() {
        M = x;
        N = y;
        O = z;
    }

    // --- position

    public double dc() {
        return x;
    }

    public double de() {
        return y;
    }

    public double di() {
        return z;
    }

    /** Sets the position and nothing else. */
    public void o(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (bukkitEntity != null)
            bukkitEntity.syncLocation();
    }

    /** Moves the entity and its box. */
    public void e(double x, double y, double z) {
        o(x, y, z);
        float half = aY.a / 2f;
        aC = new AxisAlignedBB(x - half, y, z - half, x + half, y + aY.b, z + half);
    }

    /** Teleports to the position, passengers included. */
    public void g(double x, double y, double z) {
        e(x, y, z);
        for (Entity passenger : passengers)
            passenger.g(x, y, z);
    }

    /** Sets the position and rotation. */
    public void a(double x, double y, double z, float yaw, float pitch) {
        e(x, y, z);
        o(yaw);
        p(pitch);
    }

    /** Moves by the given offset. */
    public void a(EnumMoveType type, Vec3D delta) {
        e(x + delta.b, y + delta.c, z + delta.d);
    }

    /** The yaw. */
    public float dm() {
        return yaw;
    }

    /** Sets the yaw. */
    public void o(float yaw) {
        this.yaw = yaw;
        if (bukkitEntity != null)
            bukkitEntity.syncLocation();
    }

    public float getXRot() {
        return pitch;
    }

    /** Sets the pitch. */
    public void p(float pitch) {
        this.pitch = pitch;
        if (bukkitEntity != null)
            bukkitEntity.syncLocation();
    }

    public float getBukkitYaw() {
        return yaw;
    }

    /** The head yaw. */
    public float ce() {
        return 0;
    }

    /** Sets the head yaw. */
    public void l(float yaw) {
    }

    /** The motion. */
    public Vec3D da() {
        return mot;
    }

    /** Sets the motion. */
    public void g(Vec3D mot) {
        this.mot = mot;
    }

    /** Sets the motion. */
    public void n(double x, double y, double z) {
        g(new Vec3D(x, y, z));
    }

    // --- box and size

    /** The bounding box. */
    public AxisAlignedBB cw() {
        return aC;
    }

    public void a(AxisAlignedBB box) {
        this.aC = box;
    }

    /** The size in a pose. */
    public EntitySize a(EntityPose pose) {
        return type.getSize();
    }

    /** Takes the size for the current pose and rebuilds the box around the feet. */
    public void z_() {
        aY = a(pose);
        aZ = aY.b * 0.85f;
        e(x, y, z);
    }

    /** The width. */
    public float cT() {
        return aY.a;
    }

    public float getHeadHeight() {
        return aZ;
    }

    // --- flags

    /** Sets no gravity. */
    public void e(boolean noGravity) {
        this.noGravity = noGravity;
        dataWatcher.markDirty();
    }

    /** Sets silent. */
    public void d(boolean silent) {
        this.silent = silent;
        dataWatcher.markDirty();
    }

    /** Sets invisible. */
    public void j(boolean invisible) {
        this.invisible = invisible;
        dataWatcher.markDirty();
    }

    /** Sets the pose. */
    public void b(EntityPose pose) {
        this.pose = pose;
        dataWatcher.markDirty();
    }

    /** Whether crouching. */
    public boolean bN() {
        return pose == EntityPose.f;
    }

    /** Whether players can pick (aim at) it. */
    public boolean bh() {
        return false;
    }

    /** Whether it is invulnerable to the source. */
    public boolean b(DamageSource source) {
        return do_();
    }

    // --- riding

    /** Starts riding the vehicle. */
    public boolean k(Entity vehicle) {
        return a(vehicle, false);
    }

    /** Starts riding the vehicle; force skips the checks a vehicle may make. */
    public boolean a(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle)
            return false;
        p();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    /** Stops riding. */
    public void p() {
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

    /** Hurts the entity. */
    public boolean a(DamageSource source, float amount) {
        return false;
    }

    // --- removal

    /** Whether removed. */
    public boolean do_() {
        return removalReason != null;
    }

    /** Why it was removed. */
    public RemovalReason dp() {
        return removalReason;
    }

    /** Removes the entity from its world with the given reason. */
    public void a(RemovalReason reason) {
        if (removalReason != null)
            return;
        removalReason = reason;
        p();
        for (Entity passenger : new ArrayList<>(passengers))
            passenger.p();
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
