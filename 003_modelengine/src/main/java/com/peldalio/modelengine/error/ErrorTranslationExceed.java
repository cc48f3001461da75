/*
 * Keeps a part id and its pivot coordinates; throwing it sends a warning that the pivot point is
 * unusable, then the -80 to 80 limit with the values.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when a pivot point is not within the range of -80 to 80.
 */
public class ErrorTranslationExceed implements IError {

    private final String partId;
    private final float x, y, z;

    public ErrorTranslationExceed(String partId, float x, float y, float z) {
        this.partId = partId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void throwError() {
        this.send(ChatColor.GOLD + "[Model Engine]----Warning: Unusable pivot point for " + ChatColor.RED + partId + ChatColor.GOLD + ".");
        // All three values are listed, not only the one out of range, so a pivot of 90, 0, 0 shows
        // as [90.0, 0.0, 0.0].
        this.send(ChatColor.YELLOW + "[Model Engine]------Reason: All pivot point values must be between -80 to 80. [" + x + ", " + y + ", " + z + "]");
    }
}
