// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.ai.control.ControllerMove): the wanted position
// and operation of a mob's movement (k operation, read by name).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.EntityInsentient;

public class ControllerMove {

    protected final EntityInsentient d;
    protected double e;
    protected double f;
    protected double g;
    protected double h;
    protected float i;
    protected float j;
    protected Operation k = Operation.a;

    public ControllerMove(EntityInsentient mob) {
        this.d = mob;
    }

    /** Whether a move is wanted. */
    public boolean b() {
        return k == Operation.b;
    }

    /** The speed. */
    public double c() {
        return h;
    }

    public void a(double x, double y, double z, double speed) {
        e = x;
        f = y;
        g = z;
        h = speed;
        if (k != Operation.d)
            k = Operation.b;
    }

    /** Strafes. */
    public void a(float strafe, float forward) {
        k = Operation.c;
        i = forward;
        j = strafe;
        h = 0.25;
    }

    /** The tick: a wanted move or strafe becomes the mob's input, then the controller waits again. */
    public void a() {
        if (k == Operation.c) {
            d.br = i;
            d.bp = j;
            k = Operation.a;
        } else if (k == Operation.b) {
            k = Operation.a;
            double dx = e - d.dc();
            double dz = g - d.di();
            if (dx * dx + dz * dz < 2.5E-7) {
                d.br = 0;
                return;
            }
            d.o((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90));
            d.br = (float) h;
        } else {
            d.br = 0;
        }
    }

    public double d() {
        return e;
    }

    public double e() {
        return f;
    }

    public double f() {
        return g;
    }

    public enum Operation {
        /** Waiting. */
        a,
        /** Moving to the wanted position. */
        b,
        /** Strafing. */
        c,
        /** Jumping. */
        d
    }
}
