/*
 * Error report for a file that is neither a Blockbench model nor a Bedrock entity model, so it is
 * skipped. Only the model id is stored, for the first message line.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorUnknownFormat implements IError {

    private final String modelId;

    public ErrorUnknownFormat(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public void throwError() {
        send(ChatColor.RED + "[Model Engine]----Error: Unusable model. Skipping " + ChatColor.DARK_RED + modelId + ChatColor.RED + ".");
        send(ChatColor.RED + "[Model Engine]------Reason: Invalid model format. Please make sure you are using Blockbench Model or Bedrock Entity Model.");
    }
}
