/*
 * Carries no data; throwing it sends two red lines saying the model is skipped because it uses Box
 * UV and must be re-exported with Box UV switched off.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when a model using Box UV is being used.
 */
public class ErrorBoxUV implements IError {

    @Override
    public void throwError() {
        this.send(ChatColor.RED + "[Model Engine]----Error: Unusable model. Skipping.");
        this.send(ChatColor.RED + "[Model Engine]------Reason: Model is using Box UV. Please switch off Box UV in BlockBench and re-export model.");
    }
}
