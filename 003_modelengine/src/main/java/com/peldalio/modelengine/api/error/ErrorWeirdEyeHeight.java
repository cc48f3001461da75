/*
 * Warning about an eye height below ground level. The raw height is stored and printed in brackets
 * after the reason, for example [-0.5].
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorWeirdEyeHeight implements IError {

    private final float height;

    public ErrorWeirdEyeHeight(float height) {
        this.height = height;
    }

    @Override
    public void throwError() {
        send(ChatColor.GOLD + "[Model Engine]----Warning: Unusual eye height.");
        send(ChatColor.YELLOW + "[Model Engine]------Reason: Eye height is under ground level. [" + height + "]");
    }
}
