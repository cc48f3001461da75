/*
 * Error report for a model that uses Box UV, which is skipped. It holds no data, so both messages
 * are fixed text.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorBoxUV implements IError {

    @Override
    public void throwError() {
        send(ChatColor.RED + "[Model Engine]----Error: Unusable model. Skipping.");
        send(ChatColor.RED + "[Model Engine]------Reason: Model is using Box UV. Please switch off Box UV in BlockBench and re-export model.");
    }
}
