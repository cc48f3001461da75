// Stand-in for CraftBukkit's entity classes (org.bukkit.craftbukkit.entity.CraftEntity/CraftLivingEntity/CraftPlayer):
// the state and members of Entity, LivingEntity and Player that this plug-in calls, in one class that declares none
// of those interfaces, so that a version's CraftEntity/CraftLivingEntity/CraftPlayer only add them and getHandle().
package org.bukkit.craftbukkit.entity;

import io.netty.channel.Channel;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.StandInWorld;
import org.bukkit.craftbukkit.persistence.StandInDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.spigotmc.event.entity.EntityDismountEvent;

/**
 * Holds entity, living-entity and player state in one class; some members simplify Bukkit, so
 * tests that rely on Bukkit's checks or side effects do not see them here.
 */
public class StandInEntity {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

	/** The next entity id; every entity of the server, Bukkit or packet-only, takes its id from here. */
	public static int nextEntityId() {
		return ENTITY_COUNTER.incrementAndGet();
	}

	private static UUID loadedUniqueId;

	/** The uuid of the next entity made: random, but the saved one while the server loads a saved entity. */
	public static UUID nextUniqueId() {
		UUID uuid = loadedUniqueId != null ? loadedUniqueId : UUID.randomUUID();
		loadedUniqueId = null;
		return uuid;
	}

	/** The next entity made takes this uuid (a saved entity that loads again). */
	public static void loadUniqueId(UUID uuid) {
		loadedUniqueId = uuid;
	}

	private final int id;
	private final UUID uuid;
	private final EntityType type;
	private World world;
	private Location location;
	private Vector velocity = new Vector();
	private final double maxHealth = Attribute.GENERIC_MAX_HEALTH.getDefaultValue();
	private double health = maxHealth;
	private String customName;
	private boolean customNameVisible;
	private final List<Entity> passengers = new ArrayList<>();
	private Entity vehicle;
	private final PersistentDataContainer dataContainer = new StandInDataContainer();
	private boolean gravity = true;
	private boolean invulnerable;
	private boolean collidable = true;
	private boolean dead;
	private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
	private final ItemStack mainHand = new ItemStack(Material.AIR);
	private final ItemStack offHand = new ItemStack(Material.AIR);

	// player parts
	private final String name;
	private final Channel channel;
	private boolean op;
	private boolean sneaking;
	private GameMode gameMode = GameMode.SURVIVAL;
	private final List<String> messages = new ArrayList<>();

	public StandInEntity(int id, UUID uuid, EntityType type, World world, Location location) {
		this(id, uuid, type, null, null, world, location);
	}

	public StandInEntity(int id, String name, UUID uuid, Channel channel, World world, Location location) {
		this(id, uuid, EntityType.PLAYER, name, channel, world, location);
	}

	private StandInEntity(int id, UUID uuid, EntityType type, String name, Channel channel, World world, Location location) {
		this.id = id;
		this.uuid = uuid;
		this.type = type;
		this.name = name;
		this.channel = channel;
		this.world = world;
		this.location = location.clone();
		this.location.setWorld(world);
	}

	// Entity

	public int getEntityId() { return id; }

	public UUID getUniqueId() { return uuid; }

	public EntityType getType() { return type; }

	public Location getLocation() { return location.clone(); }

	/**
	 * Always returns true and leaves getWorld() unchanged, even when the location names another
	 * world, whereas Bukkit moves the entity into that world.
	 */
	public boolean teleport(Location location) {
		this.location = location.clone();
		return true;
	}

	public World getWorld() { return world; }

	/** Belongs to another world from now on (a player the server moves there). */
	public void setWorld(World world) { this.world = world; }

	public Vector getVelocity() { return velocity.clone(); }

	public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }

	public double getWidth() { return type.getWidth(); }

	public double getHeight() { return type.getHeight(); }

	public BoundingBox getBoundingBox() {
		double w = getWidth() / 2;
		return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w, location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
	}

	/** Nothing falls: an entity stands where it was put. */
	public boolean isOnGround() { return true; }

	public List<Entity> getNearbyEntities(double x, double y, double z) {
		BoundingBox box = getBoundingBox();
		Vector min = box.getMin(), max = box.getMax();
		BoundingBox area = new BoundingBox(min.getX() - x, min.getY() - y, min.getZ() - z, max.getX() + x, max.getY() + y, max.getZ() + z);
		return new ArrayList<>(world.getNearbyEntities(area, e -> e != this));
	}

	public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

	public boolean addPassenger(Entity passenger) {
		if (passenger == this || passengers.contains(passenger)) return false;
		if (passenger.getVehicle() != null) passenger.getVehicle().removePassenger(passenger);
		passengers.add(passenger);
		((StandInEntity) passenger).vehicle = (Entity) this;
		return true;
	}

	/** Fires EntityDismountEvent first; a cancelled event keeps the passenger on. */
	public boolean removePassenger(Entity passenger) {
		if (!passengers.contains(passenger)) return false;
		EntityDismountEvent event = new EntityDismountEvent(passenger, (Entity) this);
		Bukkit.getPluginManager().callEvent(event);
		if (event.isCancelled()) return false;
		passengers.remove(passenger);
		((StandInEntity) passenger).vehicle = null;
		return true;
	}

	public Entity getVehicle() { return vehicle; }

	public String getCustomName() { return customName; }

	public void setCustomName(String name) { this.customName = name; }

	public boolean isCustomNameVisible() { return customNameVisible; }

	public void setCustomNameVisible(boolean flag) { this.customNameVisible = flag; }

	public boolean hasGravity() { return gravity; }

	public void setGravity(boolean gravity) { this.gravity = gravity; }

	public boolean isInvulnerable() { return invulnerable; }

	public boolean isDead() { return dead; }

	public void remove() {
		dead = true;
		for (Entity passenger : getPassengers()) removePassenger(passenger);
		if (vehicle != null) vehicle.removePassenger((Entity) this);
		((StandInWorld) world).removeEntity((Entity) this);
	}

	public PersistentDataContainer getPersistentDataContainer() { return dataContainer; }

	// LivingEntity

	public double getHealth() { return health; }

	/**
	 * Out-of-range health is clamped to 0 through maxHealth without complaint, while Bukkit's
	 * setHealth throws IllegalArgumentException for values below zero or above the maximum;
	 * maxHealth is fixed at the attribute default.
	 */
	public void setHealth(double health) { this.health = Math.max(0, Math.min(health, maxHealth)); }

	public AttributeInstance getAttribute(Attribute attribute) {
		return () -> attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : attribute.getDefaultValue();
	}

	public double getEyeHeight() { return type == EntityType.PLAYER ? 1.62 : getHeight() * 0.85; }

	public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

	/** The first block that is not air within maxDistance along the look direction, or null. */
	public Block getTargetBlockExact(int maxDistance) {
		// The look ray is sampled in 0.05-block steps, checking points rather than tracing block
		// shapes, so a hit on a thin corner can be missed, unlike Bukkit's exact ray trace.
		Location eye = getEyeLocation();
		Vector step = eye.getDirection().multiply(0.05);
		for (int i = 0; i <= maxDistance * 20; i++, eye.add(step))
			if (eye.getBlock().getType() != Material.AIR) return eye.getBlock();
		return null;
	}

	public EntityEquipment getEquipment() {
		return new EntityEquipment() {
			@Override
			public ItemStack getItemInMainHand() { return mainHand; }

			@Override
			public ItemStack getItemInOffHand() { return offHand; }
		};
	}

	public boolean addPotionEffect(PotionEffect effect) {
		effects.put(effect.getType(), effect);
		return true;
	}

	public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

	public void setCollidable(boolean collidable) { this.collidable = collidable; }

	// Player and CommandSender

	public String getName() { return name != null ? name : customName != null ? customName : type.name(); }

	public Channel getChannel() { return channel; }

	public boolean isOnline() { return channel != null && channel.isOpen(); }

	public boolean isSneaking() { return sneaking; }

	public void setSneaking(boolean sneak) { this.sneaking = sneak; }

	public GameMode getGameMode() { return gameMode; }

	public void setGameMode(GameMode mode) { this.gameMode = mode; }

	public boolean isOp() { return op; }

	public void setOp(boolean op) { this.op = op; }

	/** Ops have every permission; nobody else has any. */
	public boolean hasPermission(String permission) { return op; }

	/** A player's messages are kept and printed; other entities drop them. */
	public void sendMessage(String message) {
		if (channel == null) return;
		messages.add(message);
		System.out.println("[message] " + name + " " + message);
	}

	public List<String> getMessages() { return messages; }

	@Override
	public String toString() { return getClass().getSimpleName() + "{" + type + " id=" + id + " " + getName() + "}"; }
}
