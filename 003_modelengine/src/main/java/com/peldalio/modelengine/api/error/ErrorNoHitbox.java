/*
 * Warning about a model without a hitbox, which makes it no-clip. It holds no data, so the output
 * is fixed.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorNoHitbox implements IError {

    @Override
    public void throwError() {
        send(ChatColor.GOLD + "[Model Engine]----Warning: No-clip model.");
        send(ChatColor.YELLOW + "[Model Engine]------Reason: Missing hitbox.");
    }
}
