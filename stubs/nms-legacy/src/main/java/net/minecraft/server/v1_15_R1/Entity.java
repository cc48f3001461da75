// Stand-in for the 1.15 server internals (net.minecraft.server.v1_15_R1.Entity): only the members this plug-in calls.
package net.minecraft.server.v1_15_R1;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.craftbukkit.entity.StandInEntity;
import org.bukkit.craftbukkit.v1_15_R1.entity.CraftEntity;

/** An entity's server-side state; nothing moves it but the calls below (no physics, no collisions). */
public class Entity {
	private final int id;
	protected UUID uniqueID = StandInEntity.nextUniqueId();
	public World world;
	protected final EntityTypes<?> type;
	protected final DataWatcher datawatcher = new DataWatcher();
	protected CraftEntity bukkitEntity;

	private double locX, locY, locZ;
	public double lastX, lastY, lastZ;
	public float yaw, pitch;
	public boolean dead;
	public float fallDistance;
	/** Step height. */
	public float H;
	private float headHeight;
	private EntitySize size = EntitySize.c(0, 0);
	private AxisAlignedBB boundingBox = new AxisAlignedBB(0, 0, 0, 0, 0, 0);
	private Vec3D mot = Vec3D.a;
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();

	public Entity(EntityTypes<?> type, World world) {
		this.id = StandInEntity.nextEntityId();
		this.type = type;
		this.world = world;
	}

	public int getId() {
		return id;
	}

	public UUID getUniqueID() {
		return uniqueID;
	}

	public EntityTypes<?> getEntityType() {
		return type;
	}

	public World getWorld() {
		return world;
	}

	public DataWatcher getDataWatcher() {
		return datawatcher;
	}

	public CraftEntity getBukkitEntity() {
		// Always a plain CraftEntity here; the server picks the CraftEntity subclass that fits the
		// entity's type.
		if (bukkitEntity == null)
			bukkitEntity = new CraftEntity(this);
		return bukkitEntity;
	}

	/** The packet that shows this entity to a client. */
	public Packet<?> L() {
		return new PacketPlayOutSpawnEntity(this);
	}

	public double locX() {
		return locX;
	}

	public double locY() {
		return locY;
	}

	public double locZ() {
		return locZ;
	}

	public void setPositionRaw(double x, double y, double z) {
		locX = x;
		locY = y;
		locZ = z;
	}

	public void setPosition(double x, double y, double z) {
		// Only stores the coordinates; the server's setPosition also moves the bounding box, which
		// here changes only through a(AxisAlignedBB).
		setPositionRaw(x, y, z);
	}

	/** Moves to the position, as setPosition. */
	public void f(double x, double y, double z) {
		setPosition(x, y, z);
	}

	public void setLocation(double x, double y, double z, float yaw, float pitch) {
		setPosition(x, y, z);
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public void setPositionRotation(double x, double y, double z, float yaw, float pitch) {
		lastX = x;
		lastY = y;
		lastZ = z;
		setLocation(x, y, z, yaw, pitch);
	}

	public void move(EnumMoveType type, Vec3D delta) {
		setPosition(locX + delta.x, locY + delta.y, locZ + delta.z);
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

	public AxisAlignedBB getBoundingBox() {
		return boundingBox;
	}

	public void a(AxisAlignedBB box) {
		boundingBox = box;
	}

	public EntitySize a(EntityPose pose) {
		// A zero-sized EntitySize for every pose and type; the server takes the size from the
		// entity type.
		return size;
	}

	public float getWidth() {
		return a(EntityPose.STANDING).width;
	}

	public void setInvisible(boolean flag) {
		datawatcher.set("invisible", flag);
	}

	public void setNoGravity(boolean flag) {
		datawatcher.set("noGravity", flag);
	}

	public void setSilent(boolean flag) {
		datawatcher.set("silent", flag);
	}

	public boolean isSneaking() {
		return datawatcher.get("sneaking", false);
	}

	public boolean startRiding(Entity vehicle) {
		return a(vehicle, false);
	}

	/** Starts riding; force skips the checks a real server makes. */
	public boolean a(Entity vehicle, boolean force) {
		stopRiding();
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		return true;
	}

	public void stopRiding() {
		if (vehicle != null)
			vehicle.passengers.remove(this);
		vehicle = null;
	}

	public List<Entity> getPassengers() {
		return passengers;
	}

	public boolean isInvulnerable(DamageSource source) {
		// Always false here; the server consults the entity's invulnerable flag.
		return false;
	}

	public boolean damageEntity(DamageSource source, float amount) {
		return false;
	}

	/** A player clicks the entity; true once it has handled the click. */
	public boolean b(EntityHuman human, EnumHand hand) {
		return false;
	}

	/** One server tick; the stand-in simulates nothing here. */
	public void tick() {
		lastX = locX;
		lastY = locY;
		lastZ = locZ;
	}
}
