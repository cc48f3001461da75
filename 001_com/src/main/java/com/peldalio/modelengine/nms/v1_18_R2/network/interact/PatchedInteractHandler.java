/*
 * Handles a player's use-entity packet in place of the default handling, adding sub-hitbox
 * support. After early checks it takes the target named by the packet, and if that entity is
 * registered as a sub-hitbox bone it swaps in the entity the sub-hitbox relays to. The packet then
 * dispatches to one of three callbacks in an anonymous handler: the two interact callbacks work on
 * the resolved entity and fire Bukkit interact events, while the attack callback works on the
 * original target.
 */
package com.peldalio.modelengine.nms.v1_18_R2.network.interact;

import com.mojang.logging.LogUtils;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.network.chat.ChatMessage;
import net.minecraft.network.protocol.PlayerConnectionUtils;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.EnumHand;
import net.minecraft.world.EnumInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityExperienceOrb;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.projectile.EntityArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_18_R2.CraftServer;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.slf4j.Logger;

public class PatchedInteractHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void handleInteract(PacketPlayInUseEntity usePacket, PacketListenerPlayIn gamePacketListener) {
        if (!(gamePacketListener instanceof PlayerConnection packetListener)) return;

        PlayerConnectionUtils.a(usePacket, packetListener, packetListener.e().x());
        EntityPlayer player = packetListener.e();
        CraftPlayer craftPlayer = player.getBukkitEntity();
        assert player.cB() != null;
        CraftServer server = player.cB().server;
        if (player.ex()) return;

        WorldServer slevel = player.x();
        Entity target = usePacket.a(slevel);
        // Interacting with oneself disconnects the player unless player.B_() is true; the attack
        // callback repeats the same test.
        if (target == player && !player.B_()) {
            packetListener.disconnect("Cannot interact with self!");
            return;
        }

        player.C();
        player.f(usePacket.b());
        if (target != null) {
            SubHitbox subHitbox;
            Entity actualEntity = target;
            // Interactions on a sub-hitbox are redirected to the entity it relays to
            subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(target.cm());
            // The entity that slevel.a returns for the relayed id replaces the target only when it
            // is non-null and not the interacting player; otherwise actualEntity stays the
            // original target.
            if (subHitbox != null) {
                Entity entity = slevel.a(subHitbox.getSubHitboxEntity().getRelayed().getEntityId());
                if (entity != null && entity != player) {
                    actualEntity = entity;
                }
            }
            // Everything below needs slevel.p_().a(...) to be true for the resolved entity; when
            // it is false, or canInteract fails, the packet produces no reply at all.
            if (slevel.p_().a(actualEntity.cW())) {
                // The distance check measures the entity the packet named, not the relayed one.
                if (!canInteract(player, target)) return;
                // Copied into a final local because the anonymous handler can only capture
                // effectively final variables, and actualEntity is reassigned above.
                final Entity finalEntity = actualEntity;

                usePacket.a(new PacketPlayInUseEntity.c() {

                    // Shared by both interact callbacks: fires the event, sends spawn, attach or
                    // metadata packets for the entity back to this player when the event was
                    // cancelled or the held item changed, and runs the interaction only for an
                    // uncancelled event.
                    private void performInteraction(EnumHand hand, EntityInteraction entityinteraction, PlayerInteractEntityEvent event) {
                        ItemStack item = player.b(hand).n();
                        ItemStack itemInHand = player.b(hand);
                        // These values are read before the event fires, so the checks below
                        // compare against the item as it was before plugins acted on the event.
                        boolean triggerLeashUpdate = itemInHand != null && itemInHand.c() == Items.rP && finalEntity instanceof EntityInsentient;
                        Item origItem = player.fr().f() == null ? null : player.fr().f().c();

                        server.getPluginManager().callEvent(event);

                        // Each of the three checks below uses the same test, cancelled or item now
                        // null or item changed from origItem, so a plugin that cancels or swaps
                        // the item makes this player receive the entity's packets again.
                        if (finalEntity instanceof Bucketable && finalEntity instanceof EntityLiving && origItem != null && origItem.l() == Items.nX && (event.isCancelled() || player.fr().f() == null || player.fr().f().c() != origItem)) {
                            packetListener.a(new PacketPlayOutSpawnEntityLiving((EntityLiving) finalEntity));
                            player.bV.b();
                        }

                        if (triggerLeashUpdate && (event.isCancelled() || player.fr().f() == null || player.fr().f().c() != origItem)) {
                            packetListener.a(new PacketPlayOutAttachEntity(finalEntity, ((EntityInsentient) finalEntity).fr()));
                        }

                        if (event.isCancelled() || player.fr().f() == null || player.fr().f().c() != origItem) {
                            packetListener.a(new PacketPlayOutEntityMetadata(finalEntity.ae(), finalEntity.ai(), true));
                        }

                        if (!event.isCancelled()) {
                            EnumInteractionResult enuminteractionresult = entityinteraction.run(player, finalEntity, hand);

                            if (itemInHand != null && !itemInHand.b() && itemInHand.J() <= -1) {
                                player.bV.b();
                            }

                            // item was read at the start, so the criterion trigger gets that
                            // value, not the stack as left by the interaction.
                            if (enuminteractionresult.a()) {
                                CriterionTriggers.P.a(player, item, finalEntity);
                                if (enuminteractionresult.b()) {
                                    player.a(hand, true);
                                }
                            }

                        }
                    }

                    @Override
                    public void a(EnumHand hand) {
                        // When the resolved entity is itself a SubHitboxEntity, only
                        // onFakeInteract runs; no Bukkit event fires and no interaction is
                        // performed.
                        if (finalEntity instanceof SubHitboxEntity fakeEntity) {
                            fakeEntity.onFakeInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        } else {
                            // A relayed hit still notifies the sub-hitbox through onRealInteract
                            // before the event and interaction run on the relayed entity.
                            if (target instanceof SubHitboxEntity fakeEntity) {
                                fakeEntity.onRealInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                            }
                            this.performInteraction(hand, EntityHuman::a, new PlayerInteractEntityEvent(craftPlayer, finalEntity.getBukkitEntity(), hand == EnumHand.b ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                        }
                    }

                    @Override
                    public void a(EnumHand hand, Vec3D vec3d) {
                        // Unlike the plain interact callback, a SubHitboxEntity gets no
                        // notification here; the callback just returns.
                        if (finalEntity instanceof SubHitboxEntity) {
                            return;
                        }
                        // The vec3d components b, c and d become the event's Bukkit Vector, and
                        // the lambda captures the same vec3d for the entity call.
                        this.performInteraction(hand, (entityhuman, entity, enumhand) -> entity.a(entityhuman, vec3d, enumhand), new PlayerInteractAtEntityEvent(craftPlayer, finalEntity.getBukkitEntity(), new Vector(vec3d.b, vec3d.c, vec3d.d), hand == EnumHand.b ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                    }

                    @Override
                    public void a() {
                        // Works on target, not finalEntity; items, experience orbs, arrows and
                        // self (unless player.B_()) end in a disconnect and a warning log.
                        if (!(target instanceof EntityItem) && !(target instanceof EntityExperienceOrb) && !(target instanceof EntityArrow) && (target != player || player.B_())) {
                            ItemStack itemstack = player.es();

                            player.d(target);
                            if (!itemstack.b() && itemstack.J() <= -1) {
                                player.bV.b();
                            }
                        } else {
                            packetListener.disconnect(CraftChatMessage.fromComponent(new ChatMessage("multiplayer.disconnect.invalid_entity_attacked")));
                            LOGGER.warn("Player {} tried to attack an invalid entity", player.X().getString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Per axis, subtracts half of the box's b(), c() or d() value from the absolute offset in mid
     * and clamps at 0: offset 4 with b() of 2 gives 3. The squared length must be below 36, a
     * reach of 6: per-axis results (3, 4, 0) give 25 and pass, (4, 5, 0) give 41 and fail.
     */
    private static boolean canInteract(EntityPlayer player, Entity entity) {
        AxisAlignedBB aabb = entity.cw();
        Vec3D mid = player.bg().d(aabb.f());
        Vector vec = new Vector();
        double dx = mid.b;
        double dy = mid.c;
        double dz = mid.d;
        vec.setX(Math.max(Math.abs(dx) - aabb.b() / 2, 0));
        vec.setY(Math.max(Math.abs(dy) - aabb.c() / 2, 0));
        vec.setZ(Math.max(Math.abs(dz) - aabb.d() / 2, 0));
        return vec.lengthSquared() < 6 * 6;
    }

    private static boolean canInteractDir(EntityPlayer player, Entity entity) {
        AxisAlignedBB aabb = entity.cw();
        return TMath.isBoundingBoxWithinDistance(
                new Vector(player.dc(), player.dg(), player.di()), getDirection(player),
                new BoundingBox(aabb.a, aabb.b, aabb.c, aabb.d, aabb.e, aabb.f),
                6
        );
    }

    /**
     * Builds a unit vector from yaw and pitch in degrees: y = -sin(pitch), and the horizontal part
     * xz = cos(pitch) splits into x = -xz·sin(yaw), z = xz·cos(yaw). Yaw 0 and pitch 0 give (0, 0,
     * 1); pitch 90 gives (0, -1, 0).
     */
    private static Vector getDirection(EntityPlayer player) {
        Vector direction = new Vector();
        double yaw = player.ce();
        double pitch = player.do_();
        direction.setY(-Math.sin(Math.toRadians(pitch)));
        double xz = Math.cos(Math.toRadians(pitch));
        direction.setX(-xz * Math.sin(Math.toRadians(yaw)));
        direction.setZ(xz * Math.cos(Math.toRadians(yaw)));
        return direction;
    }

    /**
     * Lets performInteraction run either EntityHuman::a or the positioned lambda through one
     * signature; the result's a() and b() decide the follow-up steps.
     */
    @FunctionalInterface
    private interface EntityInteraction {
        EnumInteractionResult run(EntityPlayer player, Entity entity, EnumHand hand);
    }
}
