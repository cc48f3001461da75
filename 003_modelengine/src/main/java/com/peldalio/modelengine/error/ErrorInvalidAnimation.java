/*
 * Takes no arguments; throwing it sends two red lines saying a timeline is removed because a
 * keyframe holds something other than a number or MEL.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when an unknown keyframe value or string is found.
 */
public class ErrorInvalidAnimation implements IError {
    @Override
    public void throwError() {
        this.send(ChatColor.RED + "[Model Engine]----ERROR: Invalid animation. Removing timeline.");
        this.send(ChatColor.RED + "[Model Engine]------Reason: Animation contains invalid keyframe. Only numbers and MEL are allowed.");
    }
}
