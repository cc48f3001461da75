/*
 * Registry of part readers that turns blueprint bones into displayable parts. Readers are
 * registered by type; configureBone turns a bone and its path within the model into one string of
 * name, path and model data, and getPartEntity builds a PartEntity instance of a bone for a given
 * active model. init and isInit cover a one-time setup step.
 */
package com.peldalio.modelengine.api.manager;

import com.peldalio.modelengine.api.generator.PartReader;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintBone;
import com.peldalio.modelengine.api.model.ActiveModel;
import com.peldalio.modelengine.api.model.PartEntity;

/**
 * Register new types of parts to the Part Manager to correctly display different types of parts.
 */
public interface PartManager {

    void init();

    /**
     * Register a valid type of part.
     *
     * @param reader The Part Reader you want to register.
     * @see PartReader
     */
    void registerPartType(PartReader reader);

    /**
     * Configure a blueprint bone into name, model path, and model data.
     *
     * @param path      Path to this part within the model.
     * @param bone      The blueprint bone to configure.
     * @return name + path + model data
     */
    String configureBone(String path, BlueprintBone bone);

    /**
     * Transform a blueprint bone into a PartEntity, an instance of a blueprint bone.
     *
     * @param bone The blueprint bone you want to transform.
     * @return A PartEntity
     */
    PartEntity getPartEntity(ActiveModel activeModel, BlueprintBone bone);

    boolean isInit();
}
