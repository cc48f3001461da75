// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.network.protocol.game.PacketPlayOutEntity): a relative move or
// turn of an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class PacketPlayOutEntity implements Packet<PacketListenerPlayOut> {

    /**
     * Only the id is held here, while the server's packet also holds move deltas, rotation and a
     * ground flag.
     */
    protected final int a;

    protected PacketPlayOutEntity(int id) {
        this.a = id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " id=" + a;
    }

    public static class PacketPlayOutEntityLook extends PacketPlayOutEntity {

        private final byte yaw;
        private final byte pitch;
        private final boolean onGround;

        public PacketPlayOutEntityLook(int id, byte yaw, byte pitch, boolean onGround) {
            super(id);
            this.yaw = yaw;
            this.pitch = pitch;
            this.onGround = onGround;
        }
    }
}
