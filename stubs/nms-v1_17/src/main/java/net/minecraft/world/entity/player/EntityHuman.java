// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.world.entity.player.EntityHuman).
package net.minecraft.world.entity.player;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;

public class EntityHuman extends EntityLiving {

    public EntityHuman(World world) {
        super(EntityTypes.PLAYER, world);
    }

    @Override
    public Packet<?> getPacket() {
        return new PacketPlayOutNamedEntitySpawn(this);
    }

    /** Attacks the entity with the hand: the target's own damage, from this player's attack. */
    public void attack(Entity target) {
        target.damageEntity(DamageSource.playerAttack(this), 1);
    }
}
