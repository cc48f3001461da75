/*
 * Wraps a Bukkit Entity behind the BaseEntity interface so model code can work with any server
 * entity. Plain queries go straight to the wrapped entity. Size, spawn and despawn packets,
 * movement and mount controllers, and last and wanted coordinates go through
 * ModelEngineAPI.api.getNMSUtils(). Methods that need a LivingEntity check isLivingEntity first
 * and fall back to 0, null or doing nothing. The entity's persistent data container holds the list
 * of model names under modelsKey and a mount UUID under mountKey, so saveModelList pairs with
 * getModelList and setMountPoint pairs with getMountPoint.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.ModelEngineAPI;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class BukkitEntity implements BaseEntity<Entity> {

    private final Entity entity;
    /**
     * Fetched once in the constructor and shared by the model-list and mount-point methods below.
     */
    private final PersistentDataContainer dataContainer;

    public BukkitEntity(Entity entity) {
        this.entity = entity;
        dataContainer = entity.getPersistentDataContainer();
    }

    @Override
    public Entity getBase() {
        return entity;
    }

    @Override
    public Location getLocation() {
        // Returns a clone, so a caller can move the returned Location without affecting anything
        // this wrapper hands out later.
        return entity.getLocation().clone();
    }

    @Override
    public Vector getVelocity() {
        return entity.getVelocity();
    }

    @Override
    public boolean isOnGround() {
        return entity.isOnGround();
    }

    @Override
    public World getWorld() {
        return entity.getWorld();
    }

    @Override
    public List<Entity> getNearbyEntities(double dX, double dY, double dZ) {
        return entity.getNearbyEntities(dX, dY, dZ);
    }

    @Override
    public int getEntityId() {
        return entity.getEntityId();
    }

    @Override
    public void remove() {
        // Removal is scheduled as a main-thread task through the Bukkit scheduler, so the entity
        // still exists when this method returns.
        Bukkit.getScheduler().runTask(ModelEngineAPI.api, entity::remove);
    }

    @Override
    public boolean isCustomNameVisible() {
        return entity.isCustomNameVisible();
    }

    @Override
    public boolean isDead() {
        return entity.isDead();
    }

    @Override
    public UUID getUniqueId() {
        return entity.getUniqueId();
    }

    @Override
    public EntityType getType() {
        return entity.getType();
    }

    @Override
    public boolean isInvulnerable() {
        return entity.isInvulnerable();
    }

    @Override
    public boolean hasGravity() {
        return entity.hasGravity();
    }

    @Override
    public double getHealth() {
        // Non-living entities report 0 health rather than failing on the cast.
        if(!isLivingEntity())
            return 0;
        return ((LivingEntity) entity).getHealth();
    }

    @Override
    public double getMaxHealth() {
        if(!isLivingEntity())
            return 0;

        // The attribute value includes modifiers. An entity without the attribute, or a non-living
        // one, yields 0, so callers cannot tell that case from a real 0.
        AttributeInstance attribute = ((LivingEntity) entity).getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if(attribute == null)
            return 0;
        return attribute.getValue();
    }

    @Override
    public String getCustomName() {
        return entity.getCustomName();
    }

    @Override
    public void setCustomName(String name) {
        entity.setCustomName(name);
    }

    @Override
    public double getMovementSpeed() {
        if(!isLivingEntity())
            return 0;
        AttributeInstance attribute = ((LivingEntity) entity).getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if(attribute == null)
            return 0;
        return attribute.getValue();
    }

    @Override
    public ItemStack getItemInMainHand() {
        // Null means either a non-living entity or one without equipment; both hand methods treat
        // it the same way.
        if(!isLivingEntity())
            return null;
        EntityEquipment equipment = ((LivingEntity) entity).getEquipment();
        if(equipment == null)
            return null;
        return equipment.getItemInMainHand();
    }

    @Override
    public ItemStack getItemInOffHand() {
        if(!isLivingEntity())
            return null;
        EntityEquipment equipment = ((LivingEntity) entity).getEquipment();
        if(equipment == null)
            return null;
        return equipment.getItemInOffHand();
    }

    @Override
    public boolean isLivingEntity() {
        return entity instanceof LivingEntity;
    }

    @Override
    public void addPotionEffect(PotionEffect pe) {
        if(!isLivingEntity())
            return;
        ((LivingEntity) entity).addPotionEffect(pe);
    }

    @Override
    public void removePotionEffect(PotionEffectType pet) {
        if(!isLivingEntity())
            return;
        ((LivingEntity) entity).removePotionEffect(pet);
    }

    @Override
    public void setEntitySize(float width, float height, float eye) {
        ModelEngineAPI.api.getNMSUtils().setEntitySize(entity, width, height, eye);
    }

    @Override
    public void sendDespawnPacket(ModeledEntity entity) {
        ModelEngineAPI.api.getNMSUtils().sendDespawnPacket(entity);
    }

    @Override
    public void sendSpawnPacket(ModeledEntity entity) {
        ModelEngineAPI.api.getNMSUtils().sendSpawnPacket(entity);
    }

    @Override
    public void setMoveController(ModeledEntity modeledEntity) {
        // Non-living entities are skipped silently and get no move controller.
        if(!isLivingEntity())
            return;
        ModelEngineAPI.api.getNMSUtils().setMoveController((LivingEntity) entity, modeledEntity);
    }

    @Override
    public void setMountController(ModeledEntity modeledEntity, Player player, String s) {
        // The living check applies to this wrapped entity, but the NMS call receives only the
        // modeled entity, the player and the string.
        if(!isLivingEntity())
            return;
        ModelEngineAPI.api.getNMSUtils().setMountController(modeledEntity, player, s);
    }

    @Override
    public double getLastX() {
        // The last and wanted coordinates are read through the NMS utilities because Bukkit's
        // Entity does not expose them.
        return ModelEngineAPI.api.getNMSUtils().getLastX(entity);
    }

    @Override
    public double getLastY() {
        return ModelEngineAPI.api.getNMSUtils().getLastY(entity);
    }

    @Override
    public double getLastZ() {
        return ModelEngineAPI.api.getNMSUtils().getLastZ(entity);
    }

    @Override
    public double getWantedX() {
        return ModelEngineAPI.api.getNMSUtils().getWantedX(entity);
    }

    @Override
    public double getWantedY() {
        return ModelEngineAPI.api.getNMSUtils().getWantedY(entity);
    }

    @Override
    public double getWantedZ() {
        return ModelEngineAPI.api.getNMSUtils().getWantedZ(entity);
    }

    @Override
    public void saveModelList(Map<String, ActiveModel> map) {
        // A null or empty map deletes the key rather than storing an empty string, so getModelList
        // later returns null.
        if(map == null || map.isEmpty())
            dataContainer.remove(ModelEngineAPI.modelsKey);
        else {
            StringBuilder builder = new StringBuilder();
            // Each key is followed by ";". For example, keys "a" and "b" build "a;b;". The order
            // follows the map's key iteration order.
            for(String s : map.keySet())
                builder.append(s).append(";");
            // The map is known to be non-empty here, so there is always a trailing ";" to drop.
            // Continuing the example, "a;b;" becomes "a;b".
            builder.deleteCharAt(builder.length() - 1);
            dataContainer.set(ModelEngineAPI.modelsKey, PersistentDataType.STRING, builder.toString());
        }
    }

    @Override
    public List<String> getModelList() {
        String list = dataContainer.get(ModelEngineAPI.modelsKey, PersistentDataType.STRING);
        if(list == null || list.isEmpty())
            return null;
        // Splitting "a;b" gives the fixed-size list ["a", "b"]. Callers cannot add to or remove
        // from the list.
        return Arrays.asList(list.split(";"));
    }

    @Override
    public void setMountPoint(UUID uuid) {
        // The uuid must not be null, because toString is called on it. It is stored as text and
        // parsed back by getMountPoint.
        dataContainer.set(ModelEngineAPI.mountKey, PersistentDataType.STRING, uuid.toString());
    }

    @Override
    public UUID getMountPoint() {
        String mount = dataContainer.get(ModelEngineAPI.mountKey, PersistentDataType.STRING);
        if(mount == null || mount.isEmpty())
            return null;
        // UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID.
        return UUID.fromString(mount);
    }
}
