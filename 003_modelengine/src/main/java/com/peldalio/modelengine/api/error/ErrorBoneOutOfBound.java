/*
 * Warning about a part that lies outside the size boundary. throwError sends two lines through
 * IError.send, which prints nothing when the config's showError flag is off.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorBoneOutOfBound implements IError {

    private final String partId;

    public ErrorBoneOutOfBound(String partId) {
        this.partId = partId;
    }

    @Override
    public void throwError() {
        send(ChatColor.GOLD + "[Model Engine]----Warning: Invalid part " + ChatColor.RED + partId + ChatColor.GOLD + ".");
        send(ChatColor.YELLOW + "[Model Engine]------Reason: Part is not within 112x112x112 boundary.");
    }
}
