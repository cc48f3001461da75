/*
 * Handles a player's use-entity packet, with support for model sub-hitboxes. After the early
 * checks, an entity for which the model ticker returns a sub-hitbox is swapped for the entity it
 * relays to, while backup keeps the entity the packet named. A distance check against backup gates
 * the rest. The packet's handler callbacks then pick one of three paths: a plain interaction, an
 * interaction at a position, or the no-argument path that acts on backup or disconnects. Plain and
 * positioned interactions call a Bukkit event first, and resend entity state when the event is
 * cancelled or the held item changes.
 */
package com.peldalio.modelengine.nms.v1_20_R3.network.interact;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.math.TMath;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PlayerConnectionUtils;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.EnumHand;
import net.minecraft.world.EnumInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityExperienceOrb;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.projectile.EntityArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.slf4j.Logger;

public class PatchedInteractHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void handleInteract(PacketPlayInUseEntity packet, PacketListenerPlayIn listener) {
        // Only PlayerConnection listeners are handled; any other listener type makes the call do
        // nothing.
        if (!(listener instanceof PlayerConnection conn))
            return;

        PlayerConnectionUtils
                .a(packet, conn, conn.p().z());
        EntityPlayer entityplayer = conn.p();
        CraftPlayer player = entityplayer.getBukkitEntity();
        // With assertions disabled this check does not run, so a null from cL() would instead fail
        // on the next line.
        assert entityplayer.cL() != null;
        CraftServer server = entityplayer.cL().server_9;

        if (entityplayer.eY())
            return;

        WorldServer worldserver = entityplayer.z();
        Entity entity = packet.a(worldserver);

        // Targeting the player's own entity disconnects the connection, unless P_() is true for
        // the player.
        if (entity == entityplayer && !entityplayer.P_()) {
            conn.disconnect("Cannot interact with self!");
            return;
        }

        // These two calls come before the null check, so they run even when the packet names no
        // entity found in the world.
        entityplayer.G();
        entityplayer.f(packet.a());
        if (entity == null)
            return;

        // backup keeps the entity the packet resolved to, while entity may become the relay
        // target. The distance check, onRealInteract and the no-argument path use backup; events
        // and interactions use the relay.
        Entity backup = entity;
        // Sub-hitboxes relay the interaction to the entity they belong to
        SubHitbox hitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.cw());
        // The relay replaces the target only when it exists in this world and is not the
        // interacting player. Otherwise the sub-hitbox entity stays the target, and a(EnumHand)
        // then treats the interaction as fake.
        if (hitbox != null) {
            var interactEntity = worldserver.a(hitbox.getSubHitboxEntity().getRelayed().getEntityId());
            if (interactEntity != null && interactEntity != entityplayer)
                entity = interactEntity;
        }

        // This check runs on the possibly relayed target, whereas canInteract below measures
        // against backup.
        if (!worldserver.D_().a(entity.dm()))
            return;

        if (!canInteract(entityplayer, backup))
            return;

        // A final copy is needed because the anonymous handler captures it.
        Entity finalEntity = entity;
        // The handler passed here supplies three callbacks: a(hand), a(hand, position) and a().
        packet.a(new PacketPlayInUseEntity.c() {
            // Shared body of the two interaction callbacks. The held stack, triggerLeashUpdate and
            // origItem are read before the event is called, so the checks after it can see whether
            // a listener cancelled it or the held item changed. Each resync block below fires on
            // that condition, and the action itself runs only when the event was not cancelled.
            private void performInteraction(EnumHand enumhand, PatchedInteractHandler.EntityInteraction playerAction, PlayerInteractEntityEvent event) {
                ItemStack itemstack = entityplayer.b(enumhand).p();
                ItemStack stack = entityplayer.b(enumhand);
                boolean triggerLeashUpdate = stack != null && stack.d() == Items.uD && finalEntity instanceof EntityInsentient;
                Item origItem = entityplayer.fS().f() == null ? null : entityplayer.fS().f().d();

                server.getPluginManager().callEvent(event);

                // Applies to a Bucketable living entity when the original item's k() is Items.qw.
                // In that case a spawn packet for the entity is sent if the event was cancelled or
                // that item is no longer held.
                if (finalEntity instanceof Bucketable && finalEntity instanceof EntityLiving &&
                        origItem != null && origItem.k() == Items.qw &&
                        (event.isCancelled() || entityplayer.fS().f() == null || entityplayer.fS().f().d() != origItem)) {
                    conn.b(new PacketPlayOutSpawnEntity(finalEntity));
                    entityplayer.bS.b();
                }

                if (triggerLeashUpdate && (event.isCancelled() || entityplayer.fS().f() == null || entityplayer.fS().f().d() != origItem)) {
                    conn.b(new PacketPlayOutAttachEntity(finalEntity, ((EntityInsentient) finalEntity).fT()));
                }

                // On the same condition, finalEntity.an().refresh(entityplayer) is called. An
                // Allay also gets an equipment packet listing every slot in EnumItemSlot order.
                if (event.isCancelled() || entityplayer.fS().f() == null || entityplayer.fS().f().d() != origItem) {
                    finalEntity.an().refresh(entityplayer);
                    if (finalEntity instanceof Allay) {
                        conn.b(new PacketPlayOutEntityEquipment(
                                finalEntity.aj(),
                                Arrays.stream(EnumItemSlot.values())
                                        .map(slot -> Pair.of(slot, ((EntityLiving)finalEntity).c(slot).p()))
                                        .collect(Collectors.toList())
                        ));
                        entityplayer.bS.b();
                    }
                }

                if (!event.isCancelled()) {
                    EnumInteractionResult enuminteractionresult = playerAction.run(entityplayer, finalEntity, enumhand);

                    if (stack != null && !stack.b() && stack.L() <= -1) {
                        entityplayer.bS.b();
                    }

                    // The criterion trigger receives itemstack, which was taken from the hand
                    // before the event, not the stack as it is after the action.
                    if (enuminteractionresult.a()) {
                        CriterionTriggers.R.a(entityplayer, itemstack, finalEntity);
                        if (enuminteractionresult.b()) {
                            entityplayer.a(enumhand, true);
                        }
                    }
                }
            }

            @Override
            public void a(EnumHand enumhand) {
                // A target that is still a SubHitboxEntity means no relay was applied. It only
                // gets onFakeInteract with the mapped slot; no event or action follows.
                if (finalEntity instanceof SubHitboxEntity entity) {
                    entity.onFakeInteract(player, enumhand == EnumHand.a ? org.bukkit.inventory.EquipmentSlot.HAND : org.bukkit.inventory.EquipmentSlot.OFF_HAND);
                    return;
                }

                // When the relay succeeded, the hitbox that was hit is told through
                // onRealInteract. The normal interaction then runs against the relayed entity.
                if (backup instanceof SubHitboxEntity entity) {
                    entity.onRealInteract(player, enumhand == EnumHand.a ? org.bukkit.inventory.EquipmentSlot.HAND : org.bukkit.inventory.EquipmentSlot.OFF_HAND);
                }

                this.performInteraction(enumhand, EntityHuman::a, new PlayerInteractEntityEvent(player, finalEntity.getBukkitEntity(),(enumhand == EnumHand.b) ? org.bukkit.inventory.EquipmentSlot.OFF_HAND : org.bukkit.inventory.EquipmentSlot.HAND));
            }

            @Override
            public void a(EnumHand enumhand, Vec3D vec3d) {
                // Positioned interactions on an unrelayed sub-hitbox are dropped without any
                // callback or event.
                if (finalEntity instanceof SubHitboxEntity) return;

                // The position is passed to the entity's a call. It also goes to the event as a
                // Bukkit Vector built from its c, d and e fields.
                this.performInteraction(enumhand, (entityhuman, entity, interactHand) -> entity.a(entityhuman, vec3d, interactHand),
                        new PlayerInteractAtEntityEvent(player, finalEntity.getBukkitEntity(), new Vector(vec3d.c, vec3d.d, vec3d.e), (enumhand == EnumHand.b) ? org.bukkit.inventory.EquipmentSlot.OFF_HAND : org.bukkit.inventory.EquipmentSlot.HAND));
            }

            @Override
            public void a() {
                // Acts on backup, the entity originally hit, not on the relay. Item entities,
                // experience orbs, arrows, and the player itself (unless P_() is true) take the
                // else branch, which disconnects with the invalid-entity message and logs a
                // warning.
                if (!(backup instanceof EntityItem) && !(backup instanceof EntityExperienceOrb) && !(backup instanceof EntityArrow) && (backup != entityplayer || entityplayer.P_())) {
                    ItemStack itemstack = entityplayer.eT();
                    entityplayer.d(backup);
                    if (!itemstack.b() && itemstack.L() <= -1) {
                        entityplayer.bS.b();
                    }
                } else {
                    conn.disconnect(
                            CraftChatMessage.fromComponent(IChatBaseComponent.c("multiplayer.disconnect.invalid_entity_attacked")));
                    PatchedInteractHandler.LOGGER.warn("Player {} tried to attack an invalid entity", entityplayer.ad().getString());
                }
            }
        });
    }

    /**
     * Measures, per axis, how far the origin vector lies beyond half of the box's b(), c() and d()
     * values, clamping at zero. It accepts when the squared length is under 36, that is under 6,
     * without taking a square root. Example: origin (5, 0.5, 0) with b(), c() and d() all 2 gives
     * (4, 0, 0), squared length 16, accepted; origin (8, 0, 0) gives 49, rejected.
     */
    private static boolean canInteract(EntityPlayer handle, Entity entity) {
        AxisAlignedBB boundingBox = entity.cH();

        Vec3D look = handle.br();
        Vec3D origin = look.d(boundingBox.f());

        Vector dir = new Vector(Math.max(Math.abs(origin.c) - boundingBox.b() / 2, 0), Math.max(Math.abs(origin.d) - boundingBox.c() / 2, 0), Math.max(Math.abs(origin.e) - boundingBox.d() / 2, 0));
        return dir.lengthSquared() < 36;
    }

    private static boolean canInteractDir(EntityPlayer handle, Entity entity) {
        AxisAlignedBB boundingBox = entity.cH();

        Vector origin = new Vector(handle.dr(), handle.dv(), handle.dx());
        Vector direction = getDirection(handle);
        org.bukkit.util.BoundingBox box = new org.bukkit.util.BoundingBox(boundingBox.a, boundingBox.b, boundingBox.c, boundingBox.d, boundingBox.e, boundingBox.f);

        return TMath.isBoundingBoxWithinDistance(origin, direction, box, 6);
    }

    /**
     * Turns the two rotation values, taken in degrees, into a unit vector. y is -sin(rotY), and
     * the horizontal length cos(rotY) is split as x = -sin(rotX) and z = cos(rotX). Example: rotX
     * = 0 and rotY = 0 give (0, 0, 1); rotY = 90 gives about (0, -1, 0).
     */
    private static Vector getDirection(EntityPlayer handle) {
        Vector vector = new Vector();

        double rotX = handle.cp();
        double rotY = handle.dE();
        vector.setY(-Math.sin(Math.toRadians(rotY)));

        double xz = Math.cos(Math.toRadians(rotY));
        vector.setX(-xz * Math.sin(Math.toRadians(rotX)));
        vector.setZ(xz * Math.cos(Math.toRadians(rotX)));

        return vector;
    }

    /**
     * Lets performInteraction run either EntityHuman::a for plain interactions or a lambda that
     * passes the position for positioned ones.
     */
    @FunctionalInterface
    private interface EntityInteraction {

        EnumInteractionResult run(EntityPlayer entityhuman, Entity entity, EnumHand enumhand);
    }
}
