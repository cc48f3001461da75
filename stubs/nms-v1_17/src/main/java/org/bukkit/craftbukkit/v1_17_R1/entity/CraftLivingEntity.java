// Stand-in for CraftBukkit 1.17 (org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity): health is the server entity's.
package org.bukkit.craftbukkit.v1_17_R1.entity;

import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {

    public CraftLivingEntity(EntityLiving entity) {
        super(entity);
    }

    protected CraftLivingEntity(EntityPlayer player) {
        super(player);
    }

    @Override
    public EntityLiving getHandle() {
        return (EntityLiving) entity;
    }

    @Override
    public double getHealth() {
        return getHandle().getHealth();
    }

    @Override
    public void setHealth(double health) {
        // No range check here; CraftBukkit throws for health below zero or above the maximum.
        getHandle().setHealth((float) health);
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.GENERIC_MAX_HEALTH ? getHandle()::getMaxHealth : super.getAttribute(attribute);
    }
}
