/*
 * Mythic skill that places an item on one item-holder bone of a modeled entity's active model. The
 * model, bone and item are placeholder strings resolved on each cast against the skill metadata
 * and target. The item is looked up first as a Mythic item and then as a Bukkit material name, and
 * a missing item clears the bone by setting air.
 */
package com.peldalio.modelengine.mythic.mechanics.model;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.ItemHolder;
import com.peldalio.modelengine.mythic.MythicUtils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.config.MythicLineConfig;
import io.lumine.mythic.api.skills.ITargetedEntitySkill;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.SkillResult;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.bukkit.BukkitAdapter;
import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.items.MythicItem;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class MechanicSetItemModel implements ITargetedEntitySkill {
    private final PlaceholderString modelId;
    private final PlaceholderString partId;
    private final PlaceholderString item;

    public MechanicSetItemModel(MythicLineConfig mlc) {
        // Each option defaults to null when it is absent from the config line, and any of the
        // listed aliases may be used to set it.
        modelId = mlc.getPlaceholderString(new String[] {"m", "mid", "model", "modelid"}, null);
        partId = mlc.getPlaceholderString(new String[] {"b", "bone"}, null);
        item = mlc.getPlaceholderString(new String[] {"i", "item"}, null);
    }

    @Override
    public SkillResult castAtEntity(SkillMetadata meta, AbstractEntity ae) {
        ModeledEntity model = ModelEngineAPI.getModeledEntity(ae.getUniqueId());
        // A target without a model is a failed condition, while a bad model, bone or item name is
        // reported as invalid config.
        if (model == null)
            return SkillResult.CONDITION_FAILED;

        String modelId = MythicUtils.getOrNull(this.modelId, meta, ae);
        ActiveModel activeModel = MythicUtils.getActiveModelOrNull(model, modelId);
        if (activeModel == null)
            return SkillResult.INVALID_CONFIG;

        String partId = MythicUtils.getOrNull(this.partId, meta, ae);
        if (partId == null)
            return SkillResult.INVALID_CONFIG;

        ItemHolder bone = activeModel.getItemHolderHandler().getBones().get(partId);
        if (bone == null)
            return SkillResult.INVALID_CONFIG;

        String item = MythicUtils.getOrNull(this.item, meta, ae);
        // An item left unset is not an error: it clears whatever the bone held.
        if (item == null) {
            bone.setItemStack(new ItemStack(Material.AIR));
            return SkillResult.SUCCESS;
        }

        // Mythic item names take precedence over material names, and the generated stack always
        // has an amount of 1.
        Optional<MythicItem> maybeMMItem = MythicBukkit.inst().getItemManager().getItem(item);
        if (maybeMMItem.isPresent()) {
            bone.setItemStack(BukkitAdapter.adapt(maybeMMItem.get().generateItemStack(1)));
            return SkillResult.SUCCESS;
        }

        // Upper-casing with the English locale lets "diamond_sword" match DIAMOND_SWORD regardless
        // of the server's default locale.
        Material mat = Material.getMaterial(item.toUpperCase(Locale.ENGLISH));
        if (mat == null)
            return SkillResult.INVALID_CONFIG;

        bone.setItemStack(new ItemStack(mat));
        return SkillResult.SUCCESS;
    }
}
