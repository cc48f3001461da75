/*
 * Takes no arguments; throwing it sends a gold and yellow warning that the model is no-clip
 * because it has no hitbox.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays when model does not have hitbox.
 */
public class ErrorNoHitbox implements IError {
    @Override
    public void throwError() {
        this.send(ChatColor.GOLD + "[Model Engine]----Warning: No-clip model.");
        this.send(ChatColor.YELLOW + "[Model Engine]------Reason: Missing hitbox.");
    }
}
