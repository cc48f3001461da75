/*
 * Contract for a model generator that takes pluggable parsers, a namespace and a base item type,
 * offers synchronous and asynchronous model import and resource pack zipping, exposes its
 * blueprint and pack folders, and queues tasks per registration phase.
 */
package com.peldalio.modelengine.api.generator;

import com.peldalio.modelengine.api.events.ModelRegistrationEvent;
import com.peldalio.modelengine.api.generator.parser.ModelParser;

import java.io.File;

public interface ModelGenerator {

    boolean isInitialized();
    void queueTask(ModelRegistrationEvent.Phase phase, Runnable task);

    void registerModelParser(ModelParser parser);
    void changeNamespace(String namespace);
    void changeBaseItem(BaseItemEnum type);

    void importModels();
    void importModelsAsync();

    void zipResourcePack();

    String getNamespace();
    BaseItemEnum getBaseItemType();
    File getBlueprintFolder();
    File getPackFolder();
}
