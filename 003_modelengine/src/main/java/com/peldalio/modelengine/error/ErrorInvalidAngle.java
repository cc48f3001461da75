/*
 * Records a cube id, its bone id and the angle that was rejected; throwing it sends a warning that
 * the cube's angle becomes 0, then the reason.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when a cube's angle can not be interpreted into minecraft's limited rotation values.
 */
public class ErrorInvalidAngle implements IError {

    private final String cubeId;
    private final String boneId;
    private final float angle;

    public ErrorInvalidAngle(String cubeId, String boneId, float angle) {
        this.cubeId = cubeId;
        this.boneId = boneId;
        this.angle = angle;
    }

    @Override
    public void throwError() {
        this.send(ChatColor.GOLD + "[Model Engine]----Warning: Invalid cube " + ChatColor.RED + cubeId + ChatColor.GOLD + " in bone " + ChatColor.RED + boneId + ChatColor.GOLD + ". Setting angle to 0.");
        // The angle is appended raw in square brackets in Java's default float form, so a rotation
        // of 30, which is not a 22.5 step, ends the line as [30.0].
        this.send(ChatColor.YELLOW + "[Model Engine]------Reason: Cube is not rotated within -45 to 45, or not in 22.5 increment. [" + angle + "]");
    }
}
