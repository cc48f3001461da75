/*
 * Handles a player's use-entity packet in place of the default handling. It checks the connection
 * and the target, and redirects a sub-hitbox entity to the entity it relays to. After a reach
 * check, it passes the packet an anonymous PacketPlayInUseEntity.c whose three callbacks cover
 * interacting, interacting at a point, and the attack path. The interaction callbacks fire a
 * Bukkit PlayerInteractEntityEvent or PlayerInteractAtEntityEvent before the entity interaction
 * runs.
 */
package com.peldalio.modelengine.nms.v1_20_R1.network.interact;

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

import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.slf4j.Logger;

public class PatchedInteractHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static void handleInteract(PacketPlayInUseEntity packet, PacketListenerPlayIn packetListenerPlayIn) {
        // Only PlayerConnection listeners are handled; any other listener makes the call do
        // nothing.
        if(packetListenerPlayIn instanceof PlayerConnection playerConnection) {
            PlayerConnectionUtils.a(packet, playerConnection, playerConnection.f().x());
            EntityPlayer player = playerConnection.f();
            CraftPlayer craftPlayer = player.getBukkitEntity();
            assert player.cI() != null;
            CraftServer server = player.cI().server_7;
            if (player.eT()) {
                return;
            }
            WorldServer worldserver = player.x();
            Entity entity = packet.a(worldserver);

            // Targeting oneself disconnects the player unless player.G_() is true. This checks the
            // raw packet target, before any relay.
            if (entity == player && !player.G_()) {
                playerConnection.disconnect("Cannot interact with self!");
                return;
            }

            player.C();
            player.f(packet.a());
            // An id that resolves to no entity ends handling after the two calls above.
            if (entity == null) {
                return;
            }

            // A sub-hitbox entity forwards the interaction to the entity it relays to
            Entity fetchedEntity = entity;
            // fetchedEntity becomes the relayed entity only if it exists and is not the player.
            // That way a relay cannot turn the interaction back onto the player past the self
            // check above.
            SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.ct());
            if (subHitbox != null) {
                Entity relayedEntity = worldserver.a(subHitbox.getSubHitboxEntity().getRelayed().getEntityId());
                if (relayedEntity != null && relayedEntity != player)
                    fetchedEntity = relayedEntity;
            }

            // This check uses the relayed target, while canInteract below uses the entity the
            // packet named. So reach is measured to the clicked hitbox's box.
            if (!worldserver.w_().a(fetchedEntity.di())) {
                return;
            }

            if (!canInteract(player, entity)) {
                return;
            }

            // fetchedEntity is reassigned above, so the anonymous handler needs this final copy to
            // capture it.
            final Entity finalEntity = fetchedEntity;
            packet.a(new PacketPlayInUseEntity.c() {
                private void performInteraction(EnumHand enumhand, EntityInteraction interaction, PlayerInteractEntityEvent event) {
                    // itemInHand is taken via p() before anything runs, and it is what the
                    // criterion trigger later receives. itemstack keeps the returned stack
                    // reference itself.
                    ItemStack itemInHand = player.b(enumhand).p();
                    ItemStack itemstack = player.b(enumhand);
                    boolean flag = itemstack != null && itemstack.d() == Items.tQ && finalEntity instanceof EntityInsentient;
                    // origItem is read before the event so the blocks below can compare against
                    // it. Each resend block runs when the event was cancelled, the value is now
                    // null, or it differs from origItem.
                    Item origItem = player.fN().f() == null ? null : player.fN().f().d();

                    server.getPluginManager().callEvent(event);
                    // Bucketable living targets, when origItem.k() is Items.pL, get their spawn
                    // packet sent to this player again.
                    if (finalEntity instanceof Bucketable && finalEntity instanceof EntityLiving && origItem != null && origItem.k() == Items.pL && (event.isCancelled() || player.fN().f() == null || player.fN().f().d() != origItem)) {
                        playerConnection.a(new PacketPlayOutSpawnEntity(finalEntity));
                        player.bR.b();
                    }

                    // flag was computed before the event, so it reflects the held stack as it was
                    // then.
                    if (flag && (event.isCancelled() || player.fN().f() == null || player.fN().f().d() != origItem)) {
                        playerConnection.a(new PacketPlayOutAttachEntity(finalEntity, ((EntityInsentient) finalEntity).fP()));
                    }

                    if (event.isCancelled() || player.fN().f() == null || player.fN().f().d() != origItem) {
                        finalEntity.aj().refresh(player);
                        if (finalEntity instanceof Allay) {
                            // An Allay also gets an equipment packet listing the c(slot) stack,
                            // through p(), for every EnumItemSlot value.
                            playerConnection.a(new PacketPlayOutEntityEquipment(finalEntity.af(), Arrays.stream(EnumItemSlot.values()).map(slot -> Pair.of(slot, ((EntityLiving) finalEntity).c(slot).p())).collect(Collectors.toList())));
                            player.bR.b();
                        }
                    }

                    // A cancelled event stops here. The packets above still went out, but the
                    // interaction, the criterion and a(enumhand, true) are skipped.
                    if (!event.isCancelled()) {
                        EnumInteractionResult enuminteractionresult = interaction.run(player, finalEntity, enumhand);

                        if (itemstack != null && !itemstack.b() && itemstack.L() <= -1) {
                            player.bR.b();
                        }

                        // The criterion fires only when the result's a() is true, and a(enumhand,
                        // true) runs only when b() is also true.
                        if (enuminteractionresult.a()) {
                            CriterionTriggers.Q.a(player, itemInHand, finalEntity);
                            if (enuminteractionresult.b()) {
                                player.a(enumhand, true);
                            }
                        }
                    }
                }

                public void a(EnumHand hand) {
                    // A target that is still a SubHitboxEntity, because no relay replaced it, gets
                    // only onFakeInteract: no Bukkit event and no entity interaction.
                    if(finalEntity instanceof SubHitboxEntity subHitboxBoneEntity) {
                        subHitboxBoneEntity.onFakeInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        return;
                    }
                    // When a relay replaced a sub-hitbox, the hitbox is told through
                    // onRealInteract, and the interaction then continues on the relayed entity.
                    if(entity instanceof SubHitboxEntity subHitboxBoneEntity)
                        subHitboxBoneEntity.onRealInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);

                    performInteraction(hand, EntityHuman::a, new PlayerInteractEntityEvent(craftPlayer, finalEntity.getBukkitEntity(), (hand == EnumHand.b) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                }

                public void a(EnumHand hand, Vec3D vec3d) {
                    // Interact-at packets on an unreplaced sub-hitbox are dropped without any
                    // callback.
                    if(finalEntity instanceof SubHitboxEntity)
                        return;
                    // vec3d's c, d and e go into the event's Bukkit Vector, and vec3d itself is
                    // passed unchanged to the target's a method.
                    performInteraction(hand, (EntityPlayer entityhuman, Entity entity, EnumHand enumhand) -> entity.a(entityhuman, vec3d, enumhand), new PlayerInteractAtEntityEvent(craftPlayer, finalEntity.getBukkitEntity(), new Vector(vec3d.c, vec3d.d, vec3d.e), (hand == EnumHand.b) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                }

                public void a() {
                    // This path uses entity, the raw packet target, not finalEntity, so it acts on
                    // the clicked hitbox rather than the relayed entity. Items, experience orbs,
                    // arrows, and the player itself (unless G_() is true) lead instead to a
                    // disconnect and a warning.
                    if (!(entity instanceof EntityItem) && !(entity instanceof EntityExperienceOrb) && !(entity instanceof EntityArrow) && (entity != player || player.G_())) {
                        // Read before player.d(entity), so the check afterwards looks at the stack
                        // held at the time of the call.
                        ItemStack itemInHand = player.eO();
                        player.d(entity);
                        if (!itemInHand.b() && itemInHand.L() <= -1) {
                            player.bR.b();
                        }
                    } else {
                        playerConnection.disconnect(CraftChatMessage.fromComponent(IChatBaseComponent.c("multiplayer.disconnect.invalid_entity_attacked")));
                        PatchedInteractHandler.LOGGER.warn("Player {} tried to attack an invalid entity", player.Z().getString());
                    }
                }
            });
        }
    }

    private static boolean canInteract(EntityPlayer player, Entity entity) {
        // 36 is compared with a squared length, so the allowed gap is 6.
        double d0 = 36.0D;

        AxisAlignedBB boundingBox = entity.cE();
        Vec3D playerEyeLoc = player.bm();
        Vec3D eyeLocToPlayer = playerEyeLoc.d(boundingBox.f());

        // On each axis, half of the box's b(), c() or d() value is taken off the absolute offset
        // and clamped at zero. Example: x offset 4 with b() 2 gives 4 - 1 = 3, y offset 0.5 with
        // c() 2 clamps to 0, and z gives 0. The squared length is 9, which is under 36, so the
        // check passes.
        Vector range = new Vector(Math.max(Math.abs(eyeLocToPlayer.c) - boundingBox.b()/2, 0),
                Math.max(Math.abs(eyeLocToPlayer.d) - boundingBox.c()/2, 0),
                Math.max(Math.abs(eyeLocToPlayer.e) - boundingBox.d()/2, 0));

        return range.lengthSquared() < d0;
    }

    private static boolean canInteractDir(EntityPlayer player, Entity entity) {
        AxisAlignedBB boundingBox = entity.cE();
        Vector playerEyeLoc = new Vector(player.dn(), player.dr(), player.dt());

        // Copies the target box field by field into a Bukkit BoundingBox and tests it against the
        // eye position and view direction, with a distance of 6.
        return TMath.isBoundingBoxWithinDistance(playerEyeLoc, getDirection(player),
                new BoundingBox(boundingBox.a, boundingBox.b, boundingBox.c, boundingBox.d, boundingBox.e, boundingBox.f), 6);
    }

    private static Vector getDirection(EntityPlayer player) {
        // y is -sin(rotY) and the horizontal part is scaled by cos(rotY), so the vector's length
        // is 1. Example: rotX 0 and rotY 0 give (0, 0, 1), while rotY 90 gives about (0, -1, 0).
        Vector vector = new Vector();
        double rotX = player.cm();
        double rotY = player.dA();
        vector.setY(-Math.sin(Math.toRadians(rotY)));
        double xz = Math.cos(Math.toRadians(rotY));
        vector.setX(-xz * Math.sin(Math.toRadians(rotX)));
        vector.setZ(xz * Math.cos(Math.toRadians(rotX)));
        return vector;
    }

    @FunctionalInterface
    private interface EntityInteraction {
        EnumInteractionResult run(EntityPlayer entityPlayer, Entity entity, EnumHand enumHand);
    }
}
