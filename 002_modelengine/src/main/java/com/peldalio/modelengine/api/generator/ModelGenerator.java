/*
 * Contract for the model generator: callers hook tasks onto registration phases and set parsers,
 * namespace and base item before importing models and zipping the pack.
 */
package com.peldalio.modelengine.api.generator;

import com.peldalio.modelengine.api.events.ModelRegistrationEvent;
import com.peldalio.modelengine.api.generator.parser.ModelParser;

public interface ModelGenerator {

    boolean isInitialized();

    /**
     * The phase value ties queued work to the PRE, POST or FINAL stage.
     */
    void queueTask(ModelRegistrationEvent.Phase phase, Runnable task);

    void registerModelParser(ModelParser parser);

    void changeNamespace(String nameSpace);

    void changeBaseItem(BaseItemEnum baseItem);

    void importModels();

    void importModelsAsync();

    void zipResourcePack();

    BaseItemEnum getBaseItemType();
}
