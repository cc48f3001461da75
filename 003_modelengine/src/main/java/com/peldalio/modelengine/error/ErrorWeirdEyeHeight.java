/*
 * Keeps an eye height; throwing it sends a gold and yellow warning that the height is under ground
 * level.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when an eye height is under ground level.
 */
public class ErrorWeirdEyeHeight implements IError {

    private final float height;

    public ErrorWeirdEyeHeight(float height) {
        this.height = height;
    }

    @Override
    public void throwError() {
        this.send(ChatColor.GOLD + "[Model Engine]----Warning: Unusual eye height.");
        // The height is printed raw in brackets, so a height of -0.5 ends the line as [-0.5].
        this.send(ChatColor.YELLOW + "[Model Engine]------Reason: Eye height is under ground level. [" + height + "]");
    }
}
