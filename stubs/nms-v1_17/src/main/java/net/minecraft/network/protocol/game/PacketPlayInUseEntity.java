// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.network.protocol.game.PacketPlayInUseEntity): a player's
// interaction with an entity, or with a point on it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.EnumHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3D;

public class PacketPlayInUseEntity implements Packet<PacketListenerPlayIn> {

    private final int a;
    private final Action action;
    private final EnumHand hand;
    private final Vec3D position;
    private final boolean b;

    private PacketPlayInUseEntity(Entity entity, boolean sneaking, Action action, EnumHand hand, Vec3D position) {
        this.a = entity.getId();
        this.b = sneaking;
        this.action = action;
        this.hand = hand;
        this.position = position;
    }

    public static PacketPlayInUseEntity a(Entity entity, boolean sneaking, EnumHand hand) {
        return new PacketPlayInUseEntity(entity, sneaking, Action.INTERACT, hand, null);
    }

    public static PacketPlayInUseEntity a(Entity entity, boolean sneaking, EnumHand hand, Vec3D position) {
        return new PacketPlayInUseEntity(entity, sneaking, Action.INTERACT_AT, hand, position);
    }

    public int getEntityId() {
        return a;
    }

    public Action getAction() {
        return action;
    }

    public EnumHand getHand() {
        return hand;
    }

    public Vec3D getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "PacketPlayInUseEntity id=" + a;
    }

    public enum Action {
        /**
         * There are only two actions here, while the server's packet also has an attack action.
         */
        INTERACT, INTERACT_AT
    }
}
