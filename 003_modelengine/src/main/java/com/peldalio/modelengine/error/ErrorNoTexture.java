/*
 * Keeps a model id; throwing it sends a gold warning that the model's texture is unusable, then a
 * yellow line saying it was not found under /textures/entity.
 */
package com.peldalio.modelengine.error;

import org.bukkit.ChatColor;

/**
 * Displays an error when texture isn't found under /textures/entity.
 */
public class ErrorNoTexture implements IError {

    private final String modelId;

    public ErrorNoTexture(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public void throwError() {
        // Gold text with the id in red marks this as a warning, unlike the red and dark red of the
        // skipping errors.
        this.send(ChatColor.GOLD + "[Model Engine]----Warning: Unusable texture for " + ChatColor.RED + modelId + ChatColor.GOLD + ".");
        this.send(ChatColor.YELLOW + "[Model Engine]------Reason: Texture not found. Please make sure you texture is under /textures/entity.");
    }
}
