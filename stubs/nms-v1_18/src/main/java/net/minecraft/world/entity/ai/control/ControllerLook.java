// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.world.entity.ai.control.ControllerLook): the point a mob wants
// to look at, turned into its head rotation on each tick.
package net.minecraft.world.entity.ai.control;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.phys.Vec3D;

public class ControllerLook {

    protected final EntityInsentient a;
    protected float b;
    protected float c;
    protected boolean d;
    protected double e;
    protected double f;
    protected double g;

    public ControllerLook(EntityInsentient mob) {
        this.a = mob;
    }

    public void a(Vec3D pos) {
        a(pos.b, pos.c, pos.d);
    }

    public void a(Entity entity) {
        a(entity.dc(), entity.de() + entity.getHeadHeight(), entity.di());
    }

    public void a(Entity entity, float maxYaw, float maxPitch) {
        a(entity.dc(), entity.de() + entity.getHeadHeight(), entity.di(), maxYaw, maxPitch);
    }

    public void a(double x, double y, double z) {
        a(x, y, z, 10f, 40f);
    }

    public void a(double x, double y, double z, float maxYaw, float maxPitch) {
        e = x;
        f = y;
        g = z;
        b = maxYaw;
        c = maxPitch;
        d = true;
    }

    /** The tick: turns the head toward the wanted point, at most by the given speeds. */
    public void a() {
        if (c())
            a.p(0);
        if (d) {
            d = false;
            h().ifPresent(yaw -> a.l(a(a.ce(), yaw, b)));
            i().ifPresent(pitch -> a.p(a(a.getXRot(), pitch, c)));
        }
        b();
    }

    /** Keeps the head within reach of the body. */
    protected void b() {
    }

    /** Whether the pitch resets on each tick. */
    protected boolean c() {
        return true;
    }

    public boolean d() {
        return d;
    }

    public double e() {
        return e;
    }

    public double f() {
        return f;
    }

    public double g() {
        return g;
    }

    /** The yaw toward the wanted point. */
    protected Optional<Float> h() {
        double dx = e - a.dc();
        double dz = g - a.di();
        if (Math.abs(dx) < 1.0E-5 && Math.abs(dz) < 1.0E-5)
            return Optional.empty();
        return Optional.of((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
    }

    /** The pitch toward the wanted point. */
    protected Optional<Float> i() {
        double dx = e - a.dc();
        double dy = f - (a.de() + a.getHeadHeight());
        double dz = g - a.di();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (Math.abs(dy) < 1.0E-5 && Math.abs(horizontal) < 1.0E-5)
            return Optional.empty();
        return Optional.of((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
    }

    /** Turns from one angle toward another by at most the given step. */
    protected float a(float from, float to, float step) {
        float delta = ((to - from) % 360 + 540) % 360 - 180;
        return from + Math.max(-step, Math.min(step, delta));
    }
}
