/*
 * Keeps a part id and the cube's three rotation values; throwing it sends a warning that only one
 * axis will be kept, then the reason.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when a cube is rotated in more than one axis.
 */
public class ErrorMultipleAxis implements IError {

    private final String partId;
    private final float x, y, z;

    public ErrorMultipleAxis(String partId, float x, float y, float z) {
        this.partId = partId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void throwError() {
        this.send(ChatColor.GOLD + "[Model Engine]----Warning: Invalid cube in part " + ChatColor.RED + partId + ChatColor.GOLD + ". Choosing one axis.");
        // The values print in Java's default float form and in x, y, z order, so rotations 10, 0
        // and 22.5 show as [10.0, 0.0, 22.5].
        this.send(ChatColor.YELLOW + "[Model Engine]------Reason: Cube rotated in multiple axis. [" + x + ", " + y + ", " + z + "]");
    }
}
