/*
 * Visibility controls for a model: whether its base entity is shown, and showing or hiding it for
 * a single player. The CommandAttribute tags expose these setters to a command layer, with hints
 * naming each argument.
 */
package com.peldalio.modelengine.api.model;

import com.peldalio.modelengine.api.command.annotations.CommandAttribute;

import org.bukkit.entity.Player;

public interface IModel {

    @CommandAttribute(tag = "show_base", hints = "[B]flag")
    void setBaseEntityVisible(boolean flag);

    boolean isBaseEntityVisible();

    @CommandAttribute(tag = "show_player", hints = "[P]player")
    void showToPlayer(Player player);

    @CommandAttribute(tag = "hide_player", hints = "[P]player")
    void hideFromPlayer(Player player);
}
