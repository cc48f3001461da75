/*
 * Declares the operations that model code performs on Bukkit players, entities and worlds. These
 * include sending spawn and despawn packets, replaying player attacks, interactions and arm
 * swings, adjusting entity size, visibility and step height, and reading per-axis position values.
 * Factory methods tie each new armor stand, name tag, mount or hitbox to a PartEntity parent, and
 * most of them also take an AnimationMode.
 */
package com.peldalio.modelengine.api.nms;

import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;
import com.peldalio.modelengine.api.model.armorstand.IHitbox;
import com.peldalio.modelengine.api.model.armorstand.IHitboxActionListener;
import com.peldalio.modelengine.api.model.armorstand.IMount;
import com.peldalio.modelengine.api.model.armorstand.INameTag;
import com.peldalio.modelengine.api.model.armorstand.WrapperArmorStand;
import com.peldalio.modelengine.api.util.ConfigManager;
import com.peldalio.modelengine.api.util.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.vfx.VFXEntity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public interface NMSUtils {

    void init();

    void injectPlayer(Player player);

    void removePlayer(Player player);

    void setEntitySize(Entity target, float width, float height, float eyeHeight);

    void sendSpawnPacket(ModeledEntity target);

    /**
     * Java chooses among these overloads by the argument's declared type at compile time, not by
     * its runtime type.
     */
    void sendSpawnPacket(Entity target);

    void sendDespawnPacket(ModeledEntity target);

    void sendDespawnPacket(VFXEntity target);

    void sendDespawnPacket(Entity target);

    void sendPlayerSpawnPacket(ModeledEntity source);

    void sendPlayerDespawnPacket(ModeledEntity source);

    void playerAttackEntity(Player source, Entity target);

    void playerInteractEntity(Player source, Entity target, EquipmentSlot hand);

    void playerSwingArm(Player source, EquipmentSlot hand);

    /**
     * The deprecation marker makes the compiler warn on each call.
     */
    @Deprecated
    void setEntityPosition(Entity target, double x, double y, double z, double yaw, double pitch);

    void setInvisible(Entity target, boolean value);

    @Deprecated
    void forceTeleport(ModeledEntity model, Entity target);

    void setStepHeight(Entity source, double height);

    /**
     * The three axes are read through separate getters rather than returned together as one
     * location.
     */
    double getLastX(Entity source);

    double getLastY(Entity source);

    double getLastZ(Entity source);

    double getWantedX(Entity source);

    double getWantedY(Entity source);

    double getWantedZ(Entity source);

    boolean isDead(Entity source);

    /**
     * Unlike the other bone-related factories, the VFX factory takes no location.
     */
    WrapperArmorStand createBoneArmorStand(Location location, PartEntity parent, ConfigManager.AnimationMode animationMode);

    WrapperArmorStand createVFXArmorStand(VFXEntity parent, ConfigManager.AnimationMode animationMode);

    INameTag createNameTagArmorStand(Location location, PartEntity parent, ConfigManager.AnimationMode animationMode);

    IMount createMountArmorStand(Location location, PartEntity parent, ConfigManager.AnimationMode animationMode);

    /**
     * Only x and z offsets are accepted, with no y offset, and the listener is fixed when the
     * hitbox is created.
     */
    IHitbox createSubHitbox(Location location, PartEntity parent, IHitboxActionListener listener, float xOff, float zOff, float scale);

    OrientedBoundingBox getOrientedBoundingBox(Entity target);

    WrapperMoveController overrideMoveController(ModeledEntity target);

    WrapperLookController overrideLookController(ModeledEntity target);

    WrapperRangeManager wrapRangeManager(ModeledEntity target);

    /**
     * The int range here and setRenderDistance's argument share one type, so either can set the
     * distance.
     */
    WrapperRangeManager wrapRangeManager(World world, int range);
}
