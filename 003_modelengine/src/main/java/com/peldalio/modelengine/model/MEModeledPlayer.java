/*
 * Wraps a player as a modeled entity. Each tick it detects death, decides whether the player
 * walked since the last tick, derives a body angle from the movement, ticks every attached model
 * and counts down the hurt timer. Its return value tells the caller whether to keep the entity:
 * false once the player is offline, or once death has started and every model's death animation is
 * done. Mounts and nametags use empty handlers. getValue feeds health and speed numbers to
 * animation queries by name.
 */
package com.peldalio.modelengine.model;

import com.peldalio.modelengine.api.animation.Query;
import com.peldalio.modelengine.api.model.AbstractModeledEntity;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.base.BukkitPlayer;
import com.peldalio.modelengine.api.model.mount.handler.EmptyMountHandler;
import com.peldalio.modelengine.api.model.mount.handler.IMountHandler;
import com.peldalio.modelengine.api.model.nametag.EmptyNametagHandler;
import com.peldalio.modelengine.api.model.nametag.INametagHandler;
import com.peldalio.modelengine.api.nms.WrapperRangeManager;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MEModeledPlayer extends AbstractModeledEntity {

    private final BukkitPlayer player;

    private final Query queries = new Query(this);

    private final IMountHandler mountHandler = new EmptyMountHandler();
    private final INametagHandler nametagHandler = new EmptyNametagHandler();
    private Location prevLoc;
    private boolean viewSelf = false;

    private final boolean isInit;

    public MEModeledPlayer(BukkitPlayer entity) {
        super(entity);
        player = entity;
        prevLoc = entity.getLocation();
        isInit = true;

    }

    @Override
    public void removeModel(String modelId) {
        super.removeModel(modelId);
    }

    @Override
    public void setInvisible(boolean invisible) {
        // Making the player invisible applies the shared invisibility effect and sends a despawn
        // packet; making it visible removes the effect and sends a spawn packet.
        isInvisible = invisible;
        if (invisible) {
            getEntity().addPotionEffect(AbstractModeledEntity.invisible);
            player.sendDespawnPacket(this);
        } else {
            getEntity().removePotionEffect(PotionEffectType.INVISIBILITY);
            player.sendSpawnPacket(this);
        }
    }

    @Override
    public boolean addActiveModel(ActiveModel model) {
        // Model ids are compared ignoring case, so adding "Dragon" while "dragon" is attached
        // fails with false.
        for (String modelId : this.models.keySet()) {
            if (modelId.equalsIgnoreCase(model.getModelId())) {
                return false;
            }
        }
        model.setModeledEntity(this);
        // Parts are built before the model is stored, so the players in range can be shown it
        // straight away; the initial state then depends on whether the player is walking.
        model.generatePartEntities();
        if (model.getMountEntity() != null && model.getMountEntity() instanceof PartEntity) {
            ((PartEntity) model.getMountEntity()).clearModel();
        }
        this.models.put(model.getModelId(), model);
        for (Player player : this.getPlayerInRange()) {
            model.showModel(player);
        }
        model.setState(isWalking() ? ActiveModel.ModelState.WALK : ActiveModel.ModelState.IDLE);
        return true;
    }

    @Override
    public List<Player> getPlayerInRange() {
        if (!viewSelf)
            return super.getPlayerInRange();
        // With viewSelf on, the owner is added to the list from the superclass, which must
        // therefore be mutable.
        List<Player> players = super.getPlayerInRange();
        players.add(player.getPlayer());
        return players;
    }

    @Override
    public IMountHandler getMountHandler() {
        return mountHandler;
    }

    @Override
    public INametagHandler getNametagHandler() {
        return nametagHandler;
    }

    @Override
    public WrapperRangeManager getRangeManager() {
        return players;
    }

    public boolean tick() {
        if (!isInit)
            return true;
        // After death, movement tracking stops, but the models keep ticking so the death animation
        // can play out.
        if (!deathState) {
            if (getEntity().isDead()) {
                for (ActiveModel model : models.values())
                    model.setState(ActiveModel.ModelState.DEATH);
                deathState = true;
            } else if (isWalking())
                bodyAngle = calBodyAngle();

            Location loc = getEntity().getLocation();
            // The player counts as walking only in the same world and with a squared move above
            // 0.002; for example, a 0.05-block step gives 0.0025 and counts. subtract changes
            // prevLoc, which is replaced on the next line.
            setWalking(loc.getWorld() == prevLoc.getWorld() && prevLoc.subtract(loc).lengthSquared() > 0.002);
            prevLoc = loc.clone();
        }

        for (ActiveModel model : models.values())
            model.tick();

        // Counts down to -1 and stays there until something sets hurtTick again.
        if (hurtTick >= 0)
            hurtTick--;

        return player.isOnline() && !(deathState && canRemove());
    }

    public void setViewSelf(boolean viewSelf) {
        this.viewSelf = viewSelf;
    }

    public boolean canViewSelf() {
        return this.viewSelf;
    }

    /**
     * Picks whichever of the move vector and its reverse lies closer to the horizontal facing.
     * Facing +Z with a move of (0,0,-0.2), the move distance squared is 0.64 and the reverse is
     * 1.44, so the reverse vector wins and the angle is atan2(0, 0.2) = 0: walking backward keeps
     * the body facing forward. A world change returns 0.
     */
    private double calBodyAngle() {
        if (getEntity().getLocation().getWorld() != prevLoc.getWorld())
            return 0.0;
        Vector moveVec = getEntity().getLocation().subtract(prevLoc).toVector();
        Vector reverseVec = moveVec.clone().multiply(-1);
        Vector norm = getEntity().getLocation().getDirection().setY(0).normalize();
        Vector moveDist = moveVec.clone().add(norm);
        Vector reverseDist = reverseVec.clone().add(norm);

        double moveLenSq = moveDist.lengthSquared();
        double reverseLenSq = reverseDist.lengthSquared();

        if (moveLenSq > reverseLenSq || Math.abs(reverseLenSq - moveLenSq) <= 0.05f)
            return Math.atan2(-moveVec.getX(), moveVec.getZ());
        return Math.atan2(-reverseVec.getX(), reverseVec.getZ());
    }

    private boolean canRemove() {
        for (ActiveModel model : models.values())
            if (!model.canRemove())
                return false;
        return true;
    }

    @Override
    public Query getQuery() {
        return queries;
    }

    /**
     * Returns 0 when ix is past the end of id or the key is unknown. "speed" gives the squared
     * horizontal velocity, while "speed_real" gives its square root.
     */
    @Override
    public double getValue(int ix, String[] id) {
        if (id.length <= ix)
            return 0.0;
        String key = id[ix].toLowerCase();
        switch (key) {
            case "health":
            case "hp":
                return getHealth();
            case "max_health":
            case "max_hp":
                return getMaxHealth();

            case "speed":
            case "walk_speed":
                return getWalkSpeedSquared();

            case "speed_real":
            case "walk_speed_real":
                return getWalkSpeed();
        }

        return 0;
    }

    /**
     * Zeroing Y leaves only horizontal motion; non-living entities report 0.
     */
    private double getWalkSpeedSquared() {
        if (!getEntity().isLivingEntity())
            return 0.0;
        return getEntity().getVelocity().setY(0).lengthSquared();
    }

    private double getWalkSpeed() {
        return Math.sqrt(getWalkSpeedSquared());
    }

    private double getHealth() {
        if (!getEntity().isLivingEntity())
            return 0.0;
        return getEntity().getHealth();
    }

    private double getMaxHealth() {
        if (!getEntity().isLivingEntity())
            return 0.0;
        return getEntity().getMaxHealth();
    }

}
