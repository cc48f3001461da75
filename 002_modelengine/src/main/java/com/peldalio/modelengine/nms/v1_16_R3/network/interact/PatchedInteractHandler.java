/*
 * Handles an incoming use-entity packet, sending interactions that land on a model's sub-hitbox
 * entity to the model's base entity instead. handleInteract first checks the sender: the player
 * must not be frozen, must not target itself, the target must be inside the world border, and
 * canInteract must find it in reach. For interact and interact-at actions it fires the Bukkit
 * interact event against the relayed entity. If the event is cancelled or the held item changes,
 * it resends client state. It then dispatches by action, calling the sub-hitbox callbacks where
 * they apply, and on a successful result fires the interaction criterion and may swing the hand.
 */
package com.peldalio.modelengine.nms.v1_16_R3.network.interact;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.math.TMath;

import java.util.Optional;

import net.minecraft.server.v1_16_R3.AxisAlignedBB;
import net.minecraft.server.v1_16_R3.ChatMessage;
import net.minecraft.server.v1_16_R3.CriterionTriggers;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityArrow;
import net.minecraft.server.v1_16_R3.EntityExperienceOrb;
import net.minecraft.server.v1_16_R3.EntityFish;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityItem;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EnumHand;
import net.minecraft.server.v1_16_R3.EnumInteractionResult;
import net.minecraft.server.v1_16_R3.Item;
import net.minecraft.server.v1_16_R3.ItemStack;
import net.minecraft.server.v1_16_R3.Items;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketListenerPlayIn;
import net.minecraft.server.v1_16_R3.PacketPlayInUseEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutAttachEntity;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.v1_16_R3.PlayerConnection;
import net.minecraft.server.v1_16_R3.PlayerConnectionUtils;
import net.minecraft.server.v1_16_R3.Vec3D;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class PatchedInteractHandler {
    /**
     * Used only to log the warning for an invalid attack target.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Runs as the packet's handling step, for the listener of a player connection; any other
     * listener kind is ignored.
     */
    public static void handleInteract(PacketPlayInUseEntity interactPacket, PacketListenerPlayIn listener) {
        if (!(listener instanceof PlayerConnection connection)) {
            return;
        }
        // Called before any state is read, so the rest of the method runs against the player's
        // world on the server thread.
        PlayerConnectionUtils.ensureMainThread(interactPacket, connection, connection.player.getWorldServer());
        EntityPlayer player = connection.player;
        if (player.isFrozen()) {
            return;
        }

        WorldServer worldServer = player.getWorldServer();
        if (worldServer == null) {
            return;
        }
        CraftPlayer craftPlayer = player.getBukkitEntity();
        CraftServer craftServer = worldServer.getServer();
        // For a ServerboundInteractPacketWrapper, this resolves the wrapper's relayed id, not the
        // id the client sent.
        Entity hitboxEntity = interactPacket.a(worldServer);

        if (hitboxEntity == player && !player.isSpectator()) {
            connection.disconnect("Cannot interact with self!");
            return;
        }

        player.resetIdleTimer();
        // The sneak flag is applied before the null check, so it is kept even when the target no
        // longer exists.
        player.setSneaking(interactPacket.e());
        if (hitboxEntity == null) {
            return;
        }

        // Relay interactions on a sub-hitbox to the model's base entity
        Entity relayedEntity = hitboxEntity;
        // The hit entity's UUID identifies a sub-hitbox bone; a null result means the entity is
        // not a sub-hitbox, and the target stays unchanged.
        SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(hitboxEntity.getUniqueID());
        if (subHitbox != null) {
            int modelEntityId = subHitbox.getSubHitboxEntity().getRelayed().getEntityId();
            Entity modelEntity = worldServer.getEntity(modelEntityId);
            // If the base entity cannot be found or is the player, the interaction falls back to
            // the hitbox entity itself.
            if (modelEntity != null && modelEntity != player) {
                relayedEntity = modelEntity;
            }
        }

        if (!worldServer.getWorldBorder().a(relayedEntity.getChunkCoordinates())) {
            return;
        }
        // Reach is measured against the hitbox that was hit, while the world border check above
        // uses the relayed entity.
        if (!canInteract(player, hitboxEntity)) {
            return;
        }

        final Entity finalEntity = relayedEntity;
        EnumHand hand = interactPacket.c();
        // This copy is taken before any interaction runs, so the criterion trigger below sees the
        // item as it was; with no hand it is the empty stack ItemStack.b.
        ItemStack handItem = hand != null ? player.b(hand).cloneItemStack() : ItemStack.b;
        Optional<EnumInteractionResult> result = Optional.empty();
        // A null hand is treated as the main hand here, while handItem above uses the empty stack
        // instead.
        ItemStack itemInHand = player.b(interactPacket.c() == null ? EnumHand.MAIN_HAND : interactPacket.c());

        if (interactPacket.b() == PacketPlayInUseEntity.EnumEntityUseAction.INTERACT || interactPacket.b() == PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT) {
            boolean triggerLeashUpdate = itemInHand != null && itemInHand.getItem() == Items.LEAD && finalEntity instanceof EntityInsentient;
            // Snapshot of the held item, compared after the event to detect whether a plugin
            // changed it.
            Item origItem = player.inventory.getItemInHand() == null ? null : player.inventory.getItemInHand().getItem();

            PlayerInteractEntityEvent event;
            if (interactPacket.b() == PacketPlayInUseEntity.EnumEntityUseAction.INTERACT) {
                event = new PlayerInteractEntityEvent(craftPlayer, finalEntity.getBukkitEntity(), (interactPacket.c() == EnumHand.OFF_HAND) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND);
            } else {
                Vec3D target = interactPacket.d();
                event = new PlayerInteractAtEntityEvent(craftPlayer, finalEntity.getBukkitEntity(), new Vector(target.x, target.y, target.z), (interactPacket.c() == EnumHand.OFF_HAND) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND);
            }

            craftServer.getPluginManager().callEvent(event);
            // A fish interaction with a water bucket that does not go through leads to the fish
            // being respawned on the client and the inventory resynced.
            if (finalEntity instanceof EntityFish && origItem != null && origItem.getItem() == Items.WATER_BUCKET && (event.isCancelled() || player.inventory.getItemInHand() == null || player.inventory.getItemInHand().getItem() != origItem)) {
                connection.sendPacket(new PacketPlayOutSpawnEntityLiving((EntityFish) finalEntity));
                player.updateInventory(player.activeContainer);
            }

            // A lead used on a mob that does not go through leads to the leash attachment being
            // resent, so the client does not show a leash that was never made.
            if (triggerLeashUpdate && (event.isCancelled() || player.inventory.getItemInHand() == null || player.inventory.getItemInHand().getItem() != origItem)) {
                connection.sendPacket(new PacketPlayOutAttachEntity(finalEntity, ((EntityInsentient) finalEntity).getLeashHolder()));
            }

            // Resends the full entity metadata so the client's view matches the server after a
            // blocked or altered interaction.
            if (event.isCancelled() || player.inventory.getItemInHand() == null || player.inventory.getItemInHand().getItem() != origItem) {
                connection.sendPacket(new PacketPlayOutEntityMetadata(finalEntity.getId(), finalEntity.getDataWatcher(), true));
            }
            // A cancelled event stops here, before any action is dispatched.
            if (event.isCancelled()) {
                return;
            }
        }

        if (interactPacket.b() == PacketPlayInUseEntity.EnumEntityUseAction.INTERACT) {
            // A relayed target that is itself a sub-hitbox only gets the fake-interaction
            // callback, and no further handling follows. A null hand maps to OFF_HAND in both
            // branches.
            if (finalEntity instanceof SubHitboxEntity relayedHitbox) {
                relayedHitbox.onFakeInteract(craftPlayer, (hand == EnumHand.MAIN_HAND) ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                return;
            } else if (hitboxEntity instanceof SubHitboxEntity realHitbox) {
                realHitbox.onRealInteract(craftPlayer, (hand == EnumHand.MAIN_HAND) ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
            }

            // The player-level interaction uses the hitbox that was hit, not the relayed entity.
            result = Optional.of(player.a(hitboxEntity, hand));
            if (itemInHand != null && !itemInHand.isEmpty() && itemInHand.getCount() <= -1) {
                player.updateInventory(player.activeContainer);
            }
        } else if (interactPacket.b() == PacketPlayInUseEntity.EnumEntityUseAction.INTERACT_AT) {
            // Interact-at on a relayed sub-hitbox is dropped without a result.
            if (finalEntity instanceof SubHitboxEntity) {
                return;
            }

            // Interact-at runs on the relayed entity at the position given by the packet.
            result = Optional.of(finalEntity.a(player, interactPacket.d(), hand));
            if (itemInHand != null && !itemInHand.isEmpty() && itemInHand.getCount() <= -1) {
                player.updateInventory(player.activeContainer);
            }
        } else if (interactPacket.b() == PacketPlayInUseEntity.EnumEntityUseAction.ATTACK) {
            // Items, experience orbs, arrows and the non-spectating player itself are not valid
            // attack targets, and attacking one disconnects the sender.
            if (hitboxEntity instanceof EntityItem || hitboxEntity instanceof EntityExperienceOrb || hitboxEntity instanceof EntityArrow || (hitboxEntity == player && !player.isSpectator())) {
                connection.disconnect(new ChatMessage("multiplayer.disconnect.invalid_entity_attacked"));
                LOGGER.warn("Player {} tried to attack an invalid entity", player.getDisplayName().getString());
                return;
            }
            player.attack(hitboxEntity);
            if (itemInHand != null && !itemInHand.isEmpty() && itemInHand.getCount() <= -1) {
                player.updateInventory(player.activeContainer);
            }
        }
        // Only the interact and interact-at branches set a result, so an attack never reaches the
        // criterion trigger or the swing.
        if (result.isPresent() && result.get().a()) {
            CriterionTriggers.P.a(player, handItem, finalEntity);
            if (result.get().b()) {
                player.swingHand(hand, true);
            }
        }
    }

    /**
     * Subtracts the box's centre point aabb.f() from player.j(1), removes half of each box extent
     * per axis and clamps at zero, which gives the gap outside the box along each axis. For
     * example, delta (4,0,0) with aabb.b() of 2 gives x = 3, so the squared length is 9 < 36 and
     * the check passes.
     */
    private static boolean canInteract(EntityPlayer player, Entity entity) {
        AxisAlignedBB aabb = entity.getBoundingBox();
        Vec3D delta = player.j(1).d(aabb.f());
        Vector closest = new Vector(Math.max(Math.abs(delta.x) - aabb.b() / 2, 0), Math.max(Math.abs(delta.y) - aabb.c() / 2, 0),
                Math.max(Math.abs(delta.z) - aabb.d() / 2, 0));
        return closest.lengthSquared() < 36; // Compare squared distance to avoid sqrt
    }

    /**
     * Checks the box against a look ray cast from the player's head position along getDirection,
     * with range 6.
     */
    private static boolean canInteractDir(EntityPlayer player, Entity entity) {
        AxisAlignedBB aabb = entity.getBoundingBox();
        return TMath.isBoundingBoxWithinDistance(new Vector(player.locX(), player.getHeadY(), player.locZ()),
                getDirection(player), new BoundingBox(aabb.minX, aabb.minY, aabb.minZ, aabb.maxX, aabb.maxY, aabb.maxZ), 6);
    }

    /**
     * Builds a unit look vector from head yaw and pitch. Yaw 0 and pitch 0 give (0,0,1), yaw 90
     * gives (-1,0,0), and pitch -90 gives y = 1.
     */
    private static Vector getDirection(EntityPlayer player) {
        Vector vector = new Vector();

        double rotX = player.getHeadRotation();
        double rotY = player.pitch;

        vector.setY(-Math.sin(Math.toRadians(rotY)));

        double xz = Math.cos(Math.toRadians(rotY));

        vector.setX(-xz * Math.sin(Math.toRadians(rotX)));
        vector.setZ(xz * Math.cos(Math.toRadians(rotX)));

        return vector;
    }
}
