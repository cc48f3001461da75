package com.peldalio.modelengine.api.model.nametag;

import io.lumine.xikage.mythicmobs.adapters.AbstractEntity;
import io.lumine.xikage.mythicmobs.skills.SkillMetadata;
import io.lumine.xikage.mythicmobs.skills.placeholders.parsers.PlaceholderString;

/**
 * Tag text from a MythicMobs skill line: the placeholder is resolved against the cast's data and
 * target each time the tag is read, so the text follows them. Without a placeholder the tag has no
 * text.
 */
public class PlaceholderNametagString implements NametagString {

    private final PlaceholderString placeholder;
    private final SkillMetadata data;
    private final AbstractEntity target;

    public PlaceholderNametagString(PlaceholderString placeholder, SkillMetadata data, AbstractEntity target) {
        this.placeholder = placeholder;
        this.data = data;
        this.target = target;
    }

    @Override
    public String get() {
        return placeholder == null ? null : placeholder.get(data, target);
    }
}
