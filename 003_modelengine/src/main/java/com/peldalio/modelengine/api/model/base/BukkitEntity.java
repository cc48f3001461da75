/*
 * Adapts a Bukkit Entity to the BaseEntity interface. Most methods pass straight through to the
 * wrapped entity. Living-only queries first check isLivingEntity and return 0 or null for other
 * entities. Packet sending and last or wanted coordinates are forwarded to the NMS utilities
 * reached through ModelEngineAPI.api. Model state is stored in the entity's persistent data
 * container under ModelEngineAPI.modelsKey, either as a legacy semicolon-joined id list or as Gson
 * JSON of EntityData; both formats share that one key, so the last write wins.
 */
package com.peldalio.modelengine.api.model.base;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.nametag.INametagHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class BukkitEntity implements BaseEntity<Entity> {
    /**
     * One static Gson instance serializes and parses EntityData for every wrapper, reflecting over
     * its public fields.
     */
    private static final Gson gson = new Gson();

    private final Entity entity;
    private final PersistentDataContainer dataContainer;
    public BukkitEntity(Entity entity) {
        this.entity = entity;
        // The container is captured once here, and every save and load call below reads or writes
        // this same container.
        this.dataContainer = entity.getPersistentDataContainer();
    }

    @Override
    public Entity getBase() {
        return entity;
    }

    @Override
    public Location getLocation() {
        // The clone gives each caller its own copy, so changing it does not affect later calls.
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
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return entity.getNearbyEntities(x, y, z);
    }

    @Override
    public int getEntityId() {
        return entity.getEntityId();
    }

    @Override
    public void remove() {
        entity.remove();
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
    public void setGravity(boolean flag) {
        entity.setGravity(flag);
    }

    @Override
    public double getHealth() {
        // Non-living entities report 0 health instead of throwing on the cast.
        if(!isLivingEntity())
            return 0;

        return ((LivingEntity)entity).getHealth();
    }

    @Override
    public double getMaxHealth() {
        if(!isLivingEntity())
            return 0;
        // Uses the attribute's current value, modifiers included; an entity without the attribute
        // reports 0.
        AttributeInstance instance = ((LivingEntity)entity).getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if(instance == null)
            return 0;

        return instance.getValue();
    }

    @Override
    public String getCustomName() {
        return entity.getCustomName();
    }

    @Override
    public void setCustomName(String customName) {
        entity.setCustomName(customName);
    }

    @Override
    public double getMovementSpeed() {
        if(!isLivingEntity())
            return 0;

        // Same pattern as max health: non-living entities and a missing attribute both yield 0.
        AttributeInstance instance = ((LivingEntity)entity).getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if(instance == null)
            return 0;

        return instance.getValue();
    }

    @Override
    public ItemStack getItemInMainHand() {
        // Returns null for non-living entities and for entities without equipment, so callers must
        // check for null.
        if(!isLivingEntity())
            return null;

        EntityEquipment equipment = ((LivingEntity)entity).getEquipment();
        if(equipment == null)
            return null;

        return equipment.getItemInMainHand();
    }

    @Override
    public ItemStack getItemInOffHand() {
        if(!isLivingEntity())
            return null;

        EntityEquipment equipment = ((LivingEntity)entity).getEquipment();
        if(equipment == null)
            return null;

        return equipment.getItemInOffHand();
    }

    @Override
    public boolean isLivingEntity() {
        // Every living-only method in this class gates its LivingEntity cast on this check.
        return entity instanceof LivingEntity;
    }

    @Override
    public void addPotionEffect(PotionEffect potion) {
        // For non-living entities the effect is silently dropped.
        if(!isLivingEntity())
            return;

        ((LivingEntity)entity).addPotionEffect(potion);
    }

    @Override
    public void removePotionEffect(PotionEffectType potion) {
        // For non-living entities the removal is silently skipped.
        if(!isLivingEntity())
            return;

        ((LivingEntity)entity).removePotionEffect(potion);
    }

    @Override
    public void setEntitySize(float width, float height, float eye) {
        // The arguments are passed on in the same width, height, eye order.
        ModelEngineAPI.api.getNMSUtils().setEntitySize(entity, width, height, eye);
    }

    @Override
    public void sendDespawnPacket(ModeledEntity modeledEntity) {
        // Entity-level packets are used here; BukkitPlayer overrides both methods to use the
        // player-specific variants.
        ModelEngineAPI.api.getNMSUtils().sendDespawnPacket(modeledEntity);
    }

    @Override
    public void sendSpawnPacket(ModeledEntity modeledEntity) {
        ModelEngineAPI.api.getNMSUtils().sendSpawnPacket(modeledEntity);
    }

    @Override
    public double getLastX() {
        // The last and wanted coordinates come from the NMS utilities rather than from the Bukkit
        // API.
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
    @Deprecated
    public void saveModelList(Map<String, ActiveModel> models) {
        // A null or empty map removes the key instead of storing an empty string, so getModelList
        // then returns null.
        if(models == null || models.isEmpty()) {
            dataContainer.remove(ModelEngineAPI.modelsKey);
            return;
        }

        // Joins the ids with ';' and drops the trailing separator, e.g. keys "a" and "b" give
        // "a;b", in the map's key order. The map is non-empty here, so at least one separator
        // exists to delete.
        StringBuilder builder = new StringBuilder();
        for(String id : models.keySet())
            builder.append(id).append(";");
        builder.deleteCharAt(builder.length() - 1);

        // This writes the same key that saveModelInfo fills with JSON, so it replaces any saved
        // model info.
        dataContainer.set(ModelEngineAPI.modelsKey, PersistentDataType.STRING, builder.toString());
    }

    @Override
    public void saveModelInfo(ModeledEntity model) {
        // Builds a fresh snapshot; the fields it does not set keep the defaults from the
        // EntityData constructors.
        EntityData data = new EntityData();
        for(String modelId : model.getAllActiveModel().keySet()) {
            ActiveModel activeModel = model.getActiveModel(modelId);
            EntityData.ModelData modelData = new EntityData.ModelData();
            // The clamp is stored in degrees, e.g. Math.PI / 4 becomes 45.0.
            modelData.bodyClamp = Math.toDegrees(activeModel.getClamp());

            for(String state : activeModel.getStates()) {
                StateProperty stateProperty = activeModel.getState(state);
                EntityData.StateData stateData = new EntityData.StateData();
                // The lerp-out frame is truncated to an int, so 2.7 is stored as 2.
                stateData.lerpOut = (int)stateProperty.getLerpOutFrame();
                stateData.speed = stateProperty.getSpeed();
                modelData.states.put(state, stateData);
            }

            for(String partId : activeModel.getPartEntities().keySet()) {
                PartEntity part = activeModel.getPartEntities().get(partId);
                EntityData.PartData partData = new EntityData.PartData();
                partData.color = part.getDefaultColor();
                partData.data = part.getDataId();
                partData.enchant = part.isEnchanted();
                partData.visible = part.isVisible();
                modelData.parts.put(partId, partData);
            }

            data.models.put(modelId, modelData);
        }

        INametagHandler nametagHandler = model.getNametagHandler();
        // One NametagData entry is stored for each tag the nametag handler reports.
        for(String tag : nametagHandler.getAllTags()) {
            EntityData.NametagData nametagData = new EntityData.NametagData();
            nametagData.text = nametagHandler.getCustomName(tag);
            nametagData.visible = nametagHandler.isCustomNameVisible(tag);
            data.nametags.put(tag, nametagData);
        }

        // The hitbox, lock flags and step height overwrite the constructor defaults of 0.5 and
        // false.
        data.hitbox = new EntityData.Hitbox(model.getWidth(), model.getHeight(), model.getEye());
        data.lockPitch = model.isPitchLocked();
        data.lockYaw = model.isYawLocked();
        data.stepHeight = model.getStepHeight();

        // The JSON string replaces whatever was stored under the key, including a legacy id list.
        dataContainer.set(ModelEngineAPI.modelsKey, PersistentDataType.STRING, gson.toJson(data));
    }

    @Override
    @Deprecated
    public List<String> getModelList() {
        String ids = dataContainer.get(ModelEngineAPI.modelsKey, PersistentDataType.STRING);
        // A missing or empty value yields null rather than an empty list.
        if(ids == null || ids.isEmpty())
            return null;

        // Splits "a;b" back into ["a", "b"]; Arrays.asList returns a fixed-size list, so callers
        // cannot add to it or remove from it.
        return Arrays.asList(ids.split(";"));
    }

    @Override
    public EntityData loadModelInfo() {
        String data = dataContainer.get(ModelEngineAPI.modelsKey, PersistentDataType.STRING);
        // No stored value, or an empty one, means there is no model info, and the method returns
        // null.
        if(data == null || data.isEmpty())
            return null;

        try {
            // Malformed JSON is caught below and reported as null instead of propagating.
            return gson.fromJson(data, EntityData.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
