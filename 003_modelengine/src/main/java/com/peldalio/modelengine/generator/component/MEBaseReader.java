/*
 * Base of the model readers: each reader writes its item models under the resource pack's
 * models folder of the generator's namespace, and its textures under a folder it sets itself.
 */
package com.peldalio.modelengine.generator.component;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.generator.ModelGenerator;
import com.peldalio.modelengine.api.generator.ModelReader;

import java.io.File;
import java.util.logging.Level;

public abstract class MEBaseReader implements ModelReader {

    protected File javaModelFolder;
    protected File javaTextureFolder;

    @Override
    public void initFolder(ModelGenerator modelGenerator) {
        javaModelFolder = new File(modelGenerator.getPluginFolder(), "resource pack/assets/" + modelGenerator.getNamespace() + "/models");
        if (!javaModelFolder.exists() && !javaModelFolder.mkdirs())
            ModelEngineAPI.log(Level.WARNING, "Something went wrong. Models folder cannot be generated.");
    }
}
