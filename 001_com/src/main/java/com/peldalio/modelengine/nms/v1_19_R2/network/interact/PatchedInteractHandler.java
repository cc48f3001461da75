/*
 * Handles a player's entity-use packet on the server. It resolves the targeted entity and, when
 * that entity is a model sub-hitbox, swaps in the model's base entity. After a distance check it
 * hands the packet an anonymous callback whose three methods (hand only, hand plus position, no
 * arguments) fire Bukkit events, notify sub-hitbox entities and run the entity interaction.
 * Cancelled or item-changing interactions are followed by packets that resend entity state to the
 * player. The private helpers compute the reach test and a look direction from two rotation
 * values.
 */
package com.peldalio.modelengine.nms.v1_19_R2.network.interact;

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

import org.bukkit.craftbukkit.v1_19_R2.CraftServer;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.slf4j.Logger;

public class PatchedInteractHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    @FunctionalInterface
    private interface EntityInteraction {
        EnumInteractionResult run(EntityPlayer player, Entity entity, EnumHand hand);
    }
    /**
     * Called from ServerboundInteractPacketWrapper.a(listener) in place of the normal packet
     * handling.
     */
    public static void handleInteract(PacketPlayInUseEntity interactPacket, PacketListenerPlayIn listener) {
        // Any listener that is not a PlayerConnection is ignored with no effect.
        if (!(listener instanceof PlayerConnection connection)) {
            return;
        }
        PacketPlayInUseEntity packetplayinuseentity = interactPacket;

        PlayerConnectionUtils.a((Packet) packetplayinuseentity, connection, (WorldServer) connection.e().y());
        EntityPlayer player = connection.e();

        CraftPlayer craftPlayer = player.getBukkitEntity();
        // The assert only runs with assertions enabled; otherwise a null here fails on the next
        // line.
        assert player.cI() != null;
        CraftServer craftServer = player.cI().server;

        if (player.eK()) {
            return;
        } else {
            final WorldServer worldserver = player.y();
            // For a ServerboundInteractPacketWrapper this resolves the wrapper's relayedId, not
            // the id in the packet bytes.
            final Entity hitboxEntity = packetplayinuseentity.a(worldserver);

            // Targeting oneself disconnects the player unless player.B_() holds.
            if (hitboxEntity == player && !player.B_()) {
                connection.disconnect("Cannot interact with self!");
                return;
            } else {
                player.D();
                player.f(packetplayinuseentity.b());
                // A null target returns only after the two calls above have already run.
                if (hitboxEntity == null) {
                    return;
                }

                // Interactions with a sub-hitbox are relayed to the model's base entity
                Entity relayedEntity = hitboxEntity;
                SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(hitboxEntity.cs());
                if (subHitbox != null) {
                    int modelEntityId = subHitbox.getSubHitboxEntity().getRelayed().getEntityId();
                    final Entity e = worldserver.a(modelEntityId);
                    if (e != null && e != player) {
                        relayedEntity = e;
                    }
                }

                // This check uses the relayed entity, while the distance check below uses the
                // entity that was clicked.
                if (!worldserver.q_().a(relayedEntity.df())) {
                    return;
                } else {
                    // Example: a hitbox within reach passes here even if the base entity it relays
                    // to is farther away.
                    if (!canInteract(player, hitboxEntity)) {
                        return;
                    }

                    // Effectively final copy needed for capture by the anonymous class below.
                    Entity finalEntity = relayedEntity;
                    // For the wrapper this delegates to the original packet, so the original's
                    // action decides which callback runs.
                    packetplayinuseentity.a(new PacketPlayInUseEntity.c() {
                        private void performInteraction(EnumHand enumhand, EntityInteraction interaction, PlayerInteractEntityEvent event) {
                            // Both values are read before the event fires so the item can be
                            // compared afterwards.
                            ItemStack itemstack = player.b(enumhand).o();
                            ItemStack itemInHand = player.b(enumhand);
                            boolean triggerLeashUpdate = itemInHand != null && itemInHand.c() == Items.to && finalEntity instanceof EntityInsentient;
                            Item origItem = player.fE().f() == null ? null : player.fE().f().c();

                            craftServer.getPluginManager().callEvent(event);

                            // Sends a spawn packet for the entity when it is a Bucketable living
                            // entity, origItem.l() matches Items.pk, and the event was cancelled
                            // or the item from player.fE().f() is now null or differs from
                            // origItem.
                            if ((finalEntity instanceof Bucketable && (Object) finalEntity instanceof EntityLiving && origItem != null && origItem.l() == Items.pk) && (event.isCancelled() || player.fE().f() == null || player.fE().f().c() != origItem)) {
                                connection.a((Packet<?>) new PacketPlayOutSpawnEntity(finalEntity));
                                player.bU.b();
                            }

                            // Resends the attach state when triggerLeashUpdate held and the same
                            // cancelled-or-item-changed condition is met.
                            if (triggerLeashUpdate && (event.isCancelled() || player.fE().f() == null || player.fE().f().c() != origItem)) {
                                connection.a((Packet<?>) new PacketPlayOutAttachEntity(finalEntity, ((EntityInsentient) finalEntity).fD()));
                            }
                            if (event.isCancelled() || player.fE().f() == null || player.fE().f().c() != origItem) {
                                finalEntity.al().refresh(player);
                                if (finalEntity instanceof Allay) {
                                    // For an Allay the equipment of every EnumItemSlot is sent to
                                    // this player.
                                    connection.a((Packet<?>) new PacketPlayOutEntityEquipment(finalEntity.ah(), Arrays.stream(EnumItemSlot.values()).map((slot) -> Pair.of(slot, ((EntityLiving) (Object) finalEntity).c(slot).o())).collect(Collectors.toList())));
                                    player.bU.b();
                                }
                            }

                            if (!event.isCancelled()) {
                                // The interaction runs only when no plugin cancelled the event.
                                EnumInteractionResult enuminteractionresult = interaction.run(player, finalEntity, enumhand);

                                if (itemInHand != null && !itemInHand.b() && itemInHand.K() <= -1) {
                                    player.bU.b();
                                }

                                // The criterion trigger fires only when result.a() holds, and
                                // player.a(hand, true) only when result.b() also holds.
                                if (enuminteractionresult.a()) {
                                    CriterionTriggers.Q.a(player, itemstack, finalEntity);
                                    if (enuminteractionresult.b()) {
                                        player.a(enumhand, true);
                                    }
                                }
                            }
                        }

                        public void a(EnumHand enumhand) {
                            // A target still being a SubHitboxEntity means no relay took place:
                            // the hitbox gets a fake interaction and no Bukkit event fires.
                            if (finalEntity instanceof SubHitboxEntity hitbox) {
                                hitbox.onFakeInteract(craftPlayer, enumhand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                                return;
                            } else if (hitboxEntity instanceof SubHitboxEntity hitbox) {
                                hitbox.onRealInteract(craftPlayer, enumhand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                            }
                            // The event maps EnumHand.b to OFF_HAND and everything else to HAND,
                            // whereas the lines above test EnumHand.a for HAND.
                            this.performInteraction(enumhand, EntityHuman::a, new PlayerInteractEntityEvent(craftPlayer, finalEntity.getBukkitEntity(), enumhand == EnumHand.b ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                        }

                        public void a(EnumHand enumhand, Vec3D vec3d) {
                            // Positional interactions on an unrelayed SubHitboxEntity are dropped
                            // without an event.
                            if (finalEntity instanceof SubHitboxEntity) {
                                return;
                            }
                            this.performInteraction(enumhand, (entityplayer, entity, interactHand) -> {
                                return entity.a(entityplayer, vec3d, interactHand);
                            }, new PlayerInteractAtEntityEvent(craftPlayer, finalEntity.getBukkitEntity(), new org.bukkit.util.Vector(vec3d.c, vec3d.d, vec3d.e), enumhand == EnumHand.b ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                        }

                        public void a() {
                            // Uses the clicked entity, not the relayed one; items, experience orbs
                            // and arrows, or oneself unless player.B_() holds, lead to a
                            // disconnect.
                            if (!(hitboxEntity instanceof EntityItem) && !(hitboxEntity instanceof EntityExperienceOrb) && !(hitboxEntity instanceof EntityArrow) && (hitboxEntity != player || player.B_())) {
                                ItemStack itemInHand = player.eF();
                                player.d(hitboxEntity);
                                // Same post-action check on the held item as in
                                // performInteraction.
                                if (!itemInHand.b() && itemInHand.K() <= -1) {
                                    player.bU.b();
                                }
                            } else {
                                connection.disconnect(CraftChatMessage.fromComponent(IChatBaseComponent.c("multiplayer.disconnect.invalid_entity_attacked")));
                                PatchedInteractHandler.LOGGER.warn("Player {} tried to attack an invalid entity", player.aa().getString());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Each axis gap is max(|delta| − half the box value for that axis, 0). Example: delta x 5 with
     * box value 1 gives 4.5, and with zero gaps on y and z the squared length is 20.25 < 36, so
     * the check passes; delta x 7 gives 6.5² = 42.25 and fails.
     */
    private static boolean canInteract(EntityPlayer player, Entity entity) {
        AxisAlignedBB aabb = entity.cD();

        Vec3D delta = player.bm().d(aabb.f());

        Vector closest = new Vector(
                Math.max(Math.abs(delta.c) - aabb.b() / 2, 0),
                Math.max(Math.abs(delta.d) - aabb.c() / 2, 0),
                Math.max(Math.abs(delta.e) - aabb.d() / 2, 0)
        );
        // Comparing squared lengths against 36 is a distance limit of 6 without a square root.
        return closest.lengthSquared() < 36;
    }

    private static boolean canInteractDir(EntityPlayer player, Entity entity) {
        AxisAlignedBB aabb = entity.cD();

        // Passes dk(), do_() and dq() as the origin, the vector from getDirection and the box,
        // with 6 as the distance limit.
        return TMath.isBoundingBoxWithinDistance(new Vector(player.dk(), player.do_(), player.dq()), getDirection(player), new BoundingBox(aabb.a, aabb.b, aabb.c, aabb.d, aabb.e, aabb.f), 6);
    }

    /**
     * Builds a unit vector from two angles in degrees: y = −sin(rotY), x = −cos(rotY)·sin(rotX), z
     * = cos(rotY)·cos(rotX). Example: rotX 0 and rotY 0 give (0, 0, 1); rotY 90 gives roughly (0,
     * −1, 0).
     */
    private static Vector getDirection(EntityPlayer player) {
        Vector vector = new Vector();
        double rotX = player.ck();
        double rotY = player.dx();
        vector.setY(-Math.sin(Math.toRadians(rotY)));
        double xz = Math.cos(Math.toRadians(rotY));
        vector.setX(-xz * Math.sin(Math.toRadians(rotX)));
        vector.setZ(xz * Math.cos(Math.toRadians(rotX)));
        return vector;
    }
}
