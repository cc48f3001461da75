/*
 * Warning about a cube whose rotation is outside -45 to 45 or off the 22.5 step. The cube, bone
 * and raw angle are stored at construction and read only when throwError builds its two messages.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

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
        send(ChatColor.GOLD + "[Model Engine]----Warning: Invalid cube " + ChatColor.RED + cubeId + ChatColor.GOLD + " in bone " + ChatColor.RED + boneId + ChatColor.GOLD + ". Setting angle to 0.");
        // The raw float is appended in brackets through string concatenation, so an angle of 30
        // prints as [30.0].
        send(ChatColor.YELLOW + "[Model Engine]------Reason: Cube is not rotated within -45 to 45, or not in 22.5 increment. [" + angle + "]");
    }
}
