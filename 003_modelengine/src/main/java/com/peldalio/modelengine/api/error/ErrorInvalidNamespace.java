/*
 * Error report for a model whose namespace has characters outside 0-9, _ and a-z. The model id and
 * the namespace string are held unchanged until throwError sends them, which happens only when
 * showError is enabled.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorInvalidNamespace implements IError {

    private final String modelId;
    private final String namespace;

    public ErrorInvalidNamespace(String modelId, String namespace) {
        this.modelId = modelId;
        this.namespace = namespace;
    }

    @Override
    public void throwError() {
        send(ChatColor.RED + "[Model Engine]----Error: Unusable namespace for " + ChatColor.DARK_RED + modelId + ChatColor.RED + ".");
        send(ChatColor.RED + "[Model Engine]------Reason: Namespace contains invalid characters. Only 0-9_a-z are allowed. [" + namespace + "]");
    }
}
