/*
 * Warning about a part whose pivot point is outside -80 to 80 on some axis. The part id and the
 * raw x, y, z values are kept for the report.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorTranslationExceed implements IError {

    private final String partId;
    private final float x;
    private final float y;
    private final float z;

    public ErrorTranslationExceed(String partId, float x, float y, float z) {
        this.partId = partId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public void throwError() {
        send(ChatColor.GOLD + "[Model Engine]----Warning: Unusable pivot point for " + ChatColor.RED + partId + ChatColor.GOLD + ".");
        // All three values are printed, not only the one that is out of range, so the user has to
        // spot which axis went past ±80.
        send(ChatColor.YELLOW + "[Model Engine]------Reason: All pivot point values must be between -80 to 80. [" + x + ", " + y + ", " + z + "]");
    }
}
