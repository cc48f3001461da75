/*
 * Handles a player's entity-use packet so that a click on a model's sub-hitbox can be routed to
 * the entity it relays to. It is entered from ServerboundInteractPacketWrapper's listener hook.
 * handleInteract resolves the target, checks self-interaction, null targets, the world's B_ test
 * and reach, then hands an anonymous PacketPlayInUseEntity.c to the packet. Two of that handler's
 * callbacks fire a Bukkit PlayerInteractEntityEvent or PlayerInteractAtEntityEvent and run the
 * interaction through performInteraction. The third works directly on the clicked hitbox.
 * canInteract measures distance to a bounding box, while canInteractDir and getDirection build a
 * ray from the player's rotation.
 */
package com.peldalio.modelengine.nms.v1_20_R2.network.interact;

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

import org.bukkit.craftbukkit.v1_20_R2.CraftServer;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.slf4j.Logger;

public class PatchedInteractHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Only a PlayerConnection listener is handled, and any other listener makes this do nothing.
     * Every early return below happens before pkt.a(handler), so none of the callbacks run in
     * those cases.
     */
    public static void handleInteract(PacketPlayInUseEntity pkt, PacketListenerPlayIn netHandler) {
        if (netHandler instanceof PlayerConnection) {
            PlayerConnection connection = (PlayerConnection)netHandler;
            PlayerConnectionUtils.a(pkt, connection, connection.p().x());
            final EntityPlayer player = connection.p();
            final CraftPlayer craftPlayer = player.getBukkitEntity();
            assert player.cK() != null;
            // The assert is evaluated only when assertions are enabled. server is kept for the
            // callEvent inside performInteraction.
            CraftServer server = player.cK().server_8;
            
            if (player.eX())
                return;
            
            final WorldServer worldserver = player.x();
            // For a ServerboundInteractPacketWrapper, this resolves the wrapper's relayedId rather
            // than the id sent by the client.
            final Entity hitboxEntity = pkt.a((WorldServer) worldserver);
            
            // Targeting oneself is rejected unless player.M_() is true, and it ends the connection
            // rather than just ignoring the packet.
            if (hitboxEntity == player && !player.M_()) {
                connection.disconnect("Cannot interact with self!");
                return;
            }

            // These two calls run before the null check, so they happen even when the packet names
            // no entity.
            player.E();
            player.f(pkt.a());
            
            if (hitboxEntity == null)
                return;
            
            // Redirect the interaction to the relayed entity of a sub-hitbox, if any
            Entity targetEntity = hitboxEntity;
            // The bone is looked up by hitboxEntity.cv(). A null result leaves the clicked entity
            // as the target.
            SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(hitboxEntity.cv());
            if (subHitbox != null) {
                Entity subEntity = worldserver.a(subHitbox.getSubHitboxEntity().getRelayed().getEntityId());
                // If the relayed id finds no entity, or finds the player himself, the click stays
                // on the hitbox. This keeps a relay from making a player interact with himself.
                if (subEntity != null && subEntity != player)
                    targetEntity = subEntity;
            }
            
            // This test uses the relayed target, but the reach check below uses hitboxEntity.
            // Reach is therefore measured to the box the client clicked, even when the relayed
            // entity stands elsewhere.
            if (!worldserver.B_().a(targetEntity.dl()))
                return;

            if (!canInteract(player, hitboxEntity))
                return;

            
            // The anonymous class can capture only effectively final locals, and targetEntity is
            // reassigned above, so a final copy is needed.
            final Entity finalTarget = targetEntity;
            pkt.a(new PacketPlayInUseEntity.c() {
                // itemInHand is read before callEvent, so comparing it afterwards shows whether a
                // listener removed or swapped the held item. When the event is cancelled or the
                // item changed, client state is resent before the interaction is skipped or run.
                private void performInteraction(EnumHand enumhand, PatchedInteractHandler.EntityInteraction interactionResultProvider, PlayerInteractEntityEvent event) {
                    ItemStack itemstack = player.b(enumhand).p();
                    ItemStack stack = player.b(enumhand);
                    boolean itemLeashed = stack != null && stack.d() == Items.tQ && finalTarget instanceof EntityInsentient;
                    Item itemInHand = player.fR().f() == null ? null : player.fR().f().d();
                    server.getPluginManager().callEvent(event);
                    // The same cancelled-or-changed test guards three blocks. This first one
                    // resends the spawn packet only for a target that is both Bucketable and
                    // EntityLiving, and only when itemInHand.k() is Items.pL.
                    if (finalTarget instanceof Bucketable && finalTarget instanceof EntityLiving && itemInHand != null && itemInHand.k() == Items.pL && (event.isCancelled() || player.fR().f() == null || player.fR().f().d() != itemInHand)) {
                        connection.b(new PacketPlayOutSpawnEntity(finalTarget));
                        player.bS.b();
                    }

                    if (itemLeashed && (event.isCancelled() || player.fR().f() == null || player.fR().f().d() != itemInHand)) {
                        // The attach packet is resent only when itemLeashed was true, pairing the
                        // target with its own fS().
                        connection.b(new PacketPlayOutAttachEntity(finalTarget, ((EntityInsentient) finalTarget).fS()));
                    }
                    
                    if (event.isCancelled() || player.fR().f() == null || player.fR().f().d() != itemInHand) {
                        finalTarget.al().refresh(player);
                        
                        if (finalTarget instanceof Allay) {
                            // The equipment packet lists every EnumItemSlot, each paired with the
                            // target's c(slot).p(), cast to EntityLiving.
                            connection.b(new PacketPlayOutEntityEquipment(finalTarget.ah(), Arrays.stream(EnumItemSlot.values()).map((enumitemslot) -> Pair.of(enumitemslot, ((EntityLiving) finalTarget).c(enumitemslot).p())).collect(Collectors.toList())));
                            player.bS.b();
                        }
                    }
                    if (!event.isCancelled()) {
                        // This is reached only when the event was not cancelled. The provider
                        // decides the call: EntityHuman::a from the hand callback, or entity.a
                        // with the clicked vector from the vector callback.
                        EnumInteractionResult enuminteractionresult = interactionResultProvider.run(player, finalTarget, enumhand);
                        
                        if (stack != null && !stack.b() && stack.L() <= -1) {
                            player.bS.b();
                        }
                        if (enuminteractionresult.a()) {
                            // itemstack was read before the event and the interaction, so the
                            // trigger gets that earlier value, not a fresh read.
                            CriterionTriggers.Q.a(player, itemstack, finalTarget);
                            if (enuminteractionresult.b()) {
                                // player.a(enumhand, true) runs only when the result reports both
                                // a() and b().
                                player.a(enumhand, true);
                            }
                        }
                    }
                }
                
                // With EnumHand's two values, this maps EnumHand.a to HAND and the other to
                // OFF_HAND. The event below tests EnumHand.b instead, which gives the same
                // mapping.
                @Override
                public void a(EnumHand enumhand) {
                    // A fake sub-hitbox target gets only onFakeInteract and skips the normal
                    // interaction. A real hitbox still interacts normally with finalTarget after
                    // onRealInteract.
                    if (finalTarget instanceof SubHitboxEntity) {
                        SubHitboxEntity subEntity = (SubHitboxEntity)finalTarget;
                        subEntity.onFakeInteract(craftPlayer, enumhand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        return;
                    } else if (hitboxEntity instanceof SubHitboxEntity) {
                        SubHitboxEntity subHitbox = (SubHitboxEntity)hitboxEntity;
                        subHitbox.onRealInteract(craftPlayer, enumhand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                    }
                    
                    // EntityHuman::a matches EntityInteraction's (player, entity, hand) shape, so
                    // it can be passed as the provider.
                    performInteraction(enumhand, EntityHuman::a, new PlayerInteractEntityEvent(craftPlayer, finalTarget.getBukkitEntity(), (enumhand == EnumHand.b) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                }

                @Override
                public void a(EnumHand enumhand, Vec3D vec3d) {
                    // A fake sub-hitbox target gets nothing from this callback. onFakeInteract
                    // comes only from the hand-only callback, and onRealInteract is not called
                    // here either.
                    if (finalTarget instanceof SubHitboxEntity)
                        return;
                    
                    performInteraction(enumhand, (entityhuman, entity, interactHand) -> {
                        // vec3d's c, d and e become the Bukkit vector in the event, and the same
                        // vec3d is passed to entity.a.
                        return entity.a(entityhuman, vec3d, interactHand);
                    }, new PlayerInteractAtEntityEvent(craftPlayer, finalTarget.getBukkitEntity(), new Vector(vec3d.c, vec3d.d, vec3d.e), (enumhand == EnumHand.b) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                }

                // This callback uses hitboxEntity throughout, so the sub-hitbox redirect does not
                // apply: d() receives the entity the client clicked.
                @Override
                public void a() {
                    // && binds tighter than ||, so the last test reads (hitboxEntity == player &&
                    // !player.M_()). An item, orb or arrow disconnects regardless of M_().
                    if (hitboxEntity instanceof EntityItem || hitboxEntity instanceof EntityExperienceOrb || hitboxEntity instanceof EntityArrow || hitboxEntity == player && !player.M_()) {
                        connection.disconnect(CraftChatMessage.fromComponent(IChatBaseComponent.c("multiplayer.disconnect.invalid_entity_attacked")));
                        LOGGER.warn("Player {} tried to attack an invalid entity", player.ab().getString());
                        return;
                    }
                    
                    // cursor is read before d(hitboxEntity), and the check afterwards inspects
                    // that same reference.
                    ItemStack cursor = player.eS();
                    player.d(hitboxEntity);
                    if (!cursor.b() && cursor.L() <= -1)
                        player.bS.b();
                }
            });
        }
    }
    
    /**
     * This lets performInteraction accept both EntityHuman::a and the vector lambda under one
     * type.
     */
    @FunctionalInterface
    private interface EntityInteraction {
        EnumInteractionResult run(EntityPlayer entityhuman, Entity entity, EnumHand enumhand);
    }

    /**
     * Each axis of dir is shrunk by half the box size on that axis and floored at zero. For
     * example, x = 4 with box.b() = 2 gives 3, and y = z = 0 stay 0, so the squared length is 9
     * and the check passes.
     */
    private static boolean canInteract(EntityPlayer player, Entity entity) {
        AxisAlignedBB box = entity.cG();
        Vec3D dir = player.bp().d(box.f());

        // Distance from the eye position to the nearest point of the bounding box
        org.bukkit.util.Vector distance = new org.bukkit.util.Vector(dir.c, dir.d, dir.e);
        distance.setX(Math.max(Math.abs(distance.getX()) - box.b() / 2, 0));
        distance.setY(Math.max(Math.abs(distance.getY()) - box.c() / 2, 0));
        distance.setZ(Math.max(Math.abs(distance.getZ()) - box.d() / 2, 0));
        // 36 is 6 squared and the comparison is strict, so a gap of exactly 6 fails.
        return distance.lengthSquared() < 36;
    }

    /**
     * Unlike canInteract, this also passes a direction from getDirection, with the origin from dq,
     * du and dw and the box corners a to f, plus a limit of 6.
     */
    private static boolean canInteractDir(EntityPlayer player, Entity entity) {
        AxisAlignedBB box = entity.cG();
        return TMath.isBoundingBoxWithinDistance(
                new org.bukkit.util.Vector(player.dq(), player.du(), player.dw()),
                getDirection(player),
                new BoundingBox(box.a, box.b, box.c, box.d, box.e, box.f),
                6);
    }

    /**
     * The result has length 1 because Y² + X² + Z² = sin² + cos²·(sin² + cos²) = 1. For example,
     * rotX = 0 and rotY = 0 give (0, 0, 1), and rotY = 90 gives about (0, -1, 0).
     */
    private static org.bukkit.util.Vector getDirection(EntityPlayer player) {
        org.bukkit.util.Vector vector =new org.bukkit.util.Vector();
        double rotX = player.co();
        double rotY = player.dD();
        vector.setY(-Math.sin(Math.toRadians(rotY)));
        double xz = Math.cos(Math.toRadians(rotY));
        vector.setX(-xz * Math.sin(Math.toRadians(rotX)));
        vector.setZ(xz * Math.cos(Math.toRadians(rotX)));
        return vector;

    }
}
