/*
 * Stores the id of a part and, when thrown, sends a gold and yellow warning that names the part
 * and says it lies outside the 112x112x112 boundary.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when a bone exceeded 112x112x112 bounds.
 */
public class ErrorBoneOutOfBound implements IError {

    private final String partId;

    public ErrorBoneOutOfBound(String partId) {
        this.partId = partId;
    }

    @Override
    public void throwError() {
        this.send(ChatColor.GOLD + "[Model Engine]----Warning: Invalid part " + ChatColor.RED + partId + ChatColor.GOLD + ".");
        this.send(ChatColor.YELLOW + "[Model Engine]------Reason: Part is not within 112x112x112 boundary.");
    }
}
