/*
 * Binds a Mythic placeholder string to the skill metadata and target it resolves against, and
 * delays resolution until toString. Each toString call resolves the placeholder again with the
 * stored metadata and target.
 */
package com.peldalio.modelengine.mythic.utils;

import io.lumine.mythic.api.adapters.AbstractEntity;
import io.lumine.mythic.api.skills.SkillMetadata;
import io.lumine.mythic.api.skills.placeholders.PlaceholderString;
import io.lumine.mythic.core.skills.placeholders.parsers.PlaceholderStringImpl;

public class PlaceholderStringInstance {

    private final PlaceholderString placeholder;
    private final SkillMetadata metadata;
    private final AbstractEntity target;

    public PlaceholderStringInstance(String placeholder, SkillMetadata metadata, AbstractEntity target) {
        // Raw text is wrapped in a new PlaceholderStringImpl here, while the other constructor
        // takes a placeholder that is already built.
        this.placeholder = new PlaceholderStringImpl(placeholder);
        this.metadata = metadata;
        this.target = target;
    }

    @Override
    public String toString() {
        return this.placeholder.get(metadata, target);
    }

    public PlaceholderStringInstance(PlaceholderString placeholder, SkillMetadata metadata, AbstractEntity target) {
        this.placeholder = placeholder;
        this.metadata = metadata;
        this.target = target;
    }
}
