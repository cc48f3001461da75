/*
 * SubHitboxEntityImpl is a server-side entity tied to one model bone. Each tick it follows that
 * bone and forwards damage and interactions to the model's base entity. setBone must run before
 * initialize, because initialize returns early while hitboxBone is null and the tick method l()
 * does nothing until bone, relayed and initialized are all set. initialize chooses one of two
 * modes: OBB mode rebuilds an oriented box whenever the entity moves, and the other mode resizes
 * the entity and drives a ModelHitboxImpl. spawn, despawn and update only reach that
 * ModelHitboxImpl, so they do nothing until the non-OBB branch has created it.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.RaceConditionUtil;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_20_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_20_R1.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.world.WorldHandlerImpl;
import com.peldalio.modelengine.nms.v1_20_R1.world.phys.OBB;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntitySize;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;
import net.minecraft.world.level.material.EnumPistonReaction;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {

    private ModelBone bone;
    private SubHitbox hitboxBone;
    private ModelHitbox modelHitbox;
    private BaseEntity<?> relayed;
    private boolean isUsingOBB;
    private OBB obb;
    private OrientedBoundingBox obbInstance;
    /**
     * Final and updated in place with zero().add(), so the cached position keeps one instance and
     * is compared against each new position.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;
    /**
     * Set to half the hitbox height only in the non-OBB branch of initialize, so it stays 0 in OBB
     * mode; for example, a height of 2 gives 1.
     */
    private double yOffset = 0;
    private boolean initialized;
    /**
     * Set by removeSelf() and acted on at the next l() tick rather than right away.
     */
    private boolean removeSelf;

    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.av, world);
        this.d(true);
        this.e(true);
        this.fF();
    }

    @Override
    public void e(double x, double y, double z) {
        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }
        if (obb == null)
            return;
        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());
        if (TMath.isSimilar(location, newLoc) && rotation.equals(newRot) && lastYaw == newYaw)
            return;

        // The cache is updated before the box is built, so the next call compares against this
        // move.
        location.zero().add(newLoc);
        rotation = newRot;
        lastYaw = newYaw;
        super.p(x, y, z);
        // dg() is read after super.p(x, y, z) has run, and the bone's current rotation and yaw are
        // applied.
        OBB newObb = obb.makeOBBInstance(this.dg(), rotation, bone.getYaw());
        setOrientedBoundingBox(newObb);
        this.obbInstance = newObb.getBukkitOBB();
    }

    @Override
    protected boolean dZ() {
        return false;
    }

    @Override
    public void l() {
        if (bone == null || relayed == null || !initialized)
            return;

        // The removeSelf flag is checked before any movement, so a flagged entity is removed with
        // RemovalReason.b and gets no final move.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.b);
            despawn();
            return;
        }

        Vector targetLoc = getBonePosition();
        e(targetLoc.getX(), targetLoc.getY(), targetLoc.getZ());
        // Entities bound to the hitbox bone are moved to the same point every tick; the cast
        // assumes CraftBukkit entities.
        hitboxBone.getBoundEntities().values().forEach(entity -> {
            Entity handle = ((CraftEntity) entity).getHandle();
            handle.e(targetLoc.getX(), targetLoc.getY(), targetLoc.getZ());
            handle.n();
        });

        if (this.aL > 0)
            this.aL--;
        if (this.ak > 0)
            this.ak--;
        // Both removal paths call hitboxBone.onRemove() before a(...) and despawn(); this path
        // uses RemovalReason.a when es() is true or the relayed entity is dead.
        if (es() || this.relayed.isDead()) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.a);
            despawn();
            return;
        }
        if (this.ba > 0)
            this.ba--;
        else
            this.aZ = null;
        // a((EntityLiving) null) is called when ed().bs() is false, or when ag - bX exceeds 100.
        if (this.ed() != null) {
            if (!this.ed().bs())
                this.a((EntityLiving) null);
            else if (this.ag-this.bX > 100)
                a((EntityLiving) null);
        }
    }

    @Override
    public boolean bp() {
        return false;
    }

    @Override
    public Packet<PacketListenerPlayOut> S() {
        return null;
    }

    @Override
    public boolean dG() {
        return false;
    }

    /**
     * Calls Y() on the entity and always returns false, so no passenger is accepted.
     */
    protected boolean addPassenger(Entity entity) {
        entity.Y();
        return false;
    }

    @Override
    public EnumPistonReaction l_() {
        return EnumPistonReaction.d;
    }

    /**
     * Writes into the Entity field named by NMSFields.ENTITY_bb through reflection. An
     * IllegalAccessException is only printed, so the field keeps its old value while e() still
     * updates obbInstance.
     */
    protected void setOrientedBoundingBox(OBB value) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, value);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;
        relayed = bone.getActiveModel().getModeledEntity().getBase();
        ModelEngineAPI.getModelTicker().removeSubHitbox(ct());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if (hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        this.isUsingOBB = hitboxBone.isOBB();
        if (isUsingOBB) {
            this.rotation = hitboxBone.getRotation();
            this.lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            this.obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        } else {
            try {
                this.yOffset = hitbox.getHeight() / 2;
                // The entity size uses getMaxWidth() rather than getWidth().
                EntitySize entitySize = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, entitySize);
                this.a(entitySize.a(dg()));

                // The ModelHitboxImpl is created once and refreshed on every initialize call; it
                // passes ax as its uuid and reads positions from getBonePosition.
                if (modelHitbox == null)
                    modelHitbox = new ModelHitboxImpl(relayed, ax, hitboxBone::getHitbox, this::getBonePosition);
                modelHitbox.refresh();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        initialized = true;
    }

    @Override
    public int getEntityId() {
        return this.af();
    }

    @Override
    public UUID getUniqueId() {
        return this.ct();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        // Only runs inside a WorldServer. The position is set from the base entity's location
        // before the entity is added, and in OBB mode that call does nothing until initialize has
        // built obb.
        if (this.dI() instanceof WorldServer world) {
            Location loc = bone.getActiveModel().getModeledEntity().getBase().getLocation();
            e(loc.getX(), loc.getY(), loc.getZ());
            WorldHandlerImpl.addNewEntity(world, this);

            // The tracker is looked up by getEntityId() inside the callback passed to
            // RaceConditionUtil.wrapAll, and its range field is then set to 0 by reflection.
            RaceConditionUtil.wrapAll(() -> {
                PlayerChunkMap.EntityTracker tracker = world.k().a.K.get(getEntityId());
                try {
                    FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracker, 0);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }, 1L, 10);
        }
    }

    @Override
    public boolean a(DamageSource damagesource, float f) {
        // hitboxBone is told about the raw amount even when the multiplier later blocks the hit. A
        // multiplier at or below 0.00001, including a negative one, returns false without
        // notifying relayed. Otherwise the amount is scaled: f = 10 with a multiplier of 1.5
        // relays 15.
        hitboxBone.onHurt(new DamageSourceWrapper(damagesource), f);
        float multiplier = (float) hitboxBone.getDamageMultiplier();
        if (multiplier <= 0.00001)
            return false;
        return relayed.onHurt(new DamageSourceWrapper(damagesource), f*multiplier);
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot slot) {
        relayed.onInteract(player, slot);
    }

    @Override
    public void onRealInteract(Player player, EquipmentSlot slot) {
        hitboxBone.onInteract(player, slot);
    }

    @Override
    public void removeSelf() {
        removeSelf = true;
    }

    @Override
    public void spawn() {
        updateModelHitbox(ModelHitbox::spawn);
    }

    @Override
    public void spawn(Player player) {
        updateModelHitbox(m -> m.spawn(player));
    }

    @Override
    public void despawn() {
        updateModelHitbox(ModelHitbox::despawn);
    }

    @Override
    public void despawn(Player player) {
        updateModelHitbox(m -> m.despawn(player));
    }

    @Override
    public void update() {
        updateModelHitbox(ModelHitbox::update);
    }

    private void updateModelHitbox(Consumer<ModelHitbox> c) {
        if (modelHitbox != null)
            c.accept(modelHitbox);
    }

    @Override
    public ModelBone getBone() {
        return bone;
    }

    @Override
    public BaseEntity<?> getRelayed() {
        return relayed;
    }

    @Override
    public boolean isUsingOBB() {
        return isUsingOBB;
    }

    /**
     * Null until initialize has run in OBB mode.
     */
    public OBB getObb() {
        return obb;
    }

    @Override
    public OrientedBoundingBox getObbInstance() {
        return obbInstance;
    }

    @Override
    public double getYOffset() {
        return yOffset;
    }
}
