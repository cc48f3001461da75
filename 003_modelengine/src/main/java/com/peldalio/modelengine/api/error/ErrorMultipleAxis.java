/*
 * Warning about a cube rotated on more than one axis, so only one axis is kept. The part id and
 * all three rotation values are stored so the reason line can show them.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorMultipleAxis implements IError {

    private final String partId;
    private final float x;
    private final float y;
    private final float z;

    public ErrorMultipleAxis(String partId, float x, float y, float z) {
        this.partId = partId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void throwError() {
        send(ChatColor.GOLD + "[Model Engine]----Warning: Invalid cube in part " + ChatColor.RED + partId + ChatColor.GOLD + ". Choosing one axis.");
        // The three values print in x, y, z order, for example [0.0, 22.5, 45.0], so it is clear
        // which axes were non-zero.
        send(ChatColor.YELLOW + "[Model Engine]------Reason: Cube rotated in multiple axis. [" + x + ", " + y + ", " + z + "]");
    }
}
