// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.world.entity.EntitySize): only the members the plug-in calls.
package net.minecraft.world.entity;

public class EntitySize {

    public final float a;
    public final float b;
    public final boolean c;

    public EntitySize(float width, float height, boolean fixed) {
        this.a = width;
        this.b = height;
        this.c = fixed;
    }

    /** A fixed size. */
    public static EntitySize b(float width, float height) {
        return new EntitySize(width, height, true);
    }
}
