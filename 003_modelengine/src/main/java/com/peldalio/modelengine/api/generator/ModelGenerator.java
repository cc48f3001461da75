/*
 * Contract for the resource pack generator: it reads the blueprint files with its registered
 * readers into item models, textures and cache/*.model files, and can clear the cache and zip the
 * pack. The folders it works in become known once it has set them up.
 */
package com.peldalio.modelengine.api.generator;

import com.google.gson.Gson;
import com.peldalio.modelengine.api.generator.itembuilder.BaseItem;

import java.io.File;
import java.util.List;

public interface ModelGenerator {

    void init();

    void generateModels();

    void clearCache();

    void generateZipped();

    void setNamespace(String namespace);

    String getNamespace();

    Gson getGson();

    List<ModelReader> getReaders();

    File getPluginFolder();

    File getItemModel();

    File getInput();

    File getOutput();

    BaseItem getBaseItem();

    boolean isInit();
}
