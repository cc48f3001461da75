/*
 * Keeps a model id; throwing it sends a red error saying the model is skipped because its format
 * is neither Blockbench Model nor Bedrock Entity Model.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when a model of unknown format is being used.
 */
public class ErrorUnknownFormat implements IError {

    private final String modelId;

    public ErrorUnknownFormat(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public void throwError() {
        this.send(ChatColor.RED + "[Model Engine]----Error: Unusable model. Skipping " + ChatColor.DARK_RED + modelId + ChatColor.RED + ".");
        this.send(ChatColor.RED + "[Model Engine]------Reason: Invalid model format. Please make sure you are using Blockbench Model or Bedrock Entity Model.");
    }
}
