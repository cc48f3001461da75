/*
 * Wraps a placeholder string with the skill metadata and target entity it should be resolved
 * against, so each toString call resolves it afresh against that stored context rather than
 * caching a result.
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
        this.placeholder = new PlaceholderStringImpl(placeholder);
        this.metadata = metadata;
        this.target = target;
    }

    public PlaceholderStringInstance(PlaceholderString placeholder, SkillMetadata metadata, AbstractEntity target) {
        this.placeholder = placeholder;
        this.metadata = metadata;
        this.target = target;
    }

    @Override
    public String toString() {
        // A null placeholder can only come through the second constructor; it resolves to an empty
        // string instead of throwing.
        return placeholder == null ? "" : placeholder.get(metadata, target);
    }
}
