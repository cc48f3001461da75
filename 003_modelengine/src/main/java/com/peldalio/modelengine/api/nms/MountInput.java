/*
 * One steering input of a rider: sideways and forward strength (positive is left and forward, as
 * the client sends them), and the jump and sneak keys.
 */
package com.peldalio.modelengine.api.nms;

public class MountInput {

    public final float side;
    public final float front;
    public final boolean jump;
    public final boolean sneak;

    public MountInput(float side, float front, boolean jump, boolean sneak) {
        this.side = side;
        this.front = front;
        this.jump = jump;
        this.sneak = sneak;
    }
}
