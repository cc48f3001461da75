/*
 * Base ModeledEntity that attaches one or more active models to a base entity and keeps them in
 * step with it. Models are stored by id; adding one sets its owner, builds its parts, takes its
 * hitbox size, seats and nametags, sets its first states and shows it to players in range. Walking
 * and jumping flags are edge-triggered and push WALK, IDLE, JUMP or LAND into every model. Viewers
 * are tracked through a range manager, show and hide calls fan out to all models, and the
 * constructor registers the instance with the model ticker.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;
import com.peldalio.modelengine.api.model.base.BaseEntity;
import com.peldalio.modelengine.api.nms.WrapperRangeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class AbstractModeledEntity implements ModeledEntity {

    /**
     * Invisibility lasting Integer.MAX_VALUE ticks at amplifier 0, with ambient, particles and
     * icon all off, shared by every instance.
     */
    protected final static PotionEffect invisible = new PotionEffect(PotionEffectType.INVISIBILITY, Integer.MAX_VALUE, 0, false, false, false);

    /**
     * Active models keyed by model id; addActiveModel keeps ids unique ignoring case, while
     * getActiveModel and removeModel match exactly.
     */
    protected final Map<String, ActiveModel> models = new ConcurrentHashMap<>();
    /**
     * Doubles as the walking flag behind isWalking and isIdle, changed only through setWalking.
     */
    protected boolean moveEventFired;
    protected boolean jumpEventFired;

    protected final BaseEntity<?> entity;
    protected double bodyAngle;

    /**
     * A zero width, height or eye means no value was set; the getters then fall back to the base
     * entity's own size.
     */
    protected float width;
    protected float height;
    protected float eye;
    protected float stepHeight;

    protected boolean deathState = false;
    protected boolean isInvisible = true;

    /**
     * -1 until hurt is called, which sets it to 9.
     */
    protected int hurtTick = -1;
    protected WrapperRangeManager players;

    protected boolean isPitchLocked = false;
    protected boolean isYawLocked = false;

    protected final List<UUID> subHitboxes = new ArrayList<>();
    protected String lastSubHitbox = "";

    /**
     * Registration with the ticker and wrapping of the range manager happen before any subclass
     * constructor body runs, so both receive this object while subclass fields are still unset.
     */
    public AbstractModeledEntity(BaseEntity<?> entity) {
        this.entity = entity;

        ModelEngineAPI.api.getModelManager().getModelTicker().addModeledEntity(entity.getUniqueId(), this);
        players = ModelEngineAPI.api.getNMSUtils().wrapRangeManager(this);
    }

    @Override
    public void clearModels() {
        for (ActiveModel model : models.values())
            model.clearModel();
    }

    /**
     * A null id is ignored; the model is cleared before it leaves the map, and the lookup is
     * case-sensitive.
     */
    @Override
    public void removeModel(String modelId) {
        if (modelId == null)
            return;
        if (models.containsKey(modelId)) {
            models.get(modelId).clearModel();
            models.remove(modelId);
        }
    }

    /**
     * The flag is stored for every entity, but the potion effect and the despawn or spawn packet
     * apply only to living ones.
     */
    @Override
    public void setInvisible(boolean invisible) {
        this.isInvisible = invisible;

        if (!getEntity().isLivingEntity())
            return;

        if (invisible) {
            getEntity().addPotionEffect(AbstractModeledEntity.invisible);
            getEntity().sendDespawnPacket(this);
        } else {
            getEntity().removePotionEffect(PotionEffectType.INVISIBILITY);
            getEntity().sendSpawnPacket(this);
        }
    }

    /**
     * These values are overwritten by the next addActiveModel, which takes the size from the new
     * model's blueprint.
     */
    @Override
    public void overrideHitbox(float width, float height, float eye) {
        this.width = width;
        this.height = height;
        this.eye = eye;

        getEntity().setEntitySize(width, height, eye);
    }

    /**
     * Registers the player with the range manager before showing the models; the async variants
     * only show or hide and leave the range manager untouched.
     */
    @Override
    public void addPlayer(Player player) {
        players.addPlayer(player);
        showModel(player);
    }

    @Override
    public void addPlayerAsync(Player player) {
        showModel(player);
    }

    @Override
    public void removePlayer(Player player) {
        players.removePlayer(player);
        hideModel(player);
    }

    @Override
    public void removePlayerAsync(Player player) {
        hideModel(player);
    }

    /**
     * A null modelName tints every model; otherwise names are compared ignoring case, which hits
     * at most one model while all were added through addActiveModel.
     */
    @Override
    public void setTint(Color color, String modelName, String id, boolean parent) {
        if (modelName == null) {
            for (ActiveModel model : models.values())
                model.setTint(color, id, parent);
            return;
        }

        for (String name : models.keySet())
            if (modelName.equalsIgnoreCase(name))
                models.get(name).setTint(color, id, parent);
    }

    @Override
    public void setEnchant(boolean enchanted, String modelName, String id, boolean parent) {
        if (modelName == null) {
            for (ActiveModel model : models.values())
                model.setEnchant(enchanted, id, parent);
            return;
        }

        for (String name : models.keySet())
            if (modelName.equalsIgnoreCase(name))
                models.get(name).setEnchant(enchanted, id, parent);
    }

    @Override
    public void hurt() {
        hurtTick = 9;
    }

    /**
     * Only a change of the flag pushes a state: setWalking(true) twice sends WALK once.
     */
    @Override
    public void setWalking(boolean toggle) {
        if (toggle) {
            if (!moveEventFired) {
                moveEventFired = true;
                for (ActiveModel model : models.values())
                    model.setState(ActiveModel.ModelState.WALK);
            }
        } else {
            if (moveEventFired) {
                moveEventFired = false;
                for (ActiveModel model : models.values())
                    model.setState(ActiveModel.ModelState.IDLE);
            }
        }
    }

    /**
     * Same edge trigger as setWalking: true sends JUMP, false sends LAND, and repeating the
     * current value returns early.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setJumping(boolean toggle) {
        if (jumpEventFired == toggle)
            return;
        this.jumpEventFired = toggle;
        if (jumpEventFired) {
            for (ActiveModel model : models.values())
                model.setState(ActiveModel.ModelState.JUMP);
        } else {
            for (ActiveModel model : models.values())
                model.setState(ActiveModel.ModelState.LAND);
        }
    }

    /**
     * A range of zero or less shows the models to every online player; otherwise only players
     * among the base entity's nearby entities within range on each axis are added.
     */
    @Override
    public void detectPlayers() {
        double range = ModelEngineAPI.api.getConfigManager().detectionRange;

        if (range <= 0) {
            for (Player player : Bukkit.getOnlinePlayers())
                addPlayer(player);
        } else {
            for (Entity near : getEntity().getNearbyEntities(range, range, range))
                if (near instanceof Player)
                    addPlayer((Player) near);
        }
    }

    @Override
    public void lockPitch(boolean lock) {
        isPitchLocked = lock;
    }

    @Override
    public void lockYaw(boolean lock) {
        isYawLocked = lock;
    }

    /**
     * Applies only to a living entity whose base is a Bukkit Entity; any other entity ignores the
     * call and stepHeight keeps its value.
     */
    @Override
    public void setStepHeight(double step) {
        if (entity.isLivingEntity() && entity.getBase() instanceof Entity) {
            ModelEngineAPI.api.getNMSUtils().setStepHeight((Entity) entity.getBase(), step);
            stepHeight = (float) step;
        }
    }

    @Override
    public void registerSubHitbox(UUID uuid) {
        subHitboxes.add(uuid);
    }

    @Override
    public void setLastSubHitbox(String id) {
        lastSubHitbox = id;
    }

    @Override
    public BaseEntity<?> getEntity() {
        return entity;
    }

    /**
     * Returns false, changing nothing, when a model with the same id ignoring case is present. The
     * owner is set before generatePartEntities runs, the blueprint's size replaces any override,
     * and the mount and nametag handlers are set to this model's seats and tags, so the most
     * recently added model supplies them. WALK or IDLE is set before SPAWN, so SPAWN is the last
     * state requested before the model is shown to players already in range.
     */
    @SuppressWarnings("all")
    @Override
    public boolean addActiveModel(ActiveModel activeModel) {

        for (String model : models.keySet())
            if (model.equalsIgnoreCase(activeModel.getModelId()))
                return false;

        activeModel.setModeledEntity(this);
        activeModel.generatePartEntities();

        models.put(activeModel.getModelId(), activeModel);

        ModelBlueprint blueprint = activeModel.getBlueprint();
        width = blueprint.getBoundingBoxWidth();
        height = blueprint.getBoundingBoxHeight();
        eye = blueprint.getEyeHeight();

        getMountHandler().setDriverSeat(activeModel.getMountEntity());
        getMountHandler().setPassengerSeats(activeModel.getPassengerEntities());
        getNametagHandler().setNametags(activeModel.getNametagEntities());

        activeModel.setState(isWalking() ? ActiveModel.ModelState.WALK : ActiveModel.ModelState.IDLE);
        activeModel.setState(ActiveModel.ModelState.SPAWN);

        // Update hitbox
        getEntity().setEntitySize(width, height, eye);
        // Teleport all the parts into the right place
        tick();

        for (Player player : players.getPlayerInRange())
            activeModel.showModel(player);
        return true;
    }

    @Override
    public ActiveModel getActiveModel(String modelId) {
        return models.get(modelId);
    }

    @Override
    public Map<String, ActiveModel> getAllActiveModel() {
        return models;
    }

    @Override
    public List<Player> getPlayerInRange() {
        return players.getPlayerInRange();
    }

    @Override
    public double getBodyAngle() {
        return bodyAngle;
    }

    /**
     * With no width set, the base is cast to Entity, so the base must be a Bukkit Entity in that
     * case.
     */
    @Override
    public float getWidth() {
        return width != 0 ? width : (float) ((Entity) entity.getBase()).getWidth();
    }

    @Override
    public float getHeight() {
        return height != 0 ? height : (float) ((Entity) entity.getBase()).getHeight();
    }

    /**
     * Falls back only for a LivingEntity base; any other base with no eye set gives 0.
     */
    @Override
    public float getEye() {
        if (eye == 0 && entity.getBase() instanceof LivingEntity)
            return (float) ((LivingEntity) entity.getBase()).getEyeHeight();
        return eye;
    }

    @Override
    public float getStepHeight() {
        return stepHeight;
    }

    @Override
    public WrapperRangeManager getRangeManager() {
        return players;
    }

    @Override
    public boolean isIdle() {
        return !moveEventFired;
    }

    @Override
    public boolean isWalking() {
        return moveEventFired;
    }

    @Override
    @Deprecated
    public boolean isFalling() {
        return false;
    }

    @Override
    @Deprecated
    public boolean isLand() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return isInvisible;
    }

    @Override
    public int getHurtTick() {
        return hurtTick;
    }

    @Override
    public boolean isPitchLocked() {
        return isPitchLocked;
    }

    @Override
    public boolean isYawLocked() {
        return isYawLocked;
    }

    @Override
    public List<UUID> getSubHitboxes() {
        return subHitboxes;
    }

    @Override
    public String getLastSubHitbox() {
        return lastSubHitbox;
    }

    /**
     * Fixed query id shared by all instances.
     */
    @Override
    public String getQueryID() {
        return "entity";
    }

    protected void showModel(Player player) {
        for (ActiveModel model : models.values())
            model.showModel(player);
    }

    protected void hideModel(Player player) {
        for (ActiveModel model : models.values())
            model.hideModel(player);
    }
}
