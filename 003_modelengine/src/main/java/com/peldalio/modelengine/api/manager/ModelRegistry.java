/*
 * Stores model blueprints under their model id, filled either directly or from a file whose read
 * may throw IOException, and exposes single lookups and the whole id-to-blueprint map.
 */
package com.peldalio.modelengine.api.manager;

import com.peldalio.modelengine.api.generator.blueprint.ModelBlueprint;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Register new models into the Model Registry. Models are identified by their model id and their associated
 * model data.
 */
public interface ModelRegistry {

    /**
     * Register a new model id.
     *
     * @param modelId Id of the model.
     * @param model Associated model data of the model id.
     */
    void registerModel(String modelId, ModelBlueprint model);

    void registerModel(File modelFile) throws IOException;

    ModelBlueprint getModelBlueprint(String modelId);

    Map<String, ModelBlueprint> getRegisteredModel();
}
