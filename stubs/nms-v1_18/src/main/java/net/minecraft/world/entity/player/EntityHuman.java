// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.player.EntityHuman).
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
    public Packet<?> S() {
        return new PacketPlayOutNamedEntitySpawn(this);
    }

    /** Attacks the entity with the hand: the target's own damage, from this player's attack. */
    public void d(Entity target) {
        target.a(DamageSource.playerAttack(this), 1);
    }
}
