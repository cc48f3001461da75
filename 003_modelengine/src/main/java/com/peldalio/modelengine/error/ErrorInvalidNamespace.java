/*
 * Keeps a model id and a namespace; throwing it sends a red error naming the model, then a line
 * saying the namespace has characters outside 0-9_a-z.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when texture's namespace contains invalid characters.
 */
public class ErrorInvalidNamespace implements IError {

    private final String modelId;
    private final String namespace;

    public ErrorInvalidNamespace(String modelId, String namespace) {
        this.modelId = modelId;
        this.namespace = namespace;
    }

    @Override
    public void throwError() {
        this.send(ChatColor.RED + "[Model Engine]----Error: Unusable namespace for " + ChatColor.DARK_RED + modelId + ChatColor.RED + ".");
        // The namespace is printed unchanged in brackets, so the user can find which characters
        // are not allowed.
        this.send(ChatColor.RED + "[Model Engine]------Reason: Namespace contains invalid characters. Only 0-9_a-z are allowed. [" + namespace + "]");
    }
}
