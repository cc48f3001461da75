/*
 * Warning about a model whose texture was not found under /textures/entity. Only the model id is
 * kept, and both lines go through send, so the showError setting silences them.
 */
package com.peldalio.modelengine.api.error;

import org.bukkit.ChatColor;

public class ErrorNoTexture implements IError {

    private final String modelId;

    public ErrorNoTexture(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public void throwError() {
        send(ChatColor.GOLD + "[Model Engine]----Warning: Unusable texture for " + ChatColor.RED + modelId + ChatColor.GOLD + ".");
        send(ChatColor.YELLOW + "[Model Engine]------Reason: Texture not found. Please make sure you texture is under /textures/entity.");
    }
}
